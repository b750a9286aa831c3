// Stand-in for the OpenVPN engine's config parser: keeps the text and its first remote.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import vpnprofile.OvpnProfile;

public class ConfigParser {
    private String config = "";
    private String host;
    private int port = 1194;

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        for (String line; (line = br.readLine()) != null; ) {
            sb.append(line).append('\n');
            String[] w = line.trim().split("\\s+");
            // Only the first remote is parsed; OpenVPN for Android's parser turns every directive
            // into profile settings.
            if (host == null && w.length > 1 && w[0].equals("remote")) {
                host = w[1];
                if (w.length > 2) port = Integer.parseInt(w[2]);
            }
        }
        config = sb.toString();
    }

    public OvpnProfile convertProfile() {
        OvpnProfile profile = new OvpnProfile();
        profile.config = config;
        profile.remoteHost = host;
        profile.remotePort = port;
        return profile;
    }
}
