// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which no registry serves: it keeps no log.
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {
    public static void initLogCache(File cacheDir) {
    }
}
