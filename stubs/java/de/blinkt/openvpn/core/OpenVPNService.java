// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which no registry serves: it keeps the
// engine's status and tells the app of each change with the local broadcast "connectionState".
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService {
    private static String status;
    private static Context context;

    public static String getStatus() {
        return status;
    }

    public static void setDefaultStatus() {
        status = null;
    }

    public static void setStatus(Context from, String state) {
        if (from != null) {
            context = from.getApplicationContext();
        }
        status = state;
        if (context != null) {
            // The duration and byte counts are fixed here; the engine's service sends the live
            // session time and traffic.
            Intent intent = new Intent("connectionState")
                    .putExtra("state", state)
                    .putExtra("duration", "00:00:00")
                    .putExtra("byteIn", "0 B")
                    .putExtra("byteOut", "0 B");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
