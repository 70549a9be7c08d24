/*
 * Covers the app's cloud features with a connected box and a signed-in account: uploading the
 * matrix presets as a named profile, downloading it and activating it back onto the box, and
 * adding a geo region found by address search and loading it onto the box. Helpers find a
 * profile's row in the shown list and tap its download icon, and each test checks the account's
 * server storage through userRequest as well as the box's arrays. Both flows end by long-pressing
 * the row to delete it and waiting until the server's list is empty.
 */
package com.renmetix.xforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.renmetix.xforce.Fragments.XFLocationChooseFragment;
import com.renmetix.xforce.Fragments.XFMatrixCloudFragment;
import com.renmetix.xforce.Fragments.XFRegionsFragment;
import com.renmetix.xforce.GeoHelpers.XFGeoProfile;
import com.renmetix.xforce.GeoHelpers.XFMatrixProfile;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Views.Compound.XFPresetEnableView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import varex.Varex;

/** The cloud profile jobs against the stand-in server and the stand-in Varex. */
public class CloudServerTest extends ServerTestBase {

    private Varex signedIn() {
        Varex varex = connected("Home");
        String email = newEmail();
        createAccount(email);
        signIn(email, PASSWORD);
        return varex;
    }

    /** The position of the cloud list row of this matrix profile or geo region in the shown list, or -1. */
    private static int cloudRow(ListView list, String name) {
        // Scans the adapter's items rather than laid-out child views, so rows scrolled off screen
        // are still found; local matrix profiles are skipped so a downloaded copy with the same
        // name is not matched instead.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof XFMatrixProfile && !((XFMatrixProfile) item).isLocal
                    && ((XFMatrixProfile) item).getName().equals(name)) return i;
            if (item instanceof XFGeoProfile && ((XFGeoProfile) item).getName().equals(name)) return i;
        }
        return -1;
    }

    /** Taps the download icon of the row at this position, once the list has laid the row out. */
    private static void download(ListView list, int row) {
        // Child views are indexed from the first visible position, so the row is laid out once the
        // child count exceeds row minus that position; for row 5 with position 2 first, at least 4
        // children are needed. Waits at most 2000 ms.
        Varex.idleUntil(() -> list.getChildCount() > row - list.getFirstVisiblePosition(), 2000);
        // The download icon is the ImageView tagged with the row's position as an Integer.
        view(list, ImageView.class, v -> Integer.valueOf(row).equals(v.getTag())).performClick();
        Varex.idle(500);
    }

    @Test
    public void matrixPresetsGoToTheCloudAndBackOntoTheVarex() {
        Varex varex = signedIn();
        tab(1);
        // The first preset view's cloud icon opens the matrix cloud list.
        views(main.getWindow().getDecorView(), XFPresetEnableView.class).get(0).getCloudIcon().performClick();
        Varex.idle(500);
        // The list is picked out by its adapter being the matrix cloud fragment.
        ListView list = view(main.getWindow().getDecorView(), ListView.class, v -> v.getAdapter() instanceof XFMatrixCloudFragment);

        click("UPLOAD ACTIVE PRESETS");
        type("PROFILE NAME", "Track");
        navigationAction("PREVIEW & UPLOAD");
        await(() -> cloudRow(list, "Track") >= 0);

        // Reads the account's stored matrix profiles straight from the server.
        List<Map<String, Object>> stored = (List<Map<String, Object>>) userRequest("matrix_storage", "get_matrix_list");
        assertEquals("Track", stored.get(0).get("name"));
        // The stored JSON equals what the preset manager serializes now, so the presets were
        // uploaded unchanged.
        assertEquals(XFPresetsManager.getManager().matrixPresetsAsJSON(), stored.get(0).get("json_data"));

        // Downloading keeps a local copy.
        download(list, cloudRow(list, "Track"));
        // One entry in matrix_prefs means the download saved exactly one local profile.
        assertEquals(1, main.getSharedPreferences("matrix_prefs", Context.MODE_PRIVATE).getAll().size());

        // Activating puts the profile's presets back on a box whose presets have changed since.
        byte[][] uploaded = new byte[4][];
        // Clones each of the four preset rows, since the box's arrays are changed in place below.
        for (int i = 0; i < 4; i++) uploaded[i] = varex.matrix[i].clone();
        // Flipping one bit makes the box's first preset differ from the uploaded one, so the wait
        // below passes only after activation writes it back.
        varex.matrix[0][1] ^= 0x10;
        int row = cloudRow(list, "Track");
        // Tapping the row opens the screen that holds the activate action.
        list.performItemClick(null, row, row);
        Varex.idle(500);
        navigationAction("ACTIVATE ON VAREX");
        assertTrue(idleUntil(() -> varex.matrix[0][1] == uploaded[0][1]));
        for (int i = 0; i < 4; i++) assertArrayEquals(uploaded[i], varex.matrix[i]);

        // Deleting it removes it from the account.
        list.getOnItemLongClickListener().onItemLongClick(list, null, cloudRow(list, "Track"), 0);
        confirm();
        // The row leaves the list at once, while the server's deletion is awaited separately
        // below.
        assertEquals(-1, cloudRow(list, "Track"));
        await(() -> ((List<?>) userRequest("matrix_storage", "get_matrix_list")).isEmpty());
    }

    @Test
    public void aMatrixProfileWithEmptyDataHasTheFourDefaultPresets() {
        // An empty data string still yields four presets, not none or an error.
        assertEquals(4, new XFMatrixProfile(1, "Empty", "").getMatrixModePresets().size());
    }

    @Test
    public void cloudRegionFoundByAddressGoesOntoTheVarex() {
        Varex varex = signedIn();
        tab(2);
        click("REGIONS");
        ListView list = view(main.getWindow().getDecorView(), ListView.class, v -> v.getAdapter() instanceof XFRegionsFragment);

        click("ADD CLOUD REGION");
        type("CLOUD REGION NAME", "Beach");
        click("Location");
        type("Search For An Address", "bondi beach");
        // Sends the Done action as a keyboard would, which starts the address search.
        view(main.getWindow().getDecorView(), EditText.class, v -> "Search For An Address".contentEquals(v.getHint()))
                .onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> shows("Bondi Beach, Bondi NSW 2026, Australia"));

        // The map moves to the place found.
        final GoogleMap[] map = {null};
        // getMapAsync hands the map over in a callback, so the test idles before reading it from
        // the array.
        fragments(fragment(XFLocationChooseFragment.class).getFragmentManager(), MapFragment.class).get(0)
                .getMapAsync(m -> map[0] = m);
        Varex.idle(100);
        // Allows 0.01 degrees either way on each coordinate.
        assertEquals(-33.8915, map[0].getCameraPosition().target.latitude, 0.01);
        assertEquals(151.2767, map[0].getCameraPosition().target.longitude, 0.01);

        // Confirms the chosen place, then adds the region to the account.
        navigationAction("Choose Location");
        navigationAction("ADD CLOUD REGION");
        await(() -> cloudRow(list, "Beach") >= 0);
        List<Map<String, Object>> stored = (List<Map<String, Object>>) userRequest("geo_storage", "get_geo_list");
        assertEquals("Beach", stored.get(0).get("name"));

        // Its row shows the address of its place.
        await(() -> view(list, TextView.class, v -> v.getText().toString().endsWith(" - Bondi Beach, Bondi NSW 2026, Australia")) != null);

        // Loading it puts the region on the box.
        byte[][] before = new byte[4][];
        // Snapshot of the box's four geo rows, compared deeply after loading since the region may
        // change any of them.
        for (int i = 0; i < 4; i++) before[i] = varex.geo[i].clone();
        download(list, cloudRow(list, "Beach"));
        assertTrue(idleUntil(() -> !Arrays.deepEquals(before, varex.geo)));

        list.getOnItemLongClickListener().onItemLongClick(list, null, cloudRow(list, "Beach"), 0);
        confirm();
        assertEquals(-1, cloudRow(list, "Beach"));
        await(() -> ((List<?>) userRequest("geo_storage", "get_geo_list")).isEmpty());
    }
}
