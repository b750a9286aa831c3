// Stand-in for the OpenVPN engine's service interface (local binder only).
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal extends IInterface {
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    void userPause(boolean shouldBePaused) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            // A binder from another process gives null here; an AIDL Stub wraps it in a proxy.
            return obj instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) obj : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
