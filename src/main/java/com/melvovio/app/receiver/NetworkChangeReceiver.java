package com.melvovio.app.receiver;

import android.content.Context;

import com.melvovio.app.utils.database.DB;

/**
 * State of the offline queue: user data stored on the device that has not reached the server yet
 * (rows marked synced = 0, and queued scavenger-hunt entries).
 */
public class NetworkChangeReceiver {

    /**
     * True when nothing is waiting to be sent, so logging out loses no data.
     */
    public static boolean isQueueClear(Context context) {
        return DB.getSize("leads", "synced", "0") == 0
                && DB.getSize("checkins", "synced", "0") == 0
                && DB.getSize("personal", "synced", "0") == 0
                && DB.getSize("scavengerhunt_queue") == 0;
    }
}
