/*
 * A modal screen for creating or editing a geographic region (title, location and radius, and
 * valve settings inside and outside the region), either as a local preset or as a cloud profile.
 * Callers set the cloud flag, then the existing-region flag and data, before the view is built,
 * because onCreateContentView reads those flags once. A local save goes through
 * XFPresetsManager.addNewRegion, locks the screen and waits up to 4000 ms for a
 * "PMGeoUpdatedPreset" notification. A cloud upload goes through ABAPIClient, and its response
 * posts XFGeoProfileChanged. Title picks and address updates arrive as EventBus notifications.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Fragments.Dialogs.XFItemPickerFragment;
import com.renmetix.xforce.GeoHelpers.XFAddressManager;
import com.renmetix.xforce.GeoHelpers.XFGeoModeData;
import com.renmetix.xforce.GeoHelpers.XFGeoProfile;
import com.renmetix.xforce.GeoHelpers.XFLocation;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFGeoProfileChanged;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Bars.XFNavigationBar.Action;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar.OnSegmentChangedListener;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar.Segment;
import com.renmetix.xforce.Views.Bars.XFValveOpenBar;
import com.renmetix.xforce.Views.Layout.XFFrameLayout;
import com.renmetix.xforce.Views.Text.XFControlLabel;
import com.renmetix.xforce.Views.Text.XFEditText;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFFontProvider;
import com.renmetix.xforce.XFColor;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own navigation-bar delegate, row click listener, segment listener and API response
 * handler, so every callback compares the source view or action against its own fields to decide
 * what to do.
 */
public class XFRegionEditFragment extends XFModalFragment implements
		XFNavigationBar.Delegate, OnClickListener, OnSegmentChangedListener, ABAPIClient.ResponseHandler {
	public static final String TAG = "XFRegionEditFragment";

	// data
	private XFGeoModeData geoModeData;
	/**
	 * Holds the location picked in the chooser until save. Only read when didChangeLocation is
	 * true.
	 */
	private XFLocation tempLocation;
	private boolean isExistingRegion;
	/**
	 * For a new region, this gates the save button. At save time it also decides whether
	 * tempLocation replaces the stored coordinates.
	 */
	private boolean didChangeLocation;
	private boolean isCloudRegion;
	/**
	 * True from the start of a local save until either the preset notification or the timeout.
	 * While true, every navigation-bar action is ignored.
	 */
	private boolean waitingForSaveResponse;
	private Handler mHandler;
	/**
	 * Posted 4000 ms after a local save starts. It is removed when the preset notification arrives
	 * and in onDestroy.
	 */
	private Runnable saveTimeout;
	/**
	 * savedName and savedJSON are kept from the upload request so the response handler can report
	 * them with the server's geo_id.
	 */
	private String savedName;
	private String savedJSON;
	String navBarTitle;

	// views
	ScrollView scrollView;
	/**
	 * A semi-transparent overlay that swallows touches. It is attached over the content only while
	 * a local save is pending.
	 */
	XFFrameLayout blockingLayout;
	FrameLayout contentWrapper;
	XFValveOpenBar insideValve;
	XFValveOpenBar outsideValve;
	XFSegmentedBar matrixValve;
	View titleControl;
	View locationControl;
	View radiusControl;
	XFEditText nameField;
	private ProgressDialog progressDialog;

	public XFRegionEditFragment() {
		blockingLayout = null;
		navBarTitle = "";
		isExistingRegion = false;
		geoModeData = new XFGeoModeData();
		geoProfile = null;
		didChangeLocation = false;
		isCloudRegion = false;
		waitingForSaveResponse = false;
		// A no-argument Handler binds to the looper of the thread constructing the fragment, which
		// is where saveTimeout will run.
		mHandler = new Handler();
		saveTimeout = new Runnable() {
			@Override
			public void run() {
				onSaveTimeout();
			}
		};
		savedName = null;
		savedJSON = null;
		progressDialog = null;
	}

	public void setAsCloudRegion(boolean isCloudRegion) {
		this.isCloudRegion = isCloudRegion;
	}

	public XFGeoModeData getGeoModeData() {
		return geoModeData;
	}
	
	/**
	 * Copies into the fragment's own instance rather than swapping the reference, so the field is
	 * never replaced by the caller's object.
	 */
	public void setGeoModeData(XFGeoModeData newGeoModeData) {
		this.geoModeData.cloneFromGeoModeData(newGeoModeData);
	}

	private XFGeoProfile geoProfile = null;
	/**
	 * Sets the cloud flag before the existing flag on purpose, because setExistingRegion picks the
	 * title from isCloudRegion. The title here becomes "VIEW CLOUD REGION".
	 */
	public void setGeoProfile(XFGeoProfile geoProfile) {
		this.geoProfile = geoProfile;
		setGeoModeData(geoProfile.getGeoModeData());
		
		setAsCloudRegion(true);
		setExistingRegion(true);
	}

	public boolean isExistingRegion() {
		return isExistingRegion;
	}
	
	/**
	 * The title is computed only here. Calling setAsCloudRegion afterwards leaves a stale title,
	 * so call order matters.
	 */
	public void setExistingRegion(boolean isExisting) {
		isExistingRegion = isExisting;
		if (isCloudRegion) {
			if (isExisting) {
				navBarTitle = "VIEW CLOUD REGION";
			} else {
				navBarTitle = "ADD CLOUD REGION";
			}
		} else {
			if (isExisting) {
				navBarTitle = "EDIT REGION";
			} else {
				navBarTitle = "NEW REGION";
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered for the whole fragment lifetime so title picks and save confirmations are
		// received even while a child picker is showing. Balanced by unregister in onDestroy.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		EventBus.getDefault().unregister(this);
		// Stops a pending timeout from touching views after the fragment is destroyed.
		mHandler.removeCallbacks(saveTimeout);
	}
	
	@Override
	protected View onCreateContentView(FrameLayout frameContentView,
			LayoutInflater inflater) {
		Activity activity = getActivity();

		LinearLayout controlContainer = new LinearLayout(activity);
		controlContainer.setOrientation(LinearLayout.VERTICAL);

		// Local regions always show SAVE. A new cloud region shows UPLOAD, and an existing cloud
		// region gets no right button because it is read-only.
		Action rightAction = Action.SAVE;
		if (isCloudRegion) {
			rightAction = (isExistingRegion) ? Action.NONE : Action.UPLOAD;
		}
		navigationBar = new XFNavigationBar(activity, Action.BACK, rightAction);
		navigationBar.setText(navBarTitle);
		navigationBar.setDelegate(this);
		
		if (isCloudRegion) {
			XFEditText nameField = new XFEditText(activity);
			// The name can be typed only when adding a cloud region.
			nameField.setEnabled( (isExistingRegion) ? false : true);
			nameField.setHint("CLOUD REGION NAME");
			nameField.setBackgroundColor(XFColor.MATT_BLACK);
			this.nameField = nameField;
			if (geoProfile != null) {
				nameField.setText(geoProfile.getName());
			}
		}
		
		scrollView = new ScrollView(activity);

		controlContainer.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
		if (isCloudRegion) {
			controlContainer.addView(nameField, D.MATCH_PARENT, D.WRAP_CONTENT);

			TextView cloudNameInfoLabel = new TextView(activity);
			cloudNameInfoLabel.setText("The cloud name will not display when this region is sent to a Varex SmartBox, it will only display the 'TITLE' value below.");
			cloudNameInfoLabel.setTextColor(0xffffffff);
			cloudNameInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			cloudNameInfoLabel.setPadding(D.pxInt(15), D.pxInt(15), D.pxInt(15), D.pxInt(15));
			controlContainer.addView(cloudNameInfoLabel, D.MATCH_PARENT, D.WRAP_CONTENT);
		}

		View spacer = new View(activity);
		controlContainer.addView(spacer, D.MATCH_PARENT, D.pxInt(30));
		// A weight of 1 lets the scroll view take all height left after the header rows.
		controlContainer.addView(scrollView, new LinearLayout.LayoutParams(
						D.MATCH_PARENT,
						D.MATCH_PARENT, 1.0f));

		contentWrapper = new FrameLayout(activity);
		scrollView.addView(contentWrapper, D.MATCH_PARENT, D.WRAP_CONTENT);
		
		// The overlay is built here but not attached. onSave adds it and onSaveTimeout removes it.
		blockingLayout = new XFFrameLayout(activity);
		blockingLayout.setBackgroundColor(0x7f000000);
		blockingLayout.setDummyTouchListener();
		
		LinearLayout settingsContainer = new LinearLayout(activity);
		settingsContainer.setBackgroundColor(XFColor.MATT_BLACK);
		settingsContainer.setOrientation(LinearLayout.VERTICAL);

		contentWrapper.addView(settingsContainer, D.MATCH_PARENT, D.WRAP_CONTENT);

		View divider = getDivider(activity, false);
		settingsContainer.addView(divider);

		// Each row's value label gets the id xf_regions_switch in getLabelCustom. Later updates
		// find it by that id, so the id must stay on the value view.
		titleControl = getLabelCustom(activity, "Title", getLabel(activity, geoModeData.getTitle(), true));
		settingsContainer.addView(titleControl);
		divider = getDivider(activity, true);
		settingsContainer.addView(divider);

		locationControl = getLabelCustom(activity, "Location", getLabel(activity, "None", true));
		settingsContainer.addView(locationControl);
		divider = getDivider(activity, true);
		settingsContainer.addView(divider);

		radiusControl = getLabelCustom(activity, "Radius", getLabel(activity, geoModeData.getRadiusText(), true));
		settingsContainer.addView(radiusControl);
		// An existing region shows its stored address and radius immediately instead of "None".
		if (isExistingRegion) {
			XFStructs.GeoLocation existingLocation = geoModeData.getGeoModeData().coordinates();
			float existingRadius = geoModeData.getRadius();
			resetLocationValueToLocation(existingLocation, existingRadius);
		}
		divider = getDivider(activity, true);
		settingsContainer.addView(divider);

		insideValve = new XFValveOpenBar(activity);

		// The inside valve gets no listener, because only the outside and matrix bars are mutually
		// exclusive.
		int insideValveSetting = geoModeData.getGeoModeData().valveSettings().valveSettingInsideSetting();
		insideValve.selectSegment(insideValveSetting);
		settingsContainer.addView(
				getLabelCustom(activity, "Valve Setting Inside Region",
						insideValve));
		divider = getDivider(activity, true);
		settingsContainer.addView(divider);

		int outsideValveSetting = geoModeData.getGeoModeData().valveSettings().valveSettingOutsideSetting();
		outsideValve = new XFValveOpenBar(activity);
		outsideValve.setListener(this);
		outsideValve.selectSegment(outsideValveSetting);
		settingsContainer.addView(
				getLabelCustom(activity, "Valve Setting Outside Region",
						outsideValve));

		// A single-segment bar. Index 0 means the outside setting is matrix mode, and -1 means
		// nothing is selected.
		ArrayList<Segment> matrixSegments = new ArrayList<Segment>();
		matrixSegments.add(new XFSegmentedBar.Segment("MATRIX", "0"));
		matrixValve = new XFSegmentedBar(activity, matrixSegments);
		matrixValve.setListener(this);
		
		if (outsideValveSetting == XFStructs.ValveSettingsEnum_VALVE_SETTINGS_MATRIX_MODE) {
			matrixValve.selectSegment(0);
		} else {
			matrixValve.selectSegment(-1);
		}
		
		// Existing cloud regions are read-only, so every valve control is disabled.
		if (isCloudRegion && isExistingRegion) {
			insideValve.disableAllControls();
			outsideValve.disableAllControls();
			matrixValve.disableAllControls();
		}
		
		View outsideHeader = getOutsideMatrix(activity, "OR SWITCH TO", matrixValve);

		settingsContainer.addView(outsideHeader);

		divider = getDivider(activity, false);
		settingsContainer.addView(divider);

		// Sets the initial right-button state. For example, a new local region starts disabled
		// until a location is chosen.
		checkSafeToEnableSave();

		return controlContainer;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Only an editable cloud name field needs the keyboard. It is hidden again in onStop.
		if (isCloudRegion && !isExistingRegion) {
			XFViewFactory.presentKeyboard(getActivity(), nameField);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (isCloudRegion && !isExistingRegion) {
			XFViewFactory.hideKeyboard(getActivity(), nameField);
		}
	}
	
	@Override
	public void onSegmentClicked(XFSegmentedBar segmentedBar,
			Segment segmentClicked) {
		// Keeps at most one outside choice active. Tapping a valve segment clears the matrix bar,
		// and tapping matrix clears the valve bar.
		if (matrixValve == segmentedBar || outsideValve == segmentedBar) {
			if (outsideValve == segmentedBar) {
				matrixValve.selectSegment(-1);
			} else {
				outsideValve.selectSegment(-1);
			}
		}
	}

	/**
	 * Builds a vertical row with a grey heading above a control. Rows without a valve bar become
	 * clickable, and onClick identifies them by comparing the clicked view to titleControl,
	 * locationControl and radiusControl.
	 */
	private View getLabelCustom(Context context, String title, View control) {
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(D.pxInt(10), D.pxInt(5), D.pxInt(10), D.pxInt(5));
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView label = getLabel(context, title, false);
		label.setId(R.id.xf_regions_title);

		// Valve rows are not made clickable, so touches go to their segments. They only get extra
		// padding.
		if (!(control instanceof XFValveOpenBar)) {
			layout.setOnClickListener(this);
			layout.setBackgroundResource(R.drawable.region_selection);
		} else {
			label.setPadding(0, 0, 0, D.pxInt(8));
			layout.setPadding(D.pxInt(15), D.pxInt(8), D.pxInt(10), D.pxInt(12));
		}

		control.setId(R.id.xf_regions_switch);

		layout.addView(label, D.MATCH_PARENT,
				D.WRAP_CONTENT);
		layout.addView(control, D.MATCH_PARENT,
				D.WRAP_CONTENT);

		layout.setLayoutParams(new LinearLayout.LayoutParams(
				D.MATCH_PARENT,
				D.WRAP_CONTENT));

		return layout;
	}

	private View getOutsideMatrix(Context context, String title, View control) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView label = getLabel(context, title, false);
		label.setId(R.id.xf_regions_title);
		label.setPadding(0, 0, 0, D.pxInt(8));
		layout.setPadding(D.pxInt(15), 0, D.pxInt(10), D.pxInt(12));

		control.setId(R.id.xf_regions_switch);

		layout.addView(label, D.MATCH_PARENT,
				D.WRAP_CONTENT);
		layout.addView(control, D.MATCH_PARENT,
				D.WRAP_CONTENT);

		layout.setLayoutParams(new LinearLayout.LayoutParams(
				D.MATCH_PARENT,
				D.WRAP_CONTENT));

		return layout;
	}

	/**
	 * With displayStyle true the label is a white 16 px value line, otherwise a grey 18 px
	 * heading, both in all caps.
	 */
	private TextView getLabel(Context context, String text, boolean displayStyle) {
		TextView label = new XFControlLabel(context);
		label.setTypeface(XFFontProvider.getDosis());
		label.setAllCaps(true);
		label.setGravity(Gravity.LEFT);
		label.setText(text);

		if (displayStyle) {
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));
			label.setTextColor(XFColor.WHITE_SMOKE);
		} else {
			label.setTextColor(XFColor.XF_GREY);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(18));
		}

		return label;
	}

	/**
	 * An indented divider gets a 10 px left margin to separate rows inside a section. A full-width
	 * divider bounds the whole section.
	 */
	private View getDivider(Context context, boolean indented) {
		View divider = new View(context);
		divider.setBackgroundColor(0xffffffff);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				D.MATCH_PARENT,
				D.pxInt(1));

		if (indented) {
			params.setMargins(D.pxInt(10), 0, 0, 0);
		}

		divider.setLayoutParams(params);
		return divider;
	}

	/**
	 * Existing regions are always savable, new ones only after a location is chosen, and existing
	 * cloud regions never are. The result is pushed to the right button and also returned, because
	 * onSave uses it as its guard.
	 */
	private boolean checkSafeToEnableSave() {
		boolean enableButton = (isExistingRegion) ? true : didChangeLocation;
		if (isCloudRegion && isExistingRegion) {
			enableButton = false;
		}
		
		navigationBar.setEnabledRightButton(enableButton);

		return enableButton;
	}

	/**
	 * Receives a location from outside. The chooser is handed this fragment as its parent. Setting
	 * didChangeLocation makes the save button and onSave use this location.
	 */
	public void holdTemporaryNewLocation(XFStructs.GeoLocation location,
			float radius) {
		tempLocation = new XFLocation(location, radius);
		didChangeLocation = true;
		resetLocationValueToLocation(tempLocation.location, tempLocation.radius);
		checkSafeToEnableSave();
	}

	private void resetLocationValueToLocation(XFStructs.GeoLocation location, float radius) {
		// A null address means the reverse lookup has not finished yet. The "AMReverseGeoUpdate"
		// notification redraws the label later, but only for tempLocation.
		String address = XFAddressManager.getManager().fetchAddressForLatLong(
				location.latitude, location.longitude, true);
		if (address == null) {
			address = "Waiting for address, it is safe to save.";
		}

		// The null checks let this run before the content view exists, for example if a location
		// is delivered early.
		if (locationControl != null) {
			TextView addressLabel = (TextView) locationControl
					.findViewById(R.id.xf_regions_switch);
			if (addressLabel != null) {
				addressLabel.setText(address);
			}
		}

		if (radiusControl != null) {
			TextView radiusLabel = (TextView) radiusControl
					.findViewById(R.id.xf_regions_switch);
			if (radiusLabel != null) {
				radiusLabel.setText(XFGeoModeData.radiusTextForRadius(radius));
			}
		}
	}
	
	@Override
	public void onClick(View v) {

		// Existing cloud regions ignore every row tap.
		if (isCloudRegion && isExistingRegion) {
			return;
		}
		
		if (v == locationControl || v == radiusControl) {
			XFLocationChooseFragment locationChooser = new XFLocationChooseFragment();
			 locationChooser.parentModalFragment = this;
			 
			 // Seeds the chooser in priority order: the unsaved pick, then the stored region, then
			 // the device's current location with a 100 radius. If none of these exists, it passes
			 // null.
			 XFLocation existingLocation = (didChangeLocation) ? tempLocation : null;
			 if (existingLocation == null && isExistingRegion) {
				 existingLocation = new XFLocation(geoModeData.getGeoModeData().coordinates(), geoModeData.getRadius());
			 } else if (existingLocation == null) {
				 LatLng currentLatLng = XFCommsManager.getManager().getCurrentLocation();
				 if (currentLatLng != null) {
					 existingLocation = new XFLocation(new XFStructs.GeoLocation(currentLatLng.latitude, currentLatLng.longitude), 100.0f);
				 }
			 }
			 		 
			 locationChooser.setExistingLocation(existingLocation);
			 showChildFragment(locationChooser);

		} else if (v == titleControl) {
			// Item values "0" to "9" match the index later stored as the title byte. The key
			// "regionEditTitle" routes the picker's reply back to this fragment.
			ArrayList<XFItemPickerFragment.Item> titleItems = new ArrayList<XFItemPickerFragment.Item>();
			titleItems.add(new XFItemPickerFragment.Item("Home", "0"));
			titleItems.add(new XFItemPickerFragment.Item("Work", "1"));
			titleItems.add(new XFItemPickerFragment.Item("Friend's House", "2"));
			titleItems.add(new XFItemPickerFragment.Item("Gym", "3"));
			titleItems.add(new XFItemPickerFragment.Item("Beach", "4"));
			titleItems.add(new XFItemPickerFragment.Item("Racetrack", "5"));
			titleItems.add(new XFItemPickerFragment.Item("Cruising", "6"));
			titleItems.add(new XFItemPickerFragment.Item("Holiday Drive", "7"));
			titleItems.add(new XFItemPickerFragment.Item("Road Trip", "8"));
			titleItems.add(new XFItemPickerFragment.Item("Other", "9"));
			
			XFItemPickerFragment.newInstance("Choose Title", titleItems, geoModeData.getGeoModeData().userDataTitle(), "regionEditTitle").show(getFragmentManager(), "ItemPicker");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotification(XFNotification notification) {
		// The picked index is stored as a byte, and the label is redrawn through
		// XFGeoModeData.titleForIndex. For example, picking "Gym" stores 3.
		if ("NOTIF_ITEMDIALOG_SELECTION".equals(notification.getNotification())) {
			final Bundle info = notification.getUserInfo();
			if (info != null) {
				if (info.getString("fragmentKey", "").equals("regionEditTitle")) {
					int selectedIndex = info.getInt("value");
					geoModeData.getGeoModeData().setUserDataTitle((byte) selectedIndex);
					if (titleControl != null) {
						TextView titleLabel = (TextView) titleControl.findViewById(R.id.xf_regions_switch);
						if (titleLabel != null) {
							titleLabel.setText(XFGeoModeData.titleForIndex(selectedIndex));
						}
					}
				}
			}
		} else if ("PMGeoUpdatedPreset".equals(notification.getNotification())) {
			// Acts only when a local save is pending, so unrelated preset updates do nothing.
			// Cancelling the timer first prevents the failure toast.
			if (waitingForSaveResponse) {
				mHandler.removeCallbacks(saveTimeout);
				waitingForSaveResponse = false;
				
				if (parentModalFragment != null) {
					parentModalFragment.dismissChildFragment(true);
				}
			}
		} else if ("AMReverseGeoUpdate".equals(notification.getNotification())) {
			// Address lookups finish later, so this retries the label with the unsaved location
			// once a reverse-geo result arrives.
			if (didChangeLocation) {
				resetLocationValueToLocation(tempLocation.location, tempLocation.radius);
			}
		}
	}

	/**
	 * Unlocks the UI after a local save that got no confirmation. The unsupported-firmware path
	 * also reuses it. The toast appears only while still waiting, so that path clears the flag
	 * first to avoid it.
	 */
	private void onSaveTimeout() {
		contentWrapper.removeView(blockingLayout);
		navigationBar.setEnabledLeftButton(true);
		checkSafeToEnableSave();
		
		if (waitingForSaveResponse) {
			Toast.makeText(getActivity(), "Could not save to Varex, please try again.", Toast.LENGTH_LONG).show();
		}
		
		waitingForSaveResponse = false;
	}
	
	/**
	 * Does nothing unless checkSafeToEnableSave allows it. It starts from the stored values and
	 * overrides location and radius with tempLocation when one was chosen.
	 */
	private void onSave(Action touchedButton) {
		boolean isUpload = (touchedButton == Action.UPLOAD);
		
		if (checkSafeToEnableSave()) {
			byte title = (byte) geoModeData.getGeoModeData().userDataTitle();
			double latitude = geoModeData.getGeoModeData().coordinates().latitude;
			double longitude = geoModeData.getGeoModeData().coordinates().longitude;
			float radius = geoModeData.getRadius();

			if (didChangeLocation) {
				if (tempLocation != null) {
					latitude = tempLocation.location.latitude;
					longitude = tempLocation.location.longitude;
					radius = tempLocation.radius;
				}
			}

			// The outside setting comes from the selected valve segment. Otherwise it is matrix
			// mode if the firmware supports geo priority. Otherwise the UI resets to segment 0 and
			// an alert is shown, for example when outside is -1 and matrix is 0 on older firmware.
			byte insideValveSetting = (byte) insideValve.getSelectedIndex();
			byte outsideValveSetting = 0;
			if (outsideValve.getSelectedIndex() >= 0) {
				outsideValveSetting = (byte) outsideValve.getSelectedIndex();
			} else if (matrixValve.getSelectedIndex() >= 0 && XFCommsManager.getManager().firmwareHasGeoPrio()) {
				outsideValveSetting = XFStructs.ValveSettingsEnum_VALVE_SETTINGS_MATRIX_MODE;
			} else {
				waitingForSaveResponse = false;
				matrixValve.selectSegment(-1);
				outsideValve.selectSegment(0);
				onSaveTimeout();
				
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle("Unsupported Feature");
				alertDialog.setMessage("Your Varex SmartBox does not have the required firmware version for this feature. Please select a value from CLOSED to OPEN.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
				return;
			}
			
			// The upload branch declares its own geoModeData, which shadows the field only inside
			// this block.
			if (isUpload) {
				XFGeoModeData geoModeData = XFPresetsManager.getManager().prepareGeoModeData(
						title,
						new LatLng(latitude, longitude),
						radius,
						insideValveSetting,
						outsideValveSetting,
						null);
				
				savedName = nameField.getText().toString();
				savedJSON = XFPresetsManager.getManager().geoModeDataAsJSON(geoModeData, savedName);
				
				// The nested "req" map carries the geo_storage add_profile command with the name
				// and JSON profile. makeRequest then wraps it as a "user_request".
				HashMap request = D.hashWithKV(
					"req", D.hashWithKV(
												"req", "geo_storage",
												"cmd", "add_profile",
												"data", D.hashWithKV(
												 					"name", savedName,
												 					"json_profile", savedJSON)
					)
				);
				
				request = ABAPIClient.getClient().makeRequest("user_request", request);
				ABAPIClient.getClient().sendJSONObject(request, this);
				
				// The progress dialog cannot be cancelled. It stays up until OnABAPIClientResponse
				// dismisses it.
				progressDialog = ProgressDialog.show(getActivity(), null, "Uploading...", true, false);
				XFViewFactory.hideKeyboard(getActivity(), nameField);
			} else {
				// Locks both buttons and overlays the content before sending. The timer starts
				// before addNewRegion so a confirmation that arrives during the call still finds
				// the timer to cancel.
				waitingForSaveResponse = true;
				navigationBar.setEnabledLeftButton(false);
				navigationBar.setEnabledRightButton(false);
				contentWrapper.addView(blockingLayout, D.MATCH_PARENT, D.MATCH_PARENT);

				// Passing the current data tells the presets manager to replace this region. Null
				// adds a new one.
				XFGeoModeData replaceRegion = (isExistingRegion) ? geoModeData : null;
				
				mHandler.postDelayed(saveTimeout, 4000);
				XFPresetsManager.getManager().addNewRegion(
						title,
						new LatLng(latitude, longitude),
						radius,
						insideValveSetting,
						outsideValveSetting,
						replaceRegion);
			}
		}
	}

	@Override
	public void OnABAPIClientResponse(HashMap resp, boolean response_error) {
		if (progressDialog != null)
			progressDialog.dismiss();
		HashMap user_request = XFAccountParentFragment.extractResponseMapForCmd("user_request", (ArrayList) resp.get("resp"));
		if (!response_error && user_request != null && D.stringOrEmpty(user_request, "stat").equals("ok")) {
			HashMap obj = (HashMap)user_request.get("obj");
			HashMap addResult = new HashMap();
			addResult.put("geo_id", obj.get("geo_id"));
			addResult.put("name", savedName);
			addResult.put("json_data", savedJSON);
			EventBus.getDefault().post(new XFGeoProfileChanged(addResult, "xf_geo_add"));
			if (parentModalFragment != null) {
				parentModalFragment.dismissChildFragment(true);
			}
		} else {
			XFAccountParentFragment.getServiceErrorDialog(getActivity()).show();
		}
	}

	@Override
	public void OnNavigationBarAction(XFNavigationBar bar, Action action) {
		// While a local save is pending, even BACK is ignored, so the screen cannot close before
		// confirmation or timeout.
		if (waitingForSaveResponse) {
			return;
		}
		
		if (action == Action.SAVE || action == Action.UPLOAD) {
			onSave(action);
		} else {
			// Non-save actions such as BACK fall through to the modal base class.
			super.OnNavigationBarAction(bar, action);
		}
	}
	
	@Override
	public String getFragmentTag() {
		return TAG;
	}

}
