// Stand-in for the OpenVPN engine's launch screen: starts the service for the given profile.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

public class LaunchVPN extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_UUID, getIntent().getStringExtra(OpenVPNService.EXTRA_UUID));
        startService(intent);
        finish();
    }
}
