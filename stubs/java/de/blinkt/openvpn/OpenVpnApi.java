// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which no registry serves: no tunnel is
// opened. A start takes the engine to CONNECTED and tells the app, as OpenVPNService says.
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {
    public static void startVpn(Context context, String config, String name, String userName,
                                String password) throws RemoteException {
        // All four arguments are ignored here, whereas the engine's startVpn parses config and
        // uses them to open a tunnel.
        OpenVPNService.setStatus(context, "CONNECTED");
    }
}
