/*
 * Static hub that forwards connection state and traffic counters to registered listeners on the
 * main thread and keeps the last state and message. Callers may report from any thread, since
 * every notification is posted to the main looper.
 */
package de.lantario.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * Copy-on-write lists let listeners be added or removed during a notification; addIfAbsent
     * prevents duplicate registration.
     */
    private static final CopyOnWriteArrayList<StateListener> states = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCounts = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS", lastMessage = "";
    private static long lastIn, lastOut;

    public static void addStateListener(StateListener l) { states.addIfAbsent(l); }

    public static void removeStateListener(StateListener l) { states.remove(l); }

    public static void addByteCountListener(ByteCountListener l) { byteCounts.addIfAbsent(l); }

    public static void removeByteCountListener(ByteCountListener l) { byteCounts.remove(l); }

    public static void updateStateString(final String state, final String msg, final int resId, final ConnectionStatus level) {
        post(new Runnable() {
            public void run() {
                // Set inside the posted runnable, so getLastCleanLogMessage sees a state only once
                // it has been delivered.
                lastState = state;
                lastMessage = msg;
                for (StateListener l : states) l.updateState(state, msg, resId, level, null);
            }
        });
    }

    /**
     * synchronized because the last counters are read and replaced here; diffs are fixed before
     * posting.
     */
    public static synchronized void updateByteCount(final long in, final long out) {
        // a new daemon counts from 0
        final long diffIn = in < lastIn ? in : in - lastIn, diffOut = out < lastOut ? out : out - lastOut;
        lastIn = in;
        lastOut = out;
        post(new Runnable() {
            public void run() {
                for (ByteCountListener l : byteCounts) l.updateByteCount(in, out, diffIn, diffOut);
            }
        });
    }

    public static void setConnectedVPNProfile(final String uuid) {
        post(new Runnable() {
            public void run() {
                for (StateListener l : states) l.setConnectedVPN(uuid);
            }
        });
    }

    public static void logException(Exception e) { Log.w("VpnStatus", e); }

    public static String getLastCleanLogMessage(Context context) {
        // Gives "NOPROCESS: " until a state has been delivered.
        return lastState + ": " + lastMessage;
    }

    /**
     * Each call makes a Handler on the same main looper, so posts run in call order.
     */
    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
