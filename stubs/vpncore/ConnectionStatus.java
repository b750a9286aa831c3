// Stand-in for the OpenVPN engine's connection levels.
package vpncore;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_NOTCONNECTED
}
