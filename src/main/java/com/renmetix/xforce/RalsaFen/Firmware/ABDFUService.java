package com.renmetix.xforce.RalsaFen.Firmware;

import android.app.Activity;

import androidx.core.app.NotificationCompat;

import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * DFU service from the Nordic library.
 */
public class ABDFUService extends DfuBaseService {
    /**
     * DFU service UUID (FE59).
     */
    public static final UUID DEFAULT_DFU_SERVICE_UUID = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");


    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Tapping the DFU notification opens the firmware update screen.
        return ABFirmwareUpdateActivity.class;
    }

    @Override
    protected boolean isDebug() {
        // false keeps the library's debug logging off.
        return false;
    }

    @Override
    protected void updateForegroundNotification(final NotificationCompat.Builder builder) {
        // Leaves the foreground notification unchanged
    }
}
