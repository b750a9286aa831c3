// Stand-in for the OpenVPN engine's service: "connects" by reaching the profile's remote over TCP.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetSocketAddress;
import java.net.Socket;

import vpncore.ConnectionStatus;
import vpncore.VpnManager;
import vpnprofile.OvpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_UUID = "de.blinkt.openvpn.shortcutProfileUUID";
    // Set when a stop was asked for; a connect that finishes later is then not reported.
    public static boolean U;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            U = true;
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }

        @Override
        public void userPause(boolean shouldBePaused) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent.getStringExtra(EXTRA_UUID);
        OvpnProfile profile = VpnManager.getInstance(this).get(uuid);
        U = false;
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING);
        new Thread(() -> {
            // No tunnel is made: a TCP connect to the remote within 5 s counts as connected, where
            // OpenVPN for Android runs OpenVPN over a VpnService.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), 5000);
                if (U) return;
                VpnManager.setConnected(this, uuid);
                VpnStatus.setConnectedVPN(uuid);
                VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
            } catch (Exception e) {
                VpnStatus.updateStateString("NOPROCESS", String.valueOf(e), 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
