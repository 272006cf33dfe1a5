// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which no registry serves: a stop takes a
// connected engine to DISCONNECTED.
package de.blinkt.openvpn.core;

public class OpenVPNThread {
    public static void stop() {
        if ("CONNECTED".equals(OpenVPNService.getStatus())) {
            OpenVPNService.setStatus(null, "DISCONNECTED");
        }
    }
}
