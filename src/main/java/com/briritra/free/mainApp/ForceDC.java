/*
 * Disconnects the VPN as soon as this screen can reach the OpenVPN service, then closes itself.
 * Each resume binds to OpenVPNService. The connection callback keeps the binder as
 * IOpenVPNServiceInternal and at once runs the disconnect step, which calls VpnUtils.onDisconnect,
 * stops the VPN, sets a user pause and finishes. onPause unbinds, so the binding lasts only while
 * the screen is in front.
 */
package com.briritra.free.mainApp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import vpn.VpnUtils;

public final class ForceDC extends AppCompatActivity {

    private IOpenVPNServiceInternal vpnService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
            Log.d("vtest", "dc from vpn");
            disconnectVpnAndFinish();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            vpnService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Intent serviceIntent = new Intent(this, OpenVPNService.class);
        serviceIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        // Binds on every resume and unbinds on pause; BIND_AUTO_CREATE creates the service if it
        // is not already running.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(serviceConnection);
    }

    private void disconnectVpnAndFinish() {
        Log.d("vtest", "calling dc ---");
        VpnUtils.onDisconnect(this);
        // The binder is null once onServiceDisconnected has run. Stopping comes before setting the
        // user pause. A RemoteException from either call is only logged through VpnStatus, and
        // finish still runs.
        if (vpnService != null) {
            try {
                vpnService.stopVPN(false);
                vpnService.userPause(true);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        finish();
    }
}
