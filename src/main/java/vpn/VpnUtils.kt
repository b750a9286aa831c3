package vpn

import android.content.Context
import vpncore.VpnManager

object VpnUtils {
    /** Marks the OpenVPN profile as no longer connected. */
    @JvmStatic
    fun onDisconnect(context: Context) {
        VpnManager.setDisconnected(context)
    }
}
