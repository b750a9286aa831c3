// Stand-in for the OpenVPN engine's profile: the config text and its first remote.
package vpnprofile;

import java.util.UUID;

public class OvpnProfile {
    private UUID uuid = UUID.randomUUID();
    public String name;
    public boolean enabledFlag;
    public String config;
    public String remoteHost;
    public int remotePort;

    public UUID getUuid() {
        return uuid;
    }
}
