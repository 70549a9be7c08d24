/*
 * Shows matrix profiles in two list sections: copies stored on the device in a private
 * SharedPreferences file, and profiles fetched from the cloud, with an upload button that is
 * enabled only while logged in. The fragment is its own ListAdapter, and every row is placed by a
 * fixed layout: the local header at 0, then local rows or one placeholder, then the cloud header
 * at indexCloudProfileHeading(), then cloud rows or one placeholder. getCount, getItemViewType,
 * getItem and getView all derive from that layout, and the click handlers map positions back
 * through it. Local profiles load synchronously while the view is built, and cloud profiles arrive
 * later through the fetcher callback. EventBus notifications add cloud profiles or react to a
 * logout, and each change to the shown lists after the list is built ends with
 * notifyDataSetChanged so the ListView redraws.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFMatrixProfile;
import com.renmetix.xforce.GeoHelpers.XFMatrixProfileFetcher;
import com.renmetix.xforce.Notifications.XFLoginStateNotification;
import com.renmetix.xforce.Notifications.XFMatrixProfileChanged;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Cells.XFMatrixCell;
import com.renmetix.xforce.Views.Cells.XFMatrixHeader;
import com.renmetix.xforce.Views.Layout.XFFragmentLayout;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the list's adapter, its click and long-click listener, the upload button's listener and
 * the fetcher's response handler, so all row state lives in the fields below.
 */
public class XFMatrixCloudFragment extends XFModalFragment implements View.OnClickListener, ListAdapter, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, XFMatrixProfileFetcher.ResponseHandler {

    public static final String TAG = "XFMatrixCloudFragment";
    /**
     * Name of the SharedPreferences file for device copies, where each entry maps a profile id
     * string to that profile's JSON.
     */
    private static final String LOCAL_MATRIX_PREFS = "matrix_prefs";

    /**
     * The local and cloud section headers, which are always present in getCount.
     */
    private static final int HEADER_COUNT = 2;

    XFNavigationBar navigationBar;
    XFFragmentLayout rootLayout;

    XFActionButton uploadPresets;
    ListView listView;

    ArrayList<XFMatrixProfile> cloudProfiles;
    ArrayList<XFMatrixProfile> localProfiles;
    /**
     * Ids of profiles held locally, with only true stored; getView uses it to show a cloud row as
     * already downloaded.
     */
    HashMap<String, Boolean> localMap = new HashMap<>();

    /**
     * Profiles announced by add events while the cloud fetch is pending; they are held here
     * because the fetch response replaces cloudProfiles.
     */
    ArrayList<XFMatrixProfile> profilesAddedDuringLoad = new ArrayList<>();
    /**
     * Refreshed on every login notification, so after the first one it holds the current login
     * state and not only the state at creation.
     */
    private boolean loggedInAtInit = false;
    /**
     * True from the start of a fetch until its response or a logout; it decides whether add events
     * are queued and whether the cloud placeholder shows a loading state.
     */
    private boolean isWaitingForCloudResponse = false;

    /**
     * Holds the observers the ListView registers through registerDataSetObserver when it receives
     * this adapter.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootFragment = true;
        // Registration here is paired with unregistration in onDestroy, so the subscriber methods
        // only run during the fragment's lifetime.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected View onCreateContentView(FrameLayout parent, LayoutInflater inflater) {
        D.logd(TAG, "onCreateview");

        Activity activity = this.getActivity();
        // This login check decides both whether a cloud fetch starts and whether the upload button
        // is enabled.
        loggedInAtInit = XFAccountParentFragment.isLoggedIn();

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        // Create navigation bar
        navigationBar = new XFNavigationBar(activity, XFNavigationBar.Action.CLOSE, XFNavigationBar.Action.NONE);
        navigationBar.setText("MATRIX STORAGE");
        navigationBar.setDelegate(this);
        content.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));

        // Create upload presets button
        FrameLayout buttonContainer = new FrameLayout(activity);

        XFActionButton button = new XFActionButton(activity, XFColor.APP_RED, 0xffffffff);
        button.setText("UPLOAD ACTIVE PRESETS");
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        button.setOnClickListener(this);
        uploadPresets = button;
        buttonContainer.addView(button, D.MATCH_PARENT, D.pxInt(64));
        buttonContainer.setPadding(D.pxInt(15), D.pxInt(15), D.pxInt(15), D.pxInt(15));

        content.addView(buttonContainer, D.MATCH_PARENT, D.WRAP_CONTENT);

        // Create list view, with data sources
        localProfiles = new ArrayList<>();
        cloudProfiles = new ArrayList<>();
        // Both lists must exist and local profiles must be loaded before setAdapter, because the
        // ListView asks getCount and getView using them.
        loadLocalProfiles();

        ListView list = new ListView(activity);
        list.setAdapter(this);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setSelector(R.drawable.region_selection);
        list.setDrawSelectorOnTop(true);
        list.setDivider(new ColorDrawable(XFColor.WHITE_SMOKE));
        list.setDividerHeight(D.pxInt(1));

        content.addView(list, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));

        listView = list;

        // If they are logged in, load their profiles from the cloud!
        if (loggedInAtInit) {
            // The flag is set before the fetch starts so that a response is not dropped by the
            // check in OnMatrixFetcherResponse, even if it arrives during the fetch call itself.
            isWaitingForCloudResponse = true;
            XFMatrixProfileFetcher.getFetcher().fetchMatrixProfiles(this);
        }

        uploadPresets.setEnabled(loggedInAtInit);

        return content;
    }

    private void loadLocalProfiles() {

        SharedPreferences rootPrefs = this.getActivity().getSharedPreferences(LOCAL_MATRIX_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> mapContents = rootPrefs.getAll();

        // Entries whose value is null are skipped, and the list is sorted once after all entries
        // are read.
        for (String key : mapContents.keySet()) {
            String json = rootPrefs.getString(key, null);
            if (json != null) {
                XFMatrixProfile profile = new XFMatrixProfile(json);
                localProfiles.add(profile);
                localMap.put(profile.idAsString(), true);
            }
        }

        Collections.sort(localProfiles, new NameSort());
    }

    public static class NameSort implements Comparator<XFMatrixProfile> {

        @Override
        public int compare(XFMatrixProfile first, XFMatrixProfile second) {
            // Order ignores case, so a profile named "alpha" sorts before one named "Beta".
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }

    /**
     * Profiles announced while the fetch was pending are merged into the fetched list and patched
     * only now. A null response is treated as an empty cloud list. The passed list itself becomes
     * cloudProfiles and is modified in place. A response that a logout no longer waits for is
     * dropped.
     */
    @Override
    public void OnMatrixFetcherResponse(ArrayList<XFMatrixProfile> profiles) {
        if (!isWaitingForCloudResponse) return;
        isWaitingForCloudResponse = false;
        cloudProfiles = profiles != null ? profiles : new ArrayList<XFMatrixProfile>();
        cloudProfiles.addAll(profilesAddedDuringLoad);
        // Sorting after the merge puts queued profiles in name order among the fetched ones.
        Collections.sort(cloudProfiles, new NameSort());

        for (XFMatrixProfile profile : profilesAddedDuringLoad) {
            XFMatrixProfileFetcher.getFetcher().patchMatrixProfile(profile);
        }
        profilesAddedDuringLoad.clear();

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view == uploadPresets) {
            XFMatrixUploadFragment upload = new XFMatrixUploadFragment();
            upload.parentModalFragment = this;
            showChildFragment(upload);
        } else if (view instanceof ImageView) {
            ImageView icon = (ImageView) view;
            // Download profile to local...
            int position = (int) icon.getTag();
            // Converts a list position to a cloud index; with three local profiles the cloud
            // header sits at 4, so position 5 gives index 0.
            int index = position - indexCloudProfileHeading() - 1;

            if (index >= 0 && index < cloudProfiles.size()) {
                XFMatrixProfile profile = cloudProfiles.get(index);
                D.logd(TAG, "profile: " + profile.getName());

                SharedPreferences rootPrefs = this.getActivity().getSharedPreferences(LOCAL_MATRIX_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = rootPrefs.edit();
                // Stores the profile JSON under the same id string that localMap and deleteProfile
                // use; apply writes asynchronously.
                editor.putString(profile.idAsString(), profile.getJSON()).apply();

                // A separate object is added locally because getItem writes isLocal and
                // deleteIndex onto the object it returns, and the cloud row must keep its own
                // values.
                XFMatrixProfile localProfile = new XFMatrixProfile(profile);

                localProfiles.add(localProfile);
                // Marking the id makes getView draw this cloud row with the done icon and no click
                // listener, so it can't be downloaded twice.
                localMap.put(localProfile.idAsString(), true);
                Collections.sort(localProfiles, new NameSort());
                notifyDataSetChanged();

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatrixProfileChanged(XFMatrixProfileChanged event) {
        // Only add events are handled; other event types are ignored.
        if (event.getType().equals("xf_matrix_add")) {
            // The profile map must carry "matrix_id" as an Integer for the unboxing cast, plus
            // "name" and "json_data" as strings.
            HashMap<String, Object> profileInfo = (HashMap<String, Object>) event.getProfile();

            if (profileInfo != null) {
                XFMatrixProfile profile = new XFMatrixProfile((int) profileInfo.get("matrix_id"), (String) profileInfo.get("name"), (String) profileInfo.get("json_data"));

                // While waiting, the profile is queued and patched only once the response arrives,
                // because adding it to cloudProfiles now would be lost when the response replaces
                // that list.
                if (isWaitingForCloudResponse) {
                    profilesAddedDuringLoad.add(profile);
                } else {
                    XFMatrixProfileFetcher.getFetcher().patchMatrixProfile(profile);
                    cloudProfiles.add(profile);
                    Collections.sort(cloudProfiles, new NameSort());
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginChanged(XFLoginStateNotification notification) {
        // Only a logout is acted on. It closes any child fragment, clears the fetcher and the
        // cloud list, stops waiting for a pending fetch, and disables uploading. A login leaves
        // the lists as they are.
        loggedInAtInit = XFAccountParentFragment.isLoggedIn();

        if (!loggedInAtInit) {
            this.dismissChildFragment(true);
            XFMatrixProfileFetcher.getFetcher().removeAll();

            isWaitingForCloudResponse = false;
            cloudProfiles = new ArrayList<>();
            uploadPresets.setEnabled(false);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        D.logd(TAG, "onItemClick: " + position);
        // getItem returns null for header and placeholder rows, so tapping those does nothing.
        XFMatrixProfile profile = (XFMatrixProfile) getItem(position);

        if (profile != null) {
            XFMatrixUploadFragment upload = new XFMatrixUploadFragment();
            upload.setLoadAsVarexUpload(true);
            upload.setMatrixProfile(profile);
            upload.parentModalFragment = this;
            showChildFragment(upload);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        D.logd(TAG, "onItemLongClick: " + position);
        XFMatrixProfile profile = (XFMatrixProfile) getItem(position);

        if (profile != null) {
            String title = profile.isLocal ? "Delete Local Profile" : "Delete Cloud Profile";
            String body = profile.isLocal ?
                    "This will permanently delete " + profile.getName() + " from your local profiles."
                    : "This will permanently delete " + profile.getName() + " from your cloud profiles.";

            // deleteProfile reads isLocal and deleteIndex from deleteMe after the dialog's OK, by
            // which time getItem may have rewritten those fields on the row's own object.
            final XFMatrixProfile deleteMe = new XFMatrixProfile(profile);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog alert = builder.create();
            alert.setTitle(title);
            alert.setMessage(body);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteProfile(deleteMe);
                    dialog.dismiss();
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    private void deleteProfile(XFMatrixProfile profile) {

        if (profile.isLocal) {
            // Remove from local
            if (profile.deleteIndex >= 0 && profile.deleteIndex < localProfiles.size()) {
                localProfiles.remove(profile.deleteIndex);
                localMap.remove(profile.idAsString());
                SharedPreferences rootPrefs = this.getActivity().getSharedPreferences(LOCAL_MATRIX_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = rootPrefs.edit();
                editor.remove(profile.idAsString()).apply();
            }
        } else {
            // Remove from cloud
            if (profile.deleteIndex >= 0 && profile.deleteIndex < cloudProfiles.size()) {
                for (int i = cloudProfiles.size() - 1; i >= 0; i--) {

                    XFMatrixProfile cloudProfile = cloudProfiles.get(i);
                    if (cloudProfile.getMatrixId() == profile.getMatrixId()) {
                        cloudProfiles.remove(i);
                        break;
                    }
                }
                XFMatrixProfileFetcher.getFetcher().removeMatrixProfile(profile);

                // The same profile is passed to both the fetcher and the upload fragment's static
                // delete.
                XFMatrixUploadFragment.deleteMatrixProfile(profile);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int type = getItemViewType(position);
        // Type 0 is a header; position 0 is the local header and the only other header position is
        // the cloud heading.
        if (type == 0) {
            XFMatrixHeader header;

            if (convertView == null) {
                header = new XFMatrixHeader(getActivity());
                view = header;
            } else {
                header = (XFMatrixHeader) convertView;
                view = header;
            }

            String text = "LOCAL PROFILES";

            if (position != 0) {
                text = "CLOUD PROFILES";
            }
            header.setText(text);
        } else if (type == 1) {
            XFMatrixCell cell;

            if (convertView == null) {
                cell = new XFMatrixCell(getActivity());
                view = cell;
            } else {
                cell = (XFMatrixCell) convertView;
                view = cell;
            }

            boolean hasPresets = false;

            // Write either loading or need to allow signup state
            if (position == 1) {
                // Local profiles
                if (localProfiles.size() == 0) {
                    cell.setMessage("Store copies of cloud profiles on this device for times when you may not have Internet access.");
                } else {
                    hasPresets = true;
                }
            } else if (position == indexCloudProfileHeading() + 1) {
                // Cloud profiles
                if (isWaitingForCloudResponse) {
                    cell.setLoading();
                } else if (cloudProfiles.size() == 0) {
                    String message;
                    // The empty message depends on login state, so a logged-out user sees a
                    // sign-up prompt instead of an empty-list hint.
                    if (loggedInAtInit) {
                        message = "You haven't stored any cloud profiles yet. Try it above!";
                    } else {
                        message = "Sign up or login to your XForce account to access Matrix cloud profiles for free!\n\nYou can store many profiles and quickly load them on to your Varex.";
                    }
                    cell.setMessage(message);
                } else {
                    hasPresets = true;
                }
            } else if (position > 0) {
                hasPresets = true;
            }

            if (hasPresets) {
                XFMatrixProfile profile = (XFMatrixProfile) getItem(position);

                if (profile != null) {
                    cell.setMatrixProfile(profile, profile.isLocal);

                    // Modify the image setup
                    ImageView accessory = cell.getIconView();
                    if (accessory != null) {
                        accessory.setOnClickListener(this);
                        // The tag is rewritten on each bind because recycled cells move between
                        // positions, and onClick reads it to find the cloud index.
                        accessory.setTag(position);

                        if (!profile.isLocal) {
                            // Only cloud rows get the download icon; a missing localMap entry
                            // counts as not downloaded, which keeps the red icon and the click
                            // listener.
                            Boolean isLocal = localMap.get(profile.idAsString());
                            boolean isDownloaded = isLocal != null && isLocal;
                            accessory.setImageResource(isDownloaded ? R.drawable.ic_cloud_done_black_36dp : R.drawable.ic_cloud_download_black_36dp);
                            accessory.setColorFilter(isDownloaded ? 0xff888888 : XFColor.APP_RED, PorterDuff.Mode.SRC_IN);
                            accessory.setOnClickListener(isDownloaded ? null : this);
                            accessory.setClickable(!isDownloaded);
                        }
                    }
                }
            }
        } else {
            view = new View(getActivity());
        }
        // ListView children need AbsListView layout params, so every returned view gets full width
        // and its content height.
        view.setLayoutParams(new AbsListView.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT));
        return view;
    }

    @Override
    public Object getItem(int position) {
        // For the local profile
        if (this.localProfiles.size() > 0 && position >= 1 && position < this.localProfiles.size() + 1) {
            XFMatrixProfile profile = localProfiles.get(position - 1);
            // These fields are written on the list's own object at every lookup, and getView,
            // onItemLongClick and deleteProfile rely on them.
            profile.isLocal = true;
            profile.deleteIndex = position - 1;
            return profile;
        } else {
            // For the cloud profiles
            if (cloudProfiles.size() > 0) {
                // The same position-to-index conversion as in onClick; out-of-range results, such
                // as a header or placeholder, fall through to null.
                int index = position - indexCloudProfileHeading() - 1;
                if (index >= 0 && index < cloudProfiles.size()) {
                    XFMatrixProfile profile = cloudProfiles.get(index);
                    profile.isLocal = false;
                    profile.deleteIndex = index;
                    return profile;
                }
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // With no local profiles and three cloud ones this gives 3 + 0 + 2 + 1 = 6: local header,
        // placeholder, cloud header and three cloud rows.
        int count = cloudProfiles.size() + localProfiles.size() + HEADER_COUNT;

        // Add in placeholder rows for empty sections
        if (localProfiles.size() == 0) {
            count += 1;
        }

        if (cloudProfiles.size() == 0) {
            count += 1;
        }

        return count;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        // Observers registered by the ListView are told to re-query count and views, which is how
        // every list change reaches the screen.
        mDataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers and placeholders are also enabled, so they can be pressed; the click handlers
        // ignore them because getItem returns null.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are position 0 and the cloud heading; every other position, including
        // placeholders, uses the cell type.
        if (position == 0 || position == indexCloudProfileHeading()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are just positions, which change whenever rows are inserted or removed.
        return false;
    }

    /**
     * The cloud heading follows the local header plus either the local rows or one placeholder: 0
     * local profiles put it at 2, and 3 local profiles put it at 4.
     */
    private int indexCloudProfileHeading() {
        int size = localProfiles.size();
        if (size == 0) {
            size += 2;
        } else {
            size += 1;
        }

        return size;
    }
}
