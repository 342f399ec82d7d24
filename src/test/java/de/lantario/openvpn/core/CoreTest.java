/*
 * Robolectric tests for the core VPN layer: config parsing, byte-count diffs, profile persistence,
 * the service countdown, how a daemon's end is reported, and a refused VPN permission. Each test
 * gets a fresh Host and drives its app, service controller, binder, test server and polling
 * helpers (until, step). A state listener registered in setUp copies every reported
 * ConnectionStatus into levels, and the connection tests poll that list. connected() chains
 * saved() with a service start and waits for LEVEL_CONNECTED. running() looks for the daemon as an
 * operating-system process whose command line holds the profile UUID.
 */
package de.lantario.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import de.lantario.openvpn.Host;
import de.lantario.openvpn.LaunchVPN;

import java.io.StringReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Mixes a '#' comment, a remote disabled with ';', the live remote, a protocol and an inline
     * <ca> block. The first test expects the comment lines to be dropped and remote and proto to
     * be moved ahead of client.
     */
    private static final String CONFIG = "client\n# a comment\n;remote 127.0.0.9 1\nremote 127.0.0.2 11194\nproto tcp\n<ca>\nline\n</ca>\n";

    private Host host;
    /**
     * The listener writes to this list while the until predicates read it, possibly on other
     * threads, so a copy-on-write list lets contains() iterate while entries are added.
     */
    private final List<ConnectionStatus> levels = new CopyOnWriteArrayList<>();
    private final VpnStatus.StateListener listener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            levels.add(level);
        }

        @Override
        public void setConnectedVPN(String uuid) { }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // VpnStatus holds listeners statically, so this one must be removed in tearDown or it
        // stays registered into later tests.
        VpnStatus.addStateListener(listener);
    }

    @After
    public void tearDown() {
        VpnStatus.removeStateListener(listener);
        host.close();
    }

    /**
     * A malformed config makes this throw ConfigParser.ConfigParseError, as the first test checks.
     */
    private static VpnProfile parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    /**
     * Adds the profile to the shared manager and writes both the profile and the profile list. A
     * freshly built ProfileManager can find the profile by UUID only through what is written here.
     */
    private VpnProfile saved() throws Exception {
        VpnProfile profile = parse(CONFIG);
        ProfileManager.getInstance(host.app).addProfile(profile);
        ProfileManager.getInstance(host.app).saveProfile(host.app, profile);
        ProfileManager.getInstance(host.app).saveProfileList(host.app);
        return profile;
    }

    /**
     * levels is cleared first so only states from this start count. The service gets the UUID as
     * EXTRA_UUID with flags 0 and start id 1, and the call then blocks up to 30 s for
     * LEVEL_CONNECTED.
     */
    private String connected() throws Exception {
        String uuid = saved().getUUID().toString();
        levels.clear();
        host.service.withIntent(new Intent().putExtra(OpenVPNService.EXTRA_UUID, uuid)).startCommand(0, 1);
        host.until(() -> levels.contains(ConnectionStatus.LEVEL_CONNECTED), 30000);
        return uuid;
    }

    /**
     * Scans every process visible to the JVM; a process without a known command line counts as no
     * match.
     */
    private static boolean running(String uuid) {
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(uuid));
    }

    @Test
    public void configParserKeepsDirectivesAndBlocksAndRejectsBadConfigs() throws Exception {
        VpnProfile profile = parse(CONFIG);
        assertEquals("127.0.0.2", profile.mServerName);
        assertEquals("11194", profile.mServerPort);
        assertEquals("tcp", profile.mProto);
        assertEquals("remote 127.0.0.2 11194\nproto tcp\nclient\n<ca>\nline\n</ca>\n", profile.getConfigFile());
        // An unclosed <ca> block is rejected.
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("remote host 1194\n<ca>\nline\n"));
        // A config whose only remote is commented out with ';' is rejected too.
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("client\n;remote host 1194\n"));
    }

    @Test
    public void byteCountReportsDiffsAgainstThePreviousFigures() {
        final long[] last = new long[4];
        VpnStatus.ByteCountListener counter = (in, out, diffIn, diffOut) -> {
            last[0] = in;
            last[1] = out;
            last[2] = diffIn;
            last[3] = diffOut;
        };
        VpnStatus.addByteCountListener(counter);
        // The cumulative totals go from 1000/2000 to 1500/2600, so the second call must report
        // diffs of 500 and 600.
        VpnStatus.updateByteCount(1000, 2000);
        VpnStatus.updateByteCount(1500, 2600);
        // Runs whatever was posted to the main looper before the checks read last.
        shadowOf(Looper.getMainLooper()).idle();
        VpnStatus.removeByteCountListener(counter);
        assertEquals(1500, last[0]);
        assertEquals(2600, last[1]);
        assertEquals(500, last[2]);
        assertEquals(600, last[3]);
    }

    @Test
    public void savedProfileIsLoadedByAFreshProfileManager() throws Exception {
        VpnProfile profile = saved();
        // Dropping the singleton forces get() to build a new manager, which can only know the
        // profile from storage.
        ProfileManager.instance = null;
        VpnProfile loaded = ProfileManager.get(host.app, profile.getUUID().toString());
        assertEquals(profile.getConfigFile(), loaded.getConfigFile());
    }

    @Test
    public void serviceCountdownIsSetStoppedAndEndsTheDaemonAtZero() throws Exception {
        // The count starts at 3 and one idle second ticks it to 2. updateTimeLeft(-1) then reads
        // back 0, not 1, so a negative value ends the countdown rather than adding to it.
        host.binder.startTimer(3, "user");
        assertEquals(3, host.binder.getTimeLeft());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, host.binder.getTimeLeft());
        host.binder.updateTimeLeft(-1);
        assertEquals(0, host.binder.getTimeLeft());
        // Setting 5 and then -2 must also end at 0, and six idle seconds must not bring the count
        // back.
        host.binder.updateTimeLeft(5);
        host.binder.updateTimeLeft(-2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, host.binder.getTimeLeft());

        final String uuid = connected();
        // With a live daemon, a 2-second countdown must end its process within 20 s.
        host.binder.updateTimeLeft(2);
        host.until(() -> !running(uuid), 20000);
    }

    @Test
    public void askedForStopIsNotReportedButADaemonEndingByItselfIs() throws Exception {
        final String uuid = connected();
        // stopVPN(false) must return true. Ten more host steps after the process is gone must
        // still report no LEVEL_NOTCONNECTED.
        assertTrue(host.binder.stopVPN(false));
        host.until(() -> !running(uuid), 20000);
        for (int i = 0; i < 10; i++) {
            host.step();
        }
        assertFalse(levels.contains(ConnectionStatus.LEVEL_NOTCONNECTED));

        // connected() clears levels, so the later check only sees states from this second
        // connection.
        connected();
        host.binder.startTimer(600, "user");
        // Stopping the test server leaves the daemon to end on its own. That must be reported as
        // LEVEL_NOTCONNECTED and must clear the 600-second countdown.
        Host.server.stop();
        Host.server = null;
        host.until(() -> levels.contains(ConnectionStatus.LEVEL_NOTCONNECTED), 20000);
        host.until(() -> host.binder.getTimeLeft() == 0, 5000);
    }

    @Test
    public void refusedVpnPermissionEndsTheConnectWithoutStartingTheService() throws Exception {
        String uuid = saved().getUUID().toString();
        Intent request = new Intent("permission");
        // Giving prepare() an intent to return makes the permission request necessary.
        // receiveResult then answers that request with RESULT_CANCELED.
        ShadowVpnService.setPrepareResult(request);
        Activity launch = Robolectric.buildActivity(LaunchVPN.class,
                new Intent().putExtra(OpenVPNService.EXTRA_UUID, uuid)).setup().get();
        shadowOf(launch).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(launch.isFinishing());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, levels.get(levels.size() - 1));
        // No service start may be queued for the app after the refusal.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
