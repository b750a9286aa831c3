// Stand-in for the OpenVPN engine's log entry.
package de.blinkt.openvpn.core;

public class LogItem {
    public final String message;

    public LogItem(String message) {
        this.message = message;
    }
}
