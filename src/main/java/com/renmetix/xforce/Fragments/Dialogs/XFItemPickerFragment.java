/*
 * Builds a single-choice list dialog from the arguments that newInstance stores in the fragment's
 * Bundle, so title, items, preselection and key are read back when the dialog is created or
 * recreated. onCreateDialog shows only each item's title. A tap dismisses the dialog and then
 * posts the tapped index through the default EventBus; Cancel posts nothing.
 */
package com.renmetix.xforce.Fragments.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.S;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Single-choice list dialog. A pick posts NOTIF_ITEMDIALOG_SELECTION with the fragment key and the
 * picked index ("value"), so the caller can tell its own picker apart.
 */
public class XFItemPickerFragment extends DialogFragment {

    public static class Item implements Serializable {
        private String title;
        private String value;

        public Item(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    /**
     * selectedIndex -1 marks no item.
     */
    public static XFItemPickerFragment newInstance(String title, ArrayList<Item> items, int selectedIndex, String fragmentKey) {
        // Everything goes into the arguments Bundle rather than fields; the item list is stored as
        // a Serializable, which is why Item implements it.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("items", items);
        args.putInt("selectedIndex", selectedIndex);
        args.putString("fragmentKey", fragmentKey);

        XFItemPickerFragment fragment = new XFItemPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Unchecked cast: it relies on the fragment having been made by newInstance with an
        // ArrayList of Item.
        ArrayList<Item> items = (ArrayList<Item>) args.getSerializable("items");
        String[] titles = new String[items.size()];
        // Titles keep list order, so the index the dialog reports is also the position in the
        // caller's items list.
        for (int ii = 0; ii < titles.length; ++ii) {
            titles[ii] = items.get(ii).title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        builder.setSingleChoiceItems(titles, args.getInt("selectedIndex"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putString("fragmentKey", args.getString("fragmentKey"));
                // Only the index is sent, not the Item, so the receiver maps it back through its
                // own list.
                bundle.putInt("value", which);
                dismiss();
                EventBus.getDefault().post(new XFNotification(S.NOTIF_ITEMDIALOG_SELECTION, bundle));
            }
        });
        // Cancel has no listener, so a receiver gets no event at all when the user backs out.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
