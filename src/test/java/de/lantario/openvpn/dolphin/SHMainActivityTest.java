/*
 * Robolectric tests of the main screen: a ViewPager with a Random page followed by one page per
 * server from the API on Host.server, plus the connect flow, countdown, ads, coins and the screens
 * it opens. Tests drive the activity through Host (launch, step, until, texts). They check the
 * visible text, the static SHTool fields (ConnectStatus is 2 once connected and 0 after it ends,
 * plus NowIndex, TimeLeft and vpnProfile) and the requests the server recorded in posts. The
 * helpers build on each other: loaded() waits for the list, clickPage() selects and clicks a page,
 * and connect() then waits for the connected state.
 */
package de.lantario.openvpn.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.lantario.openvpn.Host;
import de.lantario.openvpn.R;
import de.lantario.openvpn.core.ConnectionStatus;
import de.lantario.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SHMainActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Polls the text gathered from the main screen for up to 30 s.
     */
    private void waitFor(String text) throws Exception {
        host.until(() -> host.texts().contains(text), 30000);
    }

    /**
     * "1/4" is the index label of the first of four pages, shown once the server list is in.
     */
    private void loaded() throws Exception {
        host.launch();
        waitFor("1/4");
    }

    private ViewPager pager() {
        return (ViewPager) host.main.findViewById(R.id.sh_main_viewpager);
    }

    /**
     * ViewPager's child order need not follow adapter position, so the attached pages are sorted
     * by left edge. position then counts from the leftmost attached page, so it matches the
     * adapter position only while page 0 onward is attached.
     */
    private View page(int position) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager().getChildCount(); i++) {
            pages.add(pager().getChildAt(i));
        }
        pages.sort(Comparator.comparingInt(View::getLeft));
        return pages.get(position);
    }

    /**
     * Jumps to the page without smooth scrolling and runs one host step, so the selection is
     * handled before the button is clicked.
     */
    private void clickPage(int position) throws Exception {
        pager().setCurrentItem(position, false);
        host.step();
        page(position).findViewById(R.id.sh_main_item_button).performClick();
    }

    private void connect(int position) throws Exception {
        loaded();
        clickPage(position);
        // ConnectStatus 2 alone is not enough; the screen must also show "Disconnect".
        host.until(() -> SHTool.ConnectStatus == 2 && host.texts().contains("Disconnect"), 30000);
    }

    /**
     * The server may append while a test reads, so the list is read under its lock and a filtered
     * copy is returned. Entries begin with the request path, and the space in "/v5/ping " keeps
     * out other paths that share those letters.
     */
    private List<String> posts(String prefix) {
        synchronized (Host.server.posts) {
            return Host.server.posts.stream().filter(p -> p.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    /**
     * Looks only at the latest dialog. It gives null unless that dialog is showing and holds a
     * view with the given id.
     */
    private Dialog dialogWith(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
    }

    /**
     * The clicked control opens an activity; after one step, the last activity Host recorded is
     * returned.
     */
    private Activity open(int layout) throws Exception {
        host.main.findViewById(layout).performClick();
        host.step();
        return host.activities.get(host.activities.size() - 1);
    }

    private String texts(Activity activity) {
        StringBuilder builder = new StringBuilder();
        Host.collect(activity.getWindow().getDecorView(), builder);
        return builder.toString();
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleShowsNoticeWhoseButtonClosesTheApp() throws Exception {
        // Under the zh qualifier the region notice shows, and its button must finish the main
        // activity.
        host.launch();
        assertTrue(host.texts().contains("not available in your region"));
        dialogWith(R.id.sh_notice_button).findViewById(R.id.sh_notice_button).performClick();
        assertTrue(host.main.isFinishing());
    }

    @Test
    public void serverListShowsRandomFirstThenTheServers() throws Exception {
        host.launch();
        // The loading dialog is up right after launch and must be gone once "1/4" appears.
        assertTrue(dialogWith(R.id.sh_common_loading_image) != null);
        waitFor("1/4");
        assertEquals(null, dialogWith(R.id.sh_common_loading_image));
        String[] countries = {"Random", "Germany", "Netherlands", "Japan"};
        for (int i = 0; i < 4; i++) {
            assertEquals(countries[i], ((TextView) page(i).findViewById(R.id.sh_main_item_country)).getText().toString());
        }
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void serverListFailsWhenTheApiServerIsDown() throws Exception {
        // Stopping the server before launch makes the list request fail. The screen must then
        // toast "Load failed" and take down the loading dialog.
        Host.server.stop();
        Host.server = null;
        host.launch();
        host.until(() -> "Load failed".equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertEquals(null, dialogWith(R.id.sh_common_loading_image));
    }

    @Test
    public void swipingThePagerUpdatesTheIndex() throws Exception {
        loaded();
        // Adapter position 2 shows the one-based label "3/4".
        pager().setCurrentItem(2);
        waitFor("3/4");
    }

    @Test
    public void everyServerIsPingedAndReportedWithItsId() throws Exception {
        loaded();
        // Exactly one ping report per server, three in all, must arrive before the ids are
        // checked.
        host.until(() -> posts("/v5/ping ").size() == 3, 30000);
        for (int id = 1; id <= 3; id++) {
            final String tail = "&service_id=" + id;
            String post = posts("/v5/ping ").stream().filter(p -> p.endsWith(tail)).findFirst().get();
            // Takes the digits after ping_time=, e.g. "...ping_time=12&service_id=2" gives 12.
            // Under 1000 means a reply came, since a lost ping is reported as 10000 (see
            // SHToolTest).
            int time = Integer.parseInt(post.replaceAll(".*ping_time=(\\d+).*", "$1"));
            assertTrue(post, time < 1000);
        }
    }

    @Test
    public void connectShowsProgressThenTheConnectedScreen() throws Exception {
        loaded();
        clickPage(1);
        // Clicking page 1 starts a connect that shows "LOADING…". A click on page 2 during that
        // connect only toasts "Connecting, please wait", so NowIndex stays 1.
        waitFor("LOADING…");
        page(2).findViewById(R.id.sh_main_item_button).performClick();
        assertEquals("Connecting, please wait", ShadowToast.getTextOfLatestToast());
        host.until(() -> SHTool.ConnectStatus == 2 && host.texts().contains("00h44m"), 30000);
        assertEquals(1, SHTool.NowIndex);
        assertTrue(host.binder.getTimeLeft() > 0);
        // A connect_success record for service 1 must follow, and the first connect-record post
        // must be connect_start.
        host.until(() -> posts("/v5/connect-record").stream()
                .anyMatch(p -> p.contains("type=connect_success") && p.endsWith("service_id=1")), 10000);
        assertTrue(posts("/v5/connect-record").get(0).contains("type=connect_start"));
    }

    @Test
    public void connectFailsForAUserTheApiServerDoesNotKnow() throws Exception {
        // A user_id the server does not know, stored in the "SH" preferences before launch, must
        // end the connect with "Connect failed" and ConnectStatus 0.
        host.app.getSharedPreferences("SH", 0).edit().putString("user_id", "nobody").commit();
        loaded();
        clickPage(1);
        host.until(() -> "Connect failed".equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertEquals(0, SHTool.ConnectStatus);
        assertFalse(host.texts().contains("Disconnect"));
    }

    @Test
    public void twoQueuedFailureStatesEndTheConnectionOnce() throws Exception {
        connect(2);
        // Both failure states are queued before a single host step, so the screen handles them
        // together. It must then be idle and still on "3/4".
        VpnStatus.updateStateString("NONETWORK", "", 0, ConnectionStatus.LEVEL_NONETWORK);
        VpnStatus.updateStateString("EXITING", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        host.step();
        assertEquals(0, SHTool.ConnectStatus);
        assertTrue(host.texts().contains("3/4"));
    }

    @Test
    public void destroyedScreenLetsGoOfTheServiceTheStatesAndTheCountdown() throws Exception {
        connect(1);
        // Destroying the activity must unbind it from the service.
        host.controller.destroy();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        long left = SHTool.TimeLeft;
        // An EXITING state and 15 steps after destroy must leave ConnectStatus at 2 and TimeLeft
        // unchanged, so neither the state listener nor the countdown acts any more.
        VpnStatus.updateStateString("EXITING", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        for (int i = 0; i < 15; i++) {
            host.step();
        }
        assertEquals(2, SHTool.ConnectStatus);
        assertEquals(left, SHTool.TimeLeft);
    }

    @Test
    public void randomConnectsToTheBestPingedServer() throws Exception {
        loaded();
        // Waits for all three pings so the Random choice has every figure to compare.
        host.until(() -> posts("/v5/ping ").size() == 3, 30000);
        clickPage(0);
        host.until(() -> SHTool.ConnectStatus == 2, 30000);
        // min is the lowest reported ping_time, e.g. 3 for pings of 7, 3 and 12.
        int min = Integer.MAX_VALUE;
        for (String post : posts("/v5/ping ")) {
            min = Math.min(min, Integer.parseInt(post.replaceAll(".*ping_time=(\\d+).*", "$1")));
        }
        final String success = "type=connect_success";
        host.until(() -> posts("/v5/connect-record").stream()
                .anyMatch(p -> p.contains(success) && !p.endsWith("service_id=0")), 10000);
        // Records for service 0 are skipped, and the chosen server's id is the text after the last
        // '='.
        String record = posts("/v5/connect-record").stream()
                .filter(p -> p.contains(success) && !p.endsWith("service_id=0")).findFirst().get();
        String id = record.substring(record.lastIndexOf('=') + 1);
        final String best = "ping_time=" + min + "&service_id=" + id;
        // The chosen id must have been pinged with exactly the minimum time; in a tie, any server
        // holding the minimum passes.
        assertTrue(posts("/v5/ping ").stream().anyMatch(p -> p.endsWith(best)));
    }

    @Test
    public void switchingServersConnectsToTheNewOne() throws Exception {
        connect(1);
        clickPage(3);
        // Clicking page 3 while connected on page 1 must reconnect, ending with NowIndex 3 and a
        // profile for 127.0.0.4.
        host.until(() -> SHTool.ConnectStatus == 2 && SHTool.NowIndex == 3, 30000);
        assertEquals("127.0.0.4", SHTool.vpnProfile.mServerName);
        // Thirty more steps check that the old connection's end does not drop the new one back to
        // 0.
        for (int i = 0; i < 30; i++) {
            host.step();
        }
        assertEquals(2, SHTool.ConnectStatus);
    }

    @Test
    public void disconnectDialogCancelKeepsTheConnectionAndConfirmEndsIt() throws Exception {
        connect(1);
        // The connected page's button opens the disconnect dialog. Cancel keeps status 2, while
        // confirm drops it to 0 at once and clears the service countdown.
        page(1).findViewById(R.id.sh_main_item_button).performClick();
        dialogWith(R.id.sh_disconnect_pop_cancel).findViewById(R.id.sh_disconnect_pop_cancel).performClick();
        assertEquals(2, SHTool.ConnectStatus);
        page(1).findViewById(R.id.sh_main_item_button).performClick();
        dialogWith(R.id.sh_disconnect_pop_confirm).findViewById(R.id.sh_disconnect_pop_confirm).performClick();
        assertEquals(0, SHTool.ConnectStatus);
        assertEquals(0, host.binder.getTimeLeft());
        // Exactly one /v5/disconnect post and a connect_stop record must follow.
        host.until(() -> posts("/v5/disconnect").size() == 1
                && posts("/v5/connect-record").stream().anyMatch(p -> p.contains("type=connect_stop")), 10000);
    }

    @Test
    public void countdownReachingZeroEndsTheConnection() throws Exception {
        connect(1);
        // Writing SHTool.TimeLeft directly shortens the countdown. At 0 the connection ends, the
        // service timer clears and one disconnect is posted.
        SHTool.TimeLeft = 2;
        host.until(() -> SHTool.ConnectStatus == 0, 10000);
        assertEquals(0, host.binder.getTimeLeft());
        host.until(() -> posts("/v5/disconnect").size() == 1, 10000);
    }

    /**
     * Connects on page 1, waits for the button label, clicks it and waits for the add-hour dialog.
     * Returns how much SHTool.TimeLeft grew over that wait, less the seconds that ticked off
     * meanwhile.
     */
    private long addHours(int layout, String ready) throws Exception {
        connect(1);
        waitFor(ready);
        long before = SHTool.TimeLeft;
        host.main.findViewById(layout).performClick();
        host.until(() -> dialogWith(R.id.sh_add_hour_ok) != null, 20000);
        return SHTool.TimeLeft - before;
    }

    @Test
    public void interstitialAddsOneHour() throws Exception {
        // One hour is 3600 seconds. With up to 10 seconds ticking off during the wait, the gain
        // still stays above 3590.
        assertTrue(addHours(R.id.sh_main_layout_add_hour1, "Click to add 1 hour") > 3590);
        assertTrue(host.texts().contains("Please wait...("));
        assertTrue(host.binder.getTimeLeft() > 3600);
    }

    @Test
    public void rewardedAdAddsTwoHours() throws Exception {
        // Two hours is 7200 seconds, checked with the same ten-second margin.
        assertTrue(addHours(R.id.sh_main_layout_add_hour2, "Click to add 2 hour") > 7190);
        assertTrue(host.binder.getTimeLeft() > 7200);
    }

    @Test
    public void hourDialogOkAddsCoinsShownOnTheScreenAndInTheWallet() throws Exception {
        addHours(R.id.sh_main_layout_add_hour2, "Click to add 2 hour");
        // OK on the hour dialog must credit 500 coins, shown on the main screen and in
        // SHWalletActivity.
        dialogWith(R.id.sh_add_hour_ok).findViewById(R.id.sh_add_hour_ok).performClick();
        waitFor("Coins: 500");
        Activity wallet = open(R.id.sh_main_layout_wallet);
        assertTrue(wallet instanceof SHWalletActivity);
        assertTrue(texts(wallet).contains("Coins: 500"));
    }

    @Test
    public void menuShowsTheAppVersion() throws Exception {
        loaded();
        Activity menu = open(R.id.sh_main_layout_menu);
        assertTrue(menu instanceof SHMenuActivity);
        assertTrue(texts(menu).contains("Version 1.0"));
    }

    @Test
    public void speedShowsTheDaemonsByteCounts() throws Exception {
        final long[] diff = new long[2];
        // Registered before connecting so it sees the daemon's figures, and removed in finally
        // because VpnStatus holds listeners statically.
        VpnStatus.ByteCountListener listener = (in, out, diffIn, diffOut) -> {
            diff[0] = diffIn;
            diff[1] = diffOut;
        };
        VpnStatus.addByteCountListener(listener);
        try {
            connect(1);
            final TextView up = (TextView) host.main.findViewById(R.id.sh_main_text_flow_up);
            host.until(() -> diff[1] > 0 && !up.getText().toString().equals("0KB/S"), 20000);
            // Each label is the last diff halved, then divided by 1024 in integer division; e.g. a
            // diffOut of 6144 gives "3KB/S".
            assertEquals(diff[1] / 2 / 1024 + "KB/S", up.getText().toString());
            assertEquals(diff[0] / 2 / 1024 + "KB/S",
                    ((TextView) host.main.findViewById(R.id.sh_main_text_flow_down)).getText().toString());
        } finally {
            VpnStatus.removeByteCountListener(listener);
        }
    }

    @Test
    public void reopeningWhileTimeIsLeftRestoresTheConnectedScreen() throws Exception {
        connect(2);
        // Relaunching while time is left must bring back "Disconnect", the index "3/4" and a
        // countdown text beginning "00h4".
        host.controller.destroy();
        host.launch();
        host.until(() -> host.texts().contains("Disconnect") && host.texts().contains("3/4")
                && host.texts().contains("00h4"), 20000);
        assertEquals(2, SHTool.ConnectStatus);
    }

    @Test
    public void backKeySendsTheAppHome() throws Exception {
        loaded();
        // Back must start a HOME intent without finishing the activity.
        host.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.step();
        Intent home = host.started.get(host.started.size() - 1);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(host.main.isFinishing());
    }
}
