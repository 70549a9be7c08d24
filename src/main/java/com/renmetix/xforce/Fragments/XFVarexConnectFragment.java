/*
 * Shows the progress of finding and connecting to a Bluetooth LE device and reports the user's
 * choices to the host. The inflated layout holds a status area (message, spinner, recovery button)
 * and a device list, and a retry button is added in code. Host code calls showDeviceChooserTable
 * with scan results to swap the status area for the list. It calls setScanFailed or
 * setConnectionFailed to stop the spinner and offer retry. Each user action goes to
 * fragmentDelegate as a map whose "action" is "startScan", "chooseDevice" (with the picked result
 * under "value"), "restartSTM32" or "recoveryMode".
 */
package com.renmetix.xforce.Fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Layout.XFRelativeLayout;
import com.renmetix.xforce.XFColor;
import com.google.android.material.button.MaterialButton;
import com.polidea.rxandroidble2.RxBleScanResult;

import java.util.ArrayList;
import java.util.HashMap;

public class XFVarexConnectFragment extends XFFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    XFRelativeLayout parentLayout;
    ProgressBar progressBar;
    LinearLayout contentRoot;
    LinearLayout listRoot;
    ListView listView;
    TextView statusMsg;
    XFActionButton retryButton;
    public MaterialButton recoveryBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentLayout = (XFRelativeLayout)inflater.inflate(R.layout.fragment_connecting, container, false);
        parentLayout.setBackgroundColor(0xff000000);
        parentLayout.setDummyTouchListener();

        contentRoot = (LinearLayout)parentLayout.findViewById(R.id.xf_connecting_layout);
        listRoot = (LinearLayout)parentLayout.findViewById(R.id.xf_connecting_device_layout);

        progressBar = (ProgressBar)parentLayout.findViewById(R.id.xf_connecting_progress);
        // The spinner is tinted white only on versions before Lollipop. progressBar, statusMsg and
        // recoveryBtn are null-checked because the layout may not contain them.
        if (D.SDK < Build.VERSION_CODES.LOLLIPOP) {
            if (progressBar != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
            }
        }
        statusMsg = (TextView)parentLayout.findViewById(R.id.xf_connecting_status);

        retryButton = new XFActionButton(getActivity(), XFColor.BTN_BLUE, 0xffffffff);
        retryButton.setText(R.string.connect_start_scan);
        retryButton.setOnClickListener(this);
        // Hidden until setScanFailed or setConnectionFailed shows it; clicking it hides it again.
        retryButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        contentRoot.addView(retryButton, params);

        listView = (ListView)parentLayout.findViewById(R.id.xf_connecting_listview);
        listView.setOnItemClickListener(this);
        listView.setSelector(R.drawable.list_selection);

        recoveryBtn =(MaterialButton)parentLayout.findViewById(R.id.xf_connecting_recover_btn);
        if (recoveryBtn != null) {
            recoveryBtn.setOnClickListener(this);
        }

        return parentLayout;
    }

    /**
     * Hides the status area and shows the list; onItemClick swaps them back. The adapter keeps the
     * caller's list object rather than a copy.
     */
    public void showDeviceChooserTable(ArrayList<RxBleScanResult> scanResults) {
        // show the found devices so the user can pick one to connect to
        listRoot.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);

        ResultAdapter adapter = new ResultAdapter();
        adapter.scanResults = scanResults;

        listView.setAdapter(adapter);
    }

    public void setScanFailed() {
        setStatusMessage(R.string.connect_too_many_attempts);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }

    public void setConnectionFailed() {
        setStatusMessage(R.string.connect_no_connection);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }

    public void setStatusMessage(int resID) {
        if (statusMsg != null)
            statusMsg.setText(resID);
    }

    @Override
    public void onClick(View v) {
        // Puts the screen back into its searching state (retry hidden, spinner shown) before
        // asking the delegate to scan again.
        if (v == retryButton) {
            retryButton.setVisibility(View.GONE);
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            if (fragmentDelegate != null) {
                HashMap<String, Object> ev = new HashMap<String, Object>();
                ev.put("action", "startScan");
                fragmentDelegate.fragmentDelegateAction(this, ev);
            }
        }
        else if (v == recoveryBtn) {
            HashMap<String, Object> ev = new HashMap<String, Object>();
            // The action depends on the button's current id: xf_accept_btn sends "restartSTM32",
            // and any other id sends "recoveryMode".
            if (recoveryBtn.getId() == R.id.xf_accept_btn) {
                ev.put("action", "restartSTM32");
            } else {
                ev.put("action", "recoveryMode");
            }
            fragmentDelegate.fragmentDelegateAction(this, ev);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read before the adapter is removed. Clearing the adapter empties the list,
        // so a second tap cannot pick another device; a null item leaves the list hidden and sends
        // nothing.
        RxBleScanResult result = (RxBleScanResult)listView.getAdapter().getItem(position);
        listView.setAdapter(null);
        if (result != null) {
            listRoot.setVisibility(View.GONE);
            contentRoot.setVisibility(View.VISIBLE);
            setStatusMessage(R.string.connect_connecting);

            HashMap<String, Object> ev = new HashMap<String, Object>();
            ev.put("action", "chooseDevice");
            ev.put("value", result);
            fragmentDelegate.fragmentDelegateAction(this, ev);
        }
    }


    /**
     * Static, so it holds no reference to the fragment. Each row reuses or creates a white
     * 64-unit-high TextView that shows the device name.
     */
    private static class ResultAdapter extends BaseAdapter {
        public ArrayList<RxBleScanResult> scanResults = null;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = null;
            if (convertView == null) {
                textView = new TextView(parent.getContext());
                textView.setTextColor(0xffffffff);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(D.pxInt(15), 0, D.pxInt(15), 0);
            }
            else {
                textView = (TextView)convertView;
            }

            // Rows are only requested when getCount is above zero, which requires scanResults to
            // be non-null.
            RxBleScanResult scanResult = scanResults.get(position);
            textView.setLayoutParams(new AbsListView.LayoutParams(D.MATCH_PARENT, D.pxInt(64)));

            textView.setText(scanResult.getBleDevice().getName());

            return textView;
        }

        @Override
        public Object getItem(int position) {
            if (scanResults != null) {
                if (position < scanResults.size())
                    return scanResults.get(position);
                return null;
            }
            return  null;
        }

        @Override
        public int getCount() {
            if (scanResults != null) return scanResults.size();
            return 0;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position.
            return position;
        }
    }


    @Override
    public String getFragmentTag() {
        return "XFVarexConnectFragment";
    }
}
