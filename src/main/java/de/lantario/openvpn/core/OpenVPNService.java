/*
 * Runs one openvpn process per connection and drives it over a local management socket, with an
 * optional countdown that disconnects at zero. onStartCommand picks a profile, stops any running
 * Daemon and starts a new one; the Daemon thread writes the config, launches the binary, releases
 * its hold and forwards state and byte counts to VpnStatus. The countdown runs on the main handler
 * and mirrors its end time into shared preferences, so a system restart with a null intent resumes
 * only the time left. Bound clients stop the VPN, set timers and store the server list through the
 * binder.
 */
package de.lantario.openvpn.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.lantario.openvpn.dolphin.SHTool;

import static de.lantario.openvpn.core.ConnectionStatus.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class OpenVPNService extends VpnService {
    public static final String EXTRA_UUID = "de.lantario.openvpn.shortcutProfileUUID";
    /**
     * When set, replaces the bundled libopenvpn.so path used to launch the process.
     */
    public static String openVpnPath;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the Daemon thread reads it in its exit callback while the main thread
     * replaces it.
     */
    private volatile Daemon daemon;
    private String serverList, userId;
    private int timeLeft;

    /**
     * Runs once per second; e.g. startCountdown(3) fires with 2, then 1 left, and on the third
     * tick clears the countdown and stops the VPN.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (--timeLeft > 0) {
                handler.postDelayed(this, 1000);
            } else {
                stopCountdown();
                stopVPN();
            }
        }
    };

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        // replaceConnection is not used here; the result tells whether a daemon was running.
        public boolean stopVPN(boolean replaceConnection) { return OpenVPNService.this.stopVPN(); }

        public int getTimeLeft() { return timeLeft; }

        public String getServerList() { return serverList; }

        public void saveServerList(String list) { serverList = list; }

        public void startTimer(int time, String id) {
            userId = id;
            updateTimeLeft(time);
        }

        public void updateTimeLeft(int time) {
            if (time > 0) startCountdown(time);
            else stopCountdown();
        }

        public void uploadRecord(String type) {
            // The timer's user id fills SHTool's only when SHTool has none yet, so the upload
            // carries an id.
            if (SHTool.UserId.length() == 0 && userId != null) SHTool.UserId = userId;
            SHTool.uploadConnectRecord(type, 0, 0, "", 0, 0, 0);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent with this action gets the internal binder; any other goes to VpnService's
        // own binding.
        return "de.lantario.openvpn.START_SERVICE".equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent != null ? ProfileManager.get(this, intent.getStringExtra(EXTRA_UUID)) : ProfileManager.getLastConnectedProfile(this);
        if (intent == null) {
            // restarted by the system: resume only while time is left
            long left = (prefs().getLong("vpn_end", 0) - System.currentTimeMillis()) / 1000;
            // Example: vpn_end 90 000 ms ahead of now gives left = 90 and a 90-second countdown.
            if (profile == null || left <= 0) {
                stopSelf();
                return START_STICKY;
            }
            startCountdown((int) left);
        }
        if (profile != null) {
            ProfileManager.setConnectedVpnProfile(this, profile);
            VpnStatus.setConnectedVPNProfile(profile.getUUID().toString());
            // Any earlier daemon is stopped first so only one process is driven at a time.
            stopVPN();
            daemon = new Daemon(profile);
            daemon.start();
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // not asked for: reported as LEVEL_NOTCONNECTED
        Daemon d = daemon;
        // Cleared first so the daemon's exit callback finds it no longer current.
        daemon = null;
        if (d != null) d.end();
        stopCountdown();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVPN();
        stopCountdown();
    }

    boolean stopVPN() {
        Daemon d = daemon;
        daemon = null;
        if (d != null) d.stopDaemon();
        return d != null;
    }

    private void startCountdown(int seconds) {
        timeLeft = seconds;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        // commit writes synchronously, so the end time is stored before this returns.
        prefs().edit().putLong("vpn_end", System.currentTimeMillis() + seconds * 1000L).commit();
    }

    private void stopCountdown() {
        timeLeft = 0;
        handler.removeCallbacks(tick);
        prefs().edit().remove("vpn_end").commit();
    }

    private SharedPreferences prefs() { return getSharedPreferences("SH", MODE_PRIVATE); }

    /**
     * One connection's worker; the sockets and process are volatile because stopDaemon and end run
     * on other threads.
     */
    class Daemon extends Thread {
        final VpnProfile profile;
        volatile boolean stopping;
        volatile ServerSocket server;
        volatile Socket socket;
        volatile Process process;

        Daemon(VpnProfile profile) { this.profile = profile; }

        public void run() {
            try {
                File config = new File(getCacheDir(), profile.getUUID() + ".conf");
                Files.write(config.toPath(), profile.getConfigFile().getBytes("UTF-8"));
                // Port 0 lets the system pick a free loopback port; after 30 seconds without a
                // connection accept throws and the daemon ends.
                server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                server.setSoTimeout(30000);
                String path = openVpnPath != null ? openVpnPath : getApplicationInfo().nativeLibraryDir + "/libopenvpn.so";
                // --management-hold keeps openvpn waiting until "hold release" is sent, after
                // "state on" has enabled the state reports.
                process = new ProcessBuilder(path, "--config", config.getPath(), "--management", "127.0.0.1", "" + server.getLocalPort(),
                        "--management-client", "--management-hold").redirectErrorStream(true).redirectOutput(new File(getCacheDir(), "openvpn.log")).start();
                socket = server.accept();
                server.close();
                // A stop requested while waiting ends the thread without releasing the hold;
                // finally still cleans up.
                if (stopping) return;
                socket.getOutputStream().write("state on\nbytecount 2\nhold release\n".getBytes());
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                for (String line; (line = in.readLine()) != null; ) {
                    // Takes the text after the first colon, split on commas with empty fields
                    // kept, e.g. ">STATE:123,CONNECTED,SUCCESS" gives [123, CONNECTED, SUCCESS].
                    String[] f = line.substring(line.indexOf(':') + 1).split(",", -1);
                    if (line.startsWith(">STATE:") && f.length > 2) {
                        report(f[1], f[2]);
                    } else if (line.startsWith(">BYTECOUNT:") && !stopping) {
                        VpnStatus.updateByteCount(Long.parseLong(f[0]), Long.parseLong(f[1]));
                    }
                }
            } catch (Exception e) {
                VpnStatus.logException(e);
            } finally {
                // Runs on every exit path; the main-thread post clears the field and countdown
                // only if no newer daemon has replaced this one.
                end();
                report("EXITING", "daemon ended");
                handler.post(new Runnable() {
                    public void run() {
                        if (daemon == Daemon.this) {
                            daemon = null;
                            stopCountdown();
                        }
                    }
                });
            }
        }

        private synchronized void report(String state, String msg) {
            if (stopping) return;
            // CONNECTED, EXITING and AUTH_FAILED map to their own levels; every other state counts
            // as connecting.
            ConnectionStatus level = state.equals("CONNECTED") ? LEVEL_CONNECTED : state.equals("EXITING") ? LEVEL_NOTCONNECTED
                    : state.equals("AUTH_FAILED") ? LEVEL_AUTH_FAILED : LEVEL_CONNECTING;
            stopping = level == LEVEL_NOTCONNECTED || level == LEVEL_AUTH_FAILED; // a failure ends the reports
            VpnStatus.updateStateString(state, msg, 0, level);
        }

        synchronized void stopDaemon() {
            stopping = true;
            // The signal and wait run on a new thread so the caller does not block for up to two
            // seconds.
            new Thread() {
                public void run() {
                    try {
                        socket.getOutputStream().write("signal SIGTERM\n".getBytes());
                        // A clean exit within two seconds ends here; a timeout or a failure
                        // sending the signal falls through to end(), which destroys the process.
                        if (process.waitFor(2, TimeUnit.SECONDS)) return;
                    } catch (Exception e) {
                    }
                    end();
                }
            }.start();
        }

        /**
         * Reached from the run loop's finally and from stopDaemon's helper, so it may run twice;
         * close failures are ignored.
         */
        void end() {
            if (process != null) process.destroy();
            try {
                server.close();
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
