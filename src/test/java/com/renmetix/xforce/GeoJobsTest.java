/*
 * Drives the Geo tab against a connected Varex box. The tests write or read the box's geo slot
 * bytes, move its GPS, click through the region screens, and wait with idleUntil until the map or
 * the bytes match. Slot fields are little-endian, written by put and read by get. Byte 0 holds the
 * enabled bit with the inside action from bit 2 up. Byte 1 holds the visible bit with the title
 * from bit 1 up. Bytes 2–3 hold the radius in 10 m units, and bytes 4–7 and 8–11 hold latitude and
 * longitude in 1/600000 degree. The map helper turns the asynchronous map callback into a blocking
 * wait.
 */
package com.renmetix.xforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.Fragments.XFGeoFragment;
import com.renmetix.xforce.Fragments.XFRegionEditFragment;
import com.renmetix.xforce.Fragments.XFRegionsFragment;
import com.renmetix.xforce.Fragments.XFLocationChooseFragment;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Bars.XFValveOpenBar;
import com.renmetix.xforce.Views.Buttons.XFSwitch;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import varex.Varex;

/**
 * The Geo tab's jobs with a connected box of the Varex stand-in; addresses come from the stand-in server.
 */
public class GeoJobsTest extends ServerTestBase {

    private static final LatLng HOME = new LatLng(-33.8688, 151.2093);

    @Test
    public void theMapShowsTheBoxAndItsRegionAndTellsOfEnteringAndLeavingIt() {
        Varex varex = box("Vroom");
        // Slot 1: enabled and open inside, visible, 1 km around HOME (10 m units; 1/600000 degree).
        put(varex.geo[0], 0, 1 | 4 << 2, 1);
        // Byte 1 = 1 sets only the visible bit. Byte 2 = 100 tens of metres gives the 1000 m
        // asserted below.
        put(varex.geo[0], 1, 1, 1);
        put(varex.geo[0], 2, 100, 2);
        // The latitude becomes -33.8688 × 600000 = -20321280 after the int cast, stored as four
        // little-endian bytes at offset 4.
        put(varex.geo[0], 4, (int) (HOME.latitude * 600000), 4);
        put(varex.geo[0], 8, (int) (HOME.longitude * 600000), 4);
        // -33.9 lies about 0.031° of latitude, roughly 3.5 km, south of HOME, so the box starts
        // outside the 1 km region.
        varex.setGps(-33.9, 151.2093);
        connect(varex);
        tab(2);
        GoogleMap map = map(fragment(MapFragment.class));

        // One marker for the box and one circle for its region. The marker follows the box's GPS,
        // while the circle sits at the slot's centre.
        assertTrue(idleUntil(() -> map.getMarkers().size() == 1 && map.getCircles().size() == 1));
        assertEquals(-33.9, map.getMarkers().get(0).getPosition().latitude, 1e-5);
        assertEquals(HOME.longitude, map.getCircles().get(0).getCenter().longitude, 1e-5);
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);

        // -33.869 is about 20 m from HOME, inside the circle. This triggers the enter message for
        // preset 1, and the marker moves to the new fix.
        varex.setGps(-33.869, 151.2093);
        assertTrue(idleUntil(() -> shows("Geo Mode Preset 1 Did Enter Region")
                && Math.abs(map.getMarkers().get(0).getPosition().latitude + 33.869) < 1e-5));
        // Moving back out to -33.9 must produce the exit message.
        varex.setGps(-33.9, 151.2093);
        assertTrue(idleUntil(() -> shows("Geo Mode Exited Region")));
    }

    @Test
    public void regionsAreAddedEditedEnabledAndDeletedOnTheBox() {
        Varex varex = box("Vroom");
        varex.setGps(HOME.latitude, HOME.longitude);
        connect(varex);
        tab(2);
        click("REGIONS");
        click("Add");
        click("Title");
        pick("Gym");
        click("Location");
        XFLocationChooseFragment chooser = fragment(XFLocationChooseFragment.class);
        List<MapFragment> maps = fragments(main.getFragmentManager(), MapFragment.class);
        GoogleMap map = map(maps.get(maps.size() - 1));
        // The chooser's map shows two markers: index 0 is dragged to the centre, and index 1 sets
        // the radius.
        assertTrue(idleUntil(() -> map.getMarkers().size() == 2));
        LatLng there = new LatLng(-33.87, 151.21);
        map.dragMarker(map.getMarkers().get(0), there);
        // Places the radius marker 505 m due east (heading 90) of the centre. In 10 m units this
        // is stored as the 50 asserted below.
        map.dragMarker(map.getMarkers().get(1), SphericalUtil.computeOffset(there, 505, 90));
        click(chooser.getView(), "Save");
        View editor = fragment(XFRegionEditFragment.class).getView();
        // Chooses OPEN on the editor's first valve bar. This is the inside action that shows up as
        // 4 << 2 in byte 0.
        click(views(editor, XFValveOpenBar.class).get(0), "OPEN");
        click(editor, "Save");

        // Slot 1 holds a visible, disabled Gym region, open inside, 500 m (10 m units) around there.
        byte[] slot = varex.geo[0];
        // 1 | 3 << 1 means visible with title value 3 for Gym. Byte 0 lacks bit 0 because a new
        // region is saved disabled.
        assertTrue(idleUntil(() -> slot[1] == (1 | 3 << 1)));
        assertEquals(4 << 2, slot[0]);
        assertEquals(50, get(slot, 2, 2));
        // get reads the four bytes as a signed int, so the southern latitude comes back negative
        // before it is divided by 600000.
        assertEquals(there.latitude, get(slot, 4, 4) / 600000.0, 1e-5);
        assertEquals(there.longitude, get(slot, 8, 4) / 600000.0, 1e-5);

        View regions = fragment(XFRegionsFragment.class).getView();
        views(regions, XFSwitch.class).get(0).performClick();
        // Flipping the row's switch sets the enabled bit while keeping the inside action.
        assertTrue(idleUntil(() -> slot[0] == (1 | 4 << 2)));

        ListView list = views(regions, ListView.class).get(0);
        list.performItemClick(null, 1, 1);
        Varex.idle(500);
        click("Title");
        pick("Work");
        click(fragment(XFRegionEditFragment.class).getView(), "Save");
        // Renaming to Work changes only the title bits, to 1 << 1, and the visible bit stays set.
        assertTrue(idleUntil(() -> slot[1] == (1 | 1 << 1)));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the visible bit and the enabled bit are cleared, while
        // the title and inside-action bits remain.
        assertTrue(idleUntil(() -> slot[1] == 1 << 1 && slot[0] == 4 << 2));
    }

    @Test
    public void aRegionWhoseLongitudeEndsThePayloadKeepsIt() {
        // A 14-byte payload whose longitude occupies its last four bytes, offsets 10 to 13. The
        // test checks that coordinates() reads these bytes up to the very end.
        byte[] payload = new byte[14];
        put(payload, 6, (int) (HOME.latitude * 600000), 4);
        put(payload, 10, (int) (HOME.longitude * 600000), 4);
        XFStructs.GeoModeData region = new XFStructs.GeoModeData();
        region.setPayload(payload);

        assertEquals(HOME.longitude, region.coordinates().longitude, 1e-5);
    }

    @Test
    public void closingTheAppWhileARegionSavesLeavesNoTimeoutBehind() {
        Varex varex = box("Vroom");
        // Slot 1: a visible region of 1 km.
        put(varex.geo[0], 1, 1, 1);
        put(varex.geo[0], 2, 100, 2);
        connect(varex);
        tab(2);
        click("REGIONS");
        views(fragment(XFRegionsFragment.class).getView(), ListView.class).get(0).performItemClick(null, 1, 1);
        Varex.idle(500);
        // Triggers Save directly through the navigation bar action, without waiting for the box to
        // answer.
        fragment(XFRegionEditFragment.class).OnNavigationBarAction(null, XFNavigationBar.Action.SAVE);

        // The app closes before the box acknowledges the save, and starts again.
        controller.pause().stop().destroy();
        connect(varex);
        // Waits 5000 ms of box time after reconnecting. Any timeout left pending from the old
        // activity would have had time to act, yet no editor may be showing.
        Varex.idle(5000);
        assertNull(fragment(XFRegionEditFragment.class));
    }

    @Test
    public void theChooserPlacesTheLocationWhenItsMapIsReady() {
        Varex varex = box("Vroom");
        varex.setGps(HOME.latitude, HOME.longitude);
        connect(varex);
        tab(2);
        click("REGIONS");
        click("Add");
        // The chooser's map as it is handed over, when the map view has already been laid out.
        int[] markers = {-1};
        // The recursive flag (true) also catches the MapFragment nested inside the chooser. The
        // marker count is read at the moment the map is first delivered.
        main.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                if (fragment instanceof MapFragment) {
                    ((MapFragment) fragment).getMapAsync(map -> markers[0] = map.getMarkers().size());
                }
            }
        }, true);
        click("Location");
        // Both the centre marker and the radius marker must already exist when the map is handed
        // over.
        assertEquals(2, markers[0]);
    }

    @Test
    public void aNewViewOfTheGeoTabGetsOneMapWithTheBoxAndItsRegion() {
        Varex varex = box("Vroom");
        put(varex.geo[0], 0, 1 | 4 << 2, 1);
        put(varex.geo[0], 1, 1, 1);
        put(varex.geo[0], 2, 100, 2);
        varex.setGps(HOME.latitude, HOME.longitude);
        connect(varex);
        tab(2);
        GoogleMap first = map(fragment(MapFragment.class));
        assertTrue(idleUntil(() -> first.getMarkers().size() == 1 && first.getCircles().size() == 1));
        // The view is made anew, as on a return from the back stack; a preset update comes before its map.
        XFGeoFragment geo = fragment(XFGeoFragment.class);
        // Detaching and reattaching within one manager rebuilds the fragment's view and its map.
        main.getFragmentManager().beginTransaction().detach(geo).commitNow();
        main.getFragmentManager().beginTransaction().attach(geo).commitNow();
        Bundle update = new Bundle();
        update.putInt("value", 0);
        // Value 0 names the first preset. The update is posted before the rebuilt map is ready,
        // and the test checks that this neither duplicates the map nor logs a subscriber error.
        EventBus.getDefault().post(new XFNotification("PMGeoUpdatedPreset", update));
        Varex.idle(500);

        List<MapFragment> maps = fragments(main.getFragmentManager(), MapFragment.class);
        // Exactly one MapFragment must exist after the rebuild.
        assertEquals(1, maps.size());
        GoogleMap map = map(maps.get(0));
        assertTrue(idleUntil(() -> map.getMarkers().size() == 1 && map.getCircles().size() == 1));
        // The bus logs an exception of a subscriber as an error.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(log -> log.type == Log.ERROR));
    }

    private static GoogleMap map(MapFragment fragment) {
        // A one-element array lets the lambda store the map. idleUntil then runs the looper for up
        // to 20000 ms until the callback has fired.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        assertTrue(idleUntil(() -> map[0] != null));
        return map[0];
    }

    /** Little-endian, as the box stores its fields. */
    private static void put(byte[] slot, int at, int value, int length) {
        for (int i = 0; i < length; i++) {
            // Writes the low byte first. For example, put(slot, 2, 100, 2) sets slot[2] = 100 and
            // slot[3] = 0.
            slot[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Signed for 4 bytes, unsigned for 2. */
    private static int get(byte[] slot, int at, int length) {
        int value = 0;
        // Reads from the highest byte down, masking each to 0–255. With four bytes the top byte's
        // sign bit lands in the int's sign, while two bytes stay within 0–65535.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (slot[at + i] & 0xff);
        }
        return value;
    }
}
