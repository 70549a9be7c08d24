/*
 * Stand-in for PinLockView of the PinLockView library (com.andrognito.pinlockview), which no
 * registry this project reaches serves. Written from its callers (XFSecurityPinFragment and the
 * fragment_security layout): a keypad of plain buttons, digits 0-9 and a delete key, for a pin of
 * four digits.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PinLockView extends LinearLayout implements View.OnClickListener {

    private static final int PIN_LENGTH = 4;
    private static final String DELETE = "DEL";

    private String pin = "";
    private PinLockListener listener;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // Rows of a phone keypad; the empty key keeps 0 under 8.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", DELETE}};
        for (String[] keys : rows) {
            LinearLayout row = new LinearLayout(context);
            for (String key : keys) {
                View keyView;
                if (key.isEmpty()) {
                    keyView = new View(context);
                } else {
                    Button button = new Button(context);
                    button.setText(key);
                    button.setOnClickListener(this);
                    keyView = button;
                }
                row.addView(keyView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the digits typed so far without telling the listener.
     */
    public void resetPinLockView() {
        pin = "";
    }

    @Override
    public void onClick(View view) {
        String key = ((Button) view).getText().toString();
        if (key.equals(DELETE)) {
            if (pin.isEmpty()) return;
            pin = pin.substring(0, pin.length() - 1);
            if (listener == null) return;
            if (pin.isEmpty()) {
                listener.onEmpty();
            } else {
                listener.onPinChange(pin.length(), pin);
            }
        } else if (pin.length() < PIN_LENGTH) {
            pin += key;
            if (listener == null) return;
            listener.onPinChange(pin.length(), pin);
            if (pin.length() == PIN_LENGTH) {
                listener.onComplete(pin);
            }
        }
    }
}
