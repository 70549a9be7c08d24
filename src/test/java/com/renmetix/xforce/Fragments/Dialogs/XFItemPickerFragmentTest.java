/*
 * Checks that the item picker opens with the given index already checked, and that tapping another
 * row posts one bus notification carrying the caller's key and the tapped index, then closes the
 * dialog. The test registers itself on the default EventBus so that onNotification collects each
 * posted XFNotification into posted. tearDown unregisters it so that later tests get no deliveries
 * from this one.
 */
package com.renmetix.xforce.Fragments.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.renmetix.xforce.AppTestBase;
import com.renmetix.xforce.Notifications.XFNotification;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class XFItemPickerFragmentTest extends AppTestBase {
    private final ArrayList<XFNotification> posted = new ArrayList<>();

    @Subscribe
    public void onNotification(XFNotification notification) {
        posted.add(notification);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void pickPostsKeyAndIndex() {
        // Registering before the dialog is shown ensures that the selection notification is caught
        // in posted.
        EventBus.getDefault().register(this);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<XFItemPickerFragment.Item> items = new ArrayList<>();
        items.add(new XFItemPickerFragment.Item("Small", "0"));
        items.add(new XFItemPickerFragment.Item("Medium", "1"));
        items.add(new XFItemPickerFragment.Item("Large", "2"));

        // The third argument, 1, selects "Medium" as the checked row. The last argument is the key
        // that comes back in the notification's fragmentKey.
        XFItemPickerFragment picker = XFItemPickerFragment.newInstance("BAND SIZE", items, 1, "userBandSize");
        picker.show(activity.getFragmentManager(), "ItemPicker");
        // Idling the main looper lets the fragment transaction run and the dialog build, so
        // getDialog and its ListView exist on the next line.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ListView list = dialog.getListView();
        assertEquals(1, list.getCheckedItemPosition());

        // Clicks row 2 ("Large"). The value asserted below is this position, 2, not the item's own
        // "2" string.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, posted.size());
        assertEquals("NOTIF_ITEMDIALOG_SELECTION", posted.get(0).getNotification());
        assertEquals("userBandSize", posted.get(0).getUserInfo().getString("fragmentKey"));
        // The picked index arrives as an int under "value", and the dialog has dismissed itself by
        // the time the looper has idled.
        assertEquals(2, posted.get(0).getUserInfo().getInt("value"));
        assertFalse(dialog.isShowing());
    }
}
