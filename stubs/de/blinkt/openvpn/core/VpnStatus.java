// Stand-in for the OpenVPN engine's status hub: state and log listeners.
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import vpncore.ConnectionStatus;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    // A new listener hears the last state at once.
    public static synchronized void addStateListener(StateListener listener) {
        if (stateListeners.addIfAbsent(listener)) listener.updateState(lastState, lastMessage, 0, lastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.addIfAbsent(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static void logException(Exception e) {
        LogItem item = new LogItem(String.valueOf(e));
        for (LogListener l : logListeners) l.newLog(item);
    }

    // Listeners are told on the main thread.
    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = msg;
        lastLevel = level;
        // Listeners run later on the main thread here, where OpenVPN for Android calls them on the
        // reporting thread; a listener added before this post runs hears the new state twice.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : stateListeners) l.updateState(state, msg, resId, level);
        });
    }

    public static void setConnectedVPN(String uuid) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : stateListeners) l.setConnectedVPN(uuid);
        });
    }
}
