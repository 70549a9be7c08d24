package com.renmetix.xforce.Bluetooth;

import com.renmetix.xforce.Notifications.XFRegionTrigNotification;

import org.greenrobot.eventbus.EventBus;

/* Monitors our GEO Status Update to propagate events to user where applicable*/
public class XFGeoStatusMonitor
{
    // 5 until a status has been processed
    private int currentStatus = XFLiterals.ModeStatus_UNDEF_MS;

    public void resetStatusMonitor()
    {
        currentStatus = XFLiterals.ModeStatus_UNDEF_MS;
    }

    /* Status has type int. Incoming Status*/
    public void processStatusMonitor(int status)
    {
        // Only changes post; repeated statuses are silent. Values outside 0 to 4 are stored but
        // post nothing.
        if(status != currentStatus)
        {
            // Handle my state transitions
            if(status == 0
               || status == 1
               || status == 2
               || status == 3){
                EventBus.getDefault().post(new XFRegionTrigNotification(status));
            }
            else if(status == 4){
                EventBus.getDefault().post(new XFRegionTrigNotification(status, true));

            }
        }

        currentStatus = status;
    }
}
