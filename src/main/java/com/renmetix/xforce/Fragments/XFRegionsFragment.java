/*
 * Shows a modal list of geo regions in two sections: local presets from XFPresetsManager with
 * enable switches, and cloud profiles fetched through XFGeoProfileFetcher when the user is logged
 * in. The fragment is its own ListAdapter. Each change to presetsArray, visiblePresets or
 * cloudProfiles reaches the ListView through notifyDataSetChanged. EventBus events on the main
 * thread drive refreshes: preset updates, reverse-geocode updates, login changes, newly added
 * cloud profiles and item-picker selections. Taps open XFRegionEditFragment children and long
 * presses confirm deletion. Tapping a cloud row's icon copies that profile into a free preset
 * slot, or into a slot the user picks when none is free.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Fragments.Dialogs.XFItemPickerFragment;
import com.renmetix.xforce.GeoHelpers.XFGeoModeData;
import com.renmetix.xforce.GeoHelpers.XFGeoProfile;
import com.renmetix.xforce.GeoHelpers.XFGeoProfileFetcher;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFGeoProfileChanged;
import com.renmetix.xforce.Notifications.XFLoginStateNotification;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Buttons.XFSwitch;
import com.renmetix.xforce.Views.Cells.XFGeoCell;
import com.renmetix.xforce.Views.Cells.XFMatrixHeader;
import com.renmetix.xforce.XFFontProvider;
import com.renmetix.xforce.XFColor;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Row layout, shared by indexCloudProfileHeading, getCount, getItemViewType and getItem: position
 * 0 is the local header, then one row per visible preset (or one message row when there are none),
 * then the cloud button row, then the cloud header, then one row per cloud profile (or one message
 * or loading row). With two visible presets and no cloud profiles the rows are header 0, presets 1
 * and 2, button 3, cloud header 4 and message 5, six rows in all.
 */
public class XFRegionsFragment extends XFModalFragment implements XFNavigationBar.Delegate, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ListAdapter, CompoundButton.OnCheckedChangeListener, XFGeoProfileFetcher.ResponseHandler, View.OnClickListener  {
    ListView listView;

    public static final String TAG = "XFRegionsFragment";
    /**
     * The two section headers plus the cloud button row; getCount adds one more row for each empty
     * section's message.
     */
    private static final int HEADER_COUNT = 3;

    /**
     * Full preset list, hidden presets included; a switch's preset index points into this list,
     * not into visiblePresets.
     */
    private ArrayList<XFGeoModeData> presetsArray = null;

    /**
     * Visible presets in their original order, each stamped by refreshVisiblePresetsCount with its
     * index in presetsArray.
     */
    private ArrayList<XFGeoModeData> visiblePresets = new ArrayList<>();
    /**
     * Kept sorted by NameSort so getItem indices follow display order; replaced wholesale on a
     * fetch response and on logout.
     */
    private ArrayList<XFGeoProfile> cloudProfiles = new ArrayList<>();
    /**
     * Profiles announced by xf_geo_add while a fetch is pending; merged, patched and cleared once
     * the response arrives.
     */
    private ArrayList<XFGeoProfile> profilesAddedDuringLoad = new ArrayList<>();

    /**
     * Read when the content view is built and re-read on each login notification; decides whether
     * a fetch starts and which empty-cloud message shows.
     */
    private boolean loggedInAtInit = false;
    /**
     * True from the start of a fetch until its response or a logout; while set, the empty cloud
     * row shows a loading state and new profiles are queued.
     */
    private boolean isWaitingForCloudResponse = false;

    /**
     * Built once and returned for every button row, so that row is never inflated again.
     */
    private FrameLayout buttonWrapper;
    private XFActionButton addCloudRegion;

    /**
     * Profile waiting for the user's choice in the replace picker; applied and cleared when the
     * regionDelete selection arrives.
     */
    private XFGeoProfile savedReplaceProfile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootFragment = true;
        // Subscribers below run on the main thread; this registration is balanced by the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected View onCreateContentView(FrameLayout container, LayoutInflater inflater) {
        Activity activity = getActivity();
        // In geo debug mode presets are loaded before refreshVisiblePresetsCount reads them below.
        if (D.isGEODebug())
            XFPresetsManager.getManager().ensureGeoPresetsLoaded();

        loggedInAtInit = XFAccountParentFragment.isLoggedIn();

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        navigationBar = new XFNavigationBar(activity, XFNavigationBar.Action.CLOSE, XFNavigationBar.Action.ADD);
        navigationBar.setText("REGIONS STORAGE");
        // ADD stays disabled until refreshVisiblePresetsCount enables it for fewer than four
        // visible presets.
        navigationBar.setEnabledRightButton(false);
        navigationBar.setDelegate(this);

        // Must follow the navigation bar's creation, since it toggles the ADD button, and precede
        // setAdapter so the first getCount sees the presets.
        refreshVisiblePresetsCount();

        listView = new ListView(activity);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The ListView registers its observer through registerDataSetObserver, so
        // notifyDataSetChanged reaches it.
        listView.setAdapter(this);
        listView.setSelector(R.drawable.region_selection);
        listView.setDrawSelectorOnTop(true);
        listView.setDivider(new ColorDrawable(XFColor.WHITE_SMOKE));
        listView.setDividerHeight(D.pxInt(1));

        content.addView(navigationBar, D.MATCH_PARENT,D.pxInt(D.NAV_BAR_SIZE_DP));
        content.addView(listView,new LinearLayout.LayoutParams(D.MATCH_PARENT,D.MATCH_PARENT,1));

        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.setBackgroundColor(0xff000000);

        XFActionButton button = new XFActionButton(activity,XFColor.APP_RED,0xFFffffff);
        button.setText("ADD CLOUD REGION");
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        button.setOnClickListener(this);

        addCloudRegion = button;

        buttonWrapper = wrapper;
        // AbsListView.LayoutParams because this wrapper is returned directly from getView as a
        // list row.
        wrapper.setLayoutParams(new AbsListView.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT));
        wrapper.addView(button,D.MATCH_PARENT,D.pxInt(64));
        wrapper.setPadding(D.pxInt(15),D.pxInt(15),D.pxInt(15),D.pxInt(15));


        if (loggedInAtInit) {
            // The flag is set before fetchGeoProfiles so that a response delivered during that
            // call is not dropped by OnGeoFetcherResponse.
            isWaitingForCloudResponse = true;
            XFGeoProfileFetcher.getFetcher().fetchGeoProfiles(this);
        }
        // The cloud button's enabled state follows the login state read above.
        addCloudRegion.setEnabled(loggedInAtInit);

        return content;
    }

    @Override
    public void OnGeoFetcherResponse(ArrayList<XFGeoProfile> retrieved) {
        // A response that a logout no longer waits for is dropped.
        if (!isWaitingForCloudResponse) return;
        isWaitingForCloudResponse = false;

        // Profiles added while the fetch was in flight are merged into the received list (an
        // empty one when the fetch failed) in place, re-sorted, and only now patched to the
        // fetcher.
        cloudProfiles = retrieved != null ? retrieved : new ArrayList<XFGeoProfile>();
        cloudProfiles.addAll(profilesAddedDuringLoad);
        Collections.sort(cloudProfiles,new NameSort());

        for (XFGeoProfile pending : profilesAddedDuringLoad) {
            XFGeoProfileFetcher.getFetcher().patchGeoProfile(pending);
        }
        profilesAddedDuringLoad.clear();

        notifyDataSetChanged();
    }

    /**
     * Orders profiles by name ignoring case, so "alpha" sorts before "Beta"; reapplied after every
     * insertion so indices match what is shown.
     */
    public static class NameSort implements Comparator<XFGeoProfile>
    {
        @Override
        public int compare(XFGeoProfile left, XFGeoProfile right) {
            return left.getName().compareToIgnoreCase(right.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginChanged(XFLoginStateNotification notification) {
        // The field is updated on every login change despite its name. Only logout acts here: it
        // closes any open editor, clears the fetcher's profiles, stops waiting for a pending
        // fetch, empties the list and disables the cloud button.
        loggedInAtInit = XFAccountParentFragment.isLoggedIn();

        if (!loggedInAtInit) {
            dismissChildFragment(true);

            XFGeoProfileFetcher.getFetcher().removeAll();
            isWaitingForCloudResponse = false;
            cloudProfiles = new ArrayList<XFGeoProfile>();
            addCloudRegion.setEnabled(false);

            notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGeoProfileChanged(XFGeoProfileChanged change) {

        // Only xf_geo_add is handled; other change types leave the list untouched.
        if (change.getType().equals("xf_geo_add")){
            // Payload here is a map with geo_id, name and json_data
            HashMap payload = (HashMap) change.getProfile();

            if (payload != null) {
                // The payload values must be an Integer and two Strings, or these casts throw
                // ClassCastException.
                XFGeoProfile newProfile =
                        new XFGeoProfile((Integer) payload.get("geo_id"), (String) payload.get("name"), (String) payload.get("json_data"));
                // While a fetch is in flight, hold the new profile until the response arrives
                if (isWaitingForCloudResponse) {
                    profilesAddedDuringLoad.add(newProfile);
                } else {
                    // With no fetch pending, the profile is patched to the fetcher and shown at
                    // once, sorted into its name position.
                    XFGeoProfileFetcher.getFetcher().patchGeoProfile(newProfile);
                    cloudProfiles.add(newProfile);
                    Collections.sort(cloudProfiles, new NameSort());
                    notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar navigationBar, XFNavigationBar.Action action) {
        // ADD opens an editor for a blank, new local region; every other action, such as CLOSE,
        // goes to the base class.
        if (action == XFNavigationBar.Action.ADD) {
            XFRegionEditFragment child = new XFRegionEditFragment();

            child.parentModalFragment = this;
            child.setGeoModeData(new XFGeoModeData());
            child.setExistingRegion(false);
            showChildFragment(child);
        }
        else {
            super.OnNavigationBarAction(navigationBar,action);
        }
    }

    @Override
    public void onClick(View v) {

        // The cloud button opens an editor in cloud mode for a new region.
        if (v == addCloudRegion) {
            XFRegionEditFragment child = new XFRegionEditFragment();

            child.parentModalFragment = this;
            child.setAsCloudRegion(true);
            child.setExistingRegion(false);
            showChildFragment(child);
        }
        else if (v instanceof ImageView) {
            ImageView iv = (ImageView)v;
            // Turns the list position into a cloud index: two visible presets put the cloud header
            // at 4, so tag 5 gives index 0.
            int index = (Integer)iv.getTag() - indexCloudProfileHeading() - 1;
            if (index>=0 && index<cloudProfiles.size()) {
                XFGeoProfile profile = cloudProfiles.get(index);

                D.logd(TAG, "profile: " + profile.getName());

                //  get index
                int replaceLocalIndex = XFPresetsManager.getManager().nextNonVisibleGeoIndex();
                // A non-negative slot index is written straight away without asking the user.
                if (replaceLocalIndex >= 0)
                    replaceVarexIndex(replaceLocalIndex,profile,true);
                else {
                    // Otherwise the user picks which preset to overwrite; each item's value is its
                    // index in the full getGeoPresets list, which onNotification reads back as the
                    // preset index.
                    ArrayList<XFItemPickerFragment.Item> actions = new ArrayList<>();
                    int loopIndex = 0;
                    for (XFGeoModeData data : XFPresetsManager.getManager().getGeoPresets()) {
                        XFItemPickerFragment.Item item = new XFItemPickerFragment.Item(String.format("%s - %s", data.getTitle(), data.getDetailText()), String.valueOf(loopIndex++));
                        actions.add(item);
                    }

                    // Kept because the choice arrives later as a NOTIF_ITEMDIALOG_SELECTION event
                    // tagged regionDelete.
                    savedReplaceProfile = profile;
                    XFItemPickerFragment.newInstance(
                            "Varex is full, choose a region to replace.",
                            actions,-1,
                            "regionDelete")
                            .show(getFragmentManager(),"ItemPicker");
                }

            }
        }

    }

    /**
     * The preset index is set on the profile's data before addNewRegion runs. When useFreeSlot
     * is true the last argument is null; otherwise the profile's geo mode data itself is passed.
     */
    private void replaceVarexIndex(int replaceVarexIndex, XFGeoProfile profile, boolean useFreeSlot) {
        XFStructs.GeoModeData structure = profile.getGeoModeData().getGeoModeData();

        profile.getGeoModeData().setPresetIndex(replaceVarexIndex);
        // Title and valve settings are narrowed to byte, so values outside -128..127 wrap around.
        XFPresetsManager.getManager().addNewRegion(
                (byte)structure.userDataTitle(),
                new LatLng(structure.coordinates().latitude,structure.coordinates().longitude),
                profile.getGeoModeData().getRadius(),
                (byte)structure.valveSettings().valveSettingInsideSetting(),
                (byte)structure.valveSettings().valveSettingOutsideSetting(),
                useFreeSlot ? null : profile.getGeoModeData());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification notification) {

        // Refreshes only when userInfo is present and isRead is false; Bundle.getBoolean returns
        // false for a missing key, so userInfo without isRead also refreshes.
        if ("PMGeoUpdatedPreset".equals(notification.getNotification())) {
            if (notification.getUserInfo() != null && notification.getUserInfo().getBoolean("isRead") == false) {
                refreshVisiblePresetsCount();
                notifyDataSetChanged();
            }
        } else if ("AMReverseGeoUpdate".equals(notification.getNotification())) {
            // Redraws the rows so cells pick up newly resolved addresses.
            updateCellAddresses();
        } else if ("NOTIF_ITEMDIALOG_SELECTION".equals(notification.getNotification())) {
            if (notification.getUserInfo() != null) {
                Bundle info = notification.getUserInfo();
                // The empty-string default keeps a missing fragmentKey from failing on equals.
                if (info.getString("fragmentKey","").equals("regionDelete")) {
                    int presetIndex = info.getInt("value");
                    // A selection with no pending profile is ignored, and clearing the profile
                    // afterwards makes each pick apply once.
                    if (savedReplaceProfile != null) {
                        replaceVarexIndex(presetIndex,savedReplaceProfile,false);
                        savedReplaceProfile = null;
                     }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        D.logd(TAG, "onItemClick: " + position);

        // Headers, the button and message rows give null here, so taps on them do nothing.
        Object item = getItem(position);
        if (item instanceof XFGeoModeData) {
            XFRegionEditFragment editRegion = new XFRegionEditFragment();

            editRegion.parentModalFragment = this;
            editRegion.setGeoModeData((XFGeoModeData) item);
            editRegion.setExistingRegion(true);

            showChildFragment(editRegion);
        }
        else if (item instanceof XFGeoProfile) {
            XFRegionEditFragment child = new XFRegionEditFragment();

            child.parentModalFragment = this;
            child.setGeoProfile((XFGeoProfile)item);
            showChildFragment(child);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        D.logd(TAG, "onItemClick: " + position);
        final Object item = getItem(position);
        // Local presets get a confirmation dialog, then deleteRegion; this handler does not
        // refresh the list itself.
        if (item instanceof XFGeoModeData) {
            final XFGeoModeData data = (XFGeoModeData)item;
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle("Delete Region");
            dialog.setMessage("Remove " + data.getTitle() + " from your regions list?");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "REMOVE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    XFPresetsManager.getManager().deleteRegion(data);
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        else if (item instanceof XFGeoProfile) {
            final XFGeoProfile profile = (XFGeoProfile)item;

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle("Delete Cloud Region");
            dialog.setMessage("Permanently remove " + profile.getName() + " from your cloud storage?");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "DELETE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteProfile(profile);
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            return true;
        }

        // Returning false leaves long presses on headers, the button and message rows unconsumed.
        return false;
    }

    /**
     * Sends the delete request, removes the first profile with the same geo id scanning from the
     * end, drops it from the fetcher, then redraws; the local removal neither waits for nor checks
     * the request's result.
     */
    private void deleteProfile(XFGeoProfile profile) {
        deleteGeoProfile(profile);

        for (int i = cloudProfiles.size()-1; i>=0; i--) {
            if (cloudProfiles.get(i).getGeoId() == profile.getGeoId()) {
                cloudProfiles.remove(i);
                break;
            }
        }
        XFGeoProfileFetcher.getFetcher().removeGeoProfile(profile);
        notifyDataSetChanged();
    }

    /**
     * Builds a user_request whose req entry holds the geo_storage request with cmd delete_profile
     * and the profile's geo_id in data, and sends it with an EmptyResponder.
     */
    private static void deleteGeoProfile(XFGeoProfile profile) {
        HashMap request = ABAPIClient.getClient().makeRequest("user_request",
                D.hashWithKV("req",
                        D.hashWithKV("req", "geo_storage",
                                "cmd", "delete_profile",
                                "data",
                                D.hashWithKV("geo_id", profile.getGeoId()))));

        ABAPIClient.getClient().sendJSONObject(request, new ABAPIClient.EmptyResponder());
    }

    /**
     * Toggles the preset at the switch's index in presetsArray, the full list; getView detaches
     * this listener while binding, so only user toggles reach here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        XFSwitch presetSwitch = (XFSwitch)buttonView;
        XFGeoModeData changedMode = presetsArray.get(presetSwitch.getPresetIndex());
        XFPresetsManager.getManager().enableRegion(changedMode,isChecked);
    }
    /**
     * Rebuilds both lists from the manager and stamps each visible preset with its full-list
     * index; presets [A hidden, B visible, C visible] give visible [B, C] with indices 1 and 2.
     * ADD is enabled only under four visible presets.
     */
    private void refreshVisiblePresetsCount() {
        ArrayList<XFGeoModeData> presets =  XFPresetsManager.getManager().getGeoPresets();
        ArrayList<XFGeoModeData> visible = new ArrayList<>();

        for(int i = 0; i < presets.size(); i++) {
            XFGeoModeData data = presets.get(i);
            if (data.isVisible()) {
                data.setPresetIndex(i);
                visible.add(data);
            }
        }

        presetsArray = presets;
        visiblePresets = visible;

        navigationBar.setEnabledRightButton(visiblePresets.size() < 4);
    }

    private void updateCellAddresses() {
        // Before the content view exists there is nothing to redraw.
        if (listView == null) return;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result = null;
        switch(getItemViewType(position)) {
            case 0:
                {
                        XFMatrixHeader header = null;
                        if (convertView == null)
                            header = new XFMatrixHeader(getActivity());
                        else
                            header = (XFMatrixHeader)convertView;

                        // Headers sit only at position 0 and at the cloud header index, so any
                        // header other than position 0 is the cloud one.
                        header.setText(position == 0 ? "ON VAREX SMARTBOX" : "XFORCE CLOUD STORAGE");

                        result = header;
                }
                break;
            case 1:
                result = buttonWrapper;
                break;

            case 2:
            case 3: {
                    Object item = getItem(position);
                    if (item instanceof XFGeoModeData) {

                        LinearLayout container = null;
                        if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            container = (LinearLayout) inflater.inflate(R.layout.view_regions_cell, parent, false);
                        } else {
                            container = (LinearLayout) convertView;
                        }

                        XFGeoModeData data = (XFGeoModeData) item;

                        TextView title = (TextView) container.findViewById(R.id.xf_regions_title);
                        TextView address = (TextView) container.findViewById(R.id.xf_regions_address);
                        ImageView icon = (ImageView) container.findViewById(R.id.xf_regions_icon);
                        XFSwitch swtch = (XFSwitch) container.findViewById(R.id.xf_regions_switch);

                        if (title != null) {
                            title.setTypeface(XFFontProvider.getDosis());
                            title.setText(data.getTitle());
                        }
                        if (address != null) {
                            address.setTypeface(XFFontProvider.getDosis());
                            address.setText(data.getDetailText());
                            address.setMaxLines(2);
                        }
                        if (icon != null) {
                            if (data.isEnabled())
                                icon.setImageResource(R.drawable.ic_location_red);
                            else
                                icon.setImageResource(R.drawable.ic_location_grey);
                        }

                        if (swtch != null) {
                            swtch.setPresetIndex(data.getPresetIndex());
                            // The listener is removed before setChecked so binding a recycled row
                            // does not call onCheckedChanged and resend enableRegion.
                            swtch.setOnCheckedChangeListener(null);
                            swtch.setChecked(data.isEnabled());
                            swtch.setOnCheckedChangeListener(this);
                        }

                        result = container;
                    }
                    else {
                        XFGeoCell cell = null;

                        if (item instanceof XFGeoProfile) {
                            if (convertView == null) {
                                cell = new XFGeoCell(parent.getContext());
                            } else {
                                cell = (XFGeoCell) convertView;
                            }

                            cell.setGeoProfile((XFGeoProfile) item);
                            ImageView v = cell.getIconView();
                            if (v != null) {
                                v.setOnClickListener(this);
                                // The tag lets onClick map the icon back to a cloud index.
                                v.setTag(position);
                            }
                        }
                        else {
                            if (convertView == null) {
                                cell = new XFGeoCell(parent.getContext());
                            }
                            else {
                                cell = (XFGeoCell) convertView;
                            }

                            // Position 1 is a message row only when there are no visible presets;
                            // any other message row belongs to the empty cloud section, whose text
                            // follows the fetch and login state.
                            if (position == 1) {
                                cell.setMessage("There are no regions stored on your Varex SmartBox. Tap the red + button above to get started or load a cloud region.");
                            } else {
                                if (isWaitingForCloudResponse)
                                    cell.setLoading();
                                else if (loggedInAtInit)
                                    cell.setMessage("You haven't stored any cloud regions yet. " + "\n\nYou can store many regions to your XForce account and quickly load them to any Varex SmartBox.");
                                else
                                    cell.setMessage("Sign up or login to your XForce account to access Geo Cloud Regions for free!" + "\n\nYou can store many regions and quickly load them on to your Varex SmartBox.");
                            }
                        }

                        result = cell;
                    }


                }
                break;
            default:
                result = null;
                break;
        }

        // Fallback
        if (result == null) {
            // A blank 48dp row is returned whenever no view was produced, so getView never returns
            // null.
            result = new View(parent.getContext());
            result.setLayoutParams(new ViewGroup.LayoutParams(D.MATCH_PARENT,D.pxInt(48)));
        }

        return result;
    }

    @Override
    public Object getItem(int position) {
        // Positions 1 through the visible count map to presets, so position 1 gives
        // visiblePresets[0].
        if (visiblePresets.size() > 0 && position >= 1 && position < visiblePresets.size() + 1) {
            return visiblePresets.get(position-1);
        }
        else if (cloudProfiles.size() > 0) {
            int index = position-indexCloudProfileHeading()-1;
            if (index >= 0 && index < cloudProfiles.size() ) {
                XFGeoProfile profile = cloudProfiles.get(index);
                profile.deleteIndex = index;  // 0 based index into cloud profiles
                return profile;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is not stable across changes, matching
        // hasStableIds.
        return position;
    }

    @Override
    public int getCount() {
        // With no visible presets and three cloud profiles this is 0 + 3 + 3 + 1 = 7: header,
        // message, button, cloud header and three profiles.
        int base = visiblePresets.size() + cloudProfiles.size() + HEADER_COUNT;
        if (visiblePresets.size() == 0) base++;
        if (cloudProfiles.size() == 0) base++;
        return base;
    }

    /**
     * Holds the ListView's observers; notifyDataSetChanged makes the list query count, types and
     * views again.
     */
    final private DataSetObservable mDataSetObservable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }
    public void notifyDataSetInvalidated() { mDataSetObservable.notifyInvalidated(); }

    /**
     * The cloud header follows the local header, the presets and the button (size + 2), or the
     * header, message and button (3) when no preset is visible.
     */
    private int indexCloudProfileHeading() {
        int index = visiblePresets.size();
        if (index == 0) index+=3; else index+=2;
        return index;
    }

    // 0 = header, 1 = button
    @Override
    public int getItemViewType(int position) {
        // With one visible preset the cloud header is at 3, the button at 2 and the preset at 1.
        int cloudHeadingIndex = indexCloudProfileHeading();

        if (position == 0 || position == cloudHeadingIndex) {
            return 0;
        }
        if (position == cloudHeadingIndex - 1) {
            return 1;
        } else if (position < cloudHeadingIndex && visiblePresets.size() > 0) {
            return 2;
        } else
            return 3;   // empty view or cloud profile
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four values 0 to 3 from getItemViewType; ListView keeps a separate recycle
        // pool for each.
        return 4;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // getCount is at least 5 (three fixed rows plus two message rows), so this is never true.
        return getCount() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
