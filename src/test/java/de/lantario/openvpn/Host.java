/*
 * Sets up each test: starts one shared ApiServer per JVM, points SHTool at it, resets SHTool's
 * statics and registers the service's binder so the app's bindService reaches the real
 * OpenVPNService instance. step advances the paused main looper and hands every activity or
 * service start the app requested to Robolectric, so LaunchVPN and the service run in sequence.
 * texts collects visible text from the main window and any open dialog for waiting and output.
 */
package de.lantario.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.lantario.openvpn.core.IOpenVPNServiceInternal;
import de.lantario.openvpn.core.OpenVPNService;
import de.lantario.openvpn.dolphin.SHMainActivity;
import de.lantario.openvpn.dolphin.SHTool;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import server.ApiServer;

/** Android's part for the app under Robolectric: the API stand-in, the service binding, started activities and services. */
public class Host {
    /**
     * Static so the server outlives a Host; its recorded posts are cleared for each new Host.
     */
    public static ApiServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<OpenVPNService> service;
    public final IOpenVPNServiceInternal binder;
    public final List<Intent> started = new ArrayList<>();
    public final List<Activity> activities = new ArrayList<>();
    public SHMainActivity main;
    public ActivityController<SHMainActivity> controller;

    public Host() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        server.posts.clear();
        // Frames then advance only with the looper time that step moves.
        ShadowChoreographer.setPaused(true);
        // A null prepare result means permission counts as granted, so LaunchVPN skips the dialog.
        ShadowVpnService.setPrepareResult(null);
        SHTool.ServerUrl = "http://127.0.0.1:" + server.port();
        // The service launches this file instead of the bundled binary.
        OpenVPNService.openVpnPath = new File("stubs/openvpn/openvpn").getAbsolutePath();
        SHTool.ConnectStatus = 0;
        SHTool.NowIndex = 0;
        SHTool.UserId = "";
        SHTool.OriginVpnString = "";
        Intent intent = new Intent(app, OpenVPNService.class).setAction("de.lantario.openvpn.START_SERVICE");
        // Only created here; start commands arrive later through step.
        service = Robolectric.buildService(OpenVPNService.class, intent).create();
        IBinder stub = service.get().onBind(intent);
        binder = IOpenVPNServiceInternal.Stub.asInterface(stub);
        // Any bindService for this intent gets the same binder obtained above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, OpenVPNService.class), stub);
    }

    public SHMainActivity launch() {
        controller = Robolectric.buildActivity(SHMainActivity.class).setup();
        main = controller.get();
        return main;
    }

    /** Runs the main looper and delivers started activities and services until the condition holds. */
    public void until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + texts());
            }
            step();
        }
    }

    public void step() throws Exception {
        // Moves the paused clock 100 ms, running posts that fall due, such as countdown ticks and
        // VpnStatus notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            ComponentName component = intent.getComponent();
            // Only this app's activities are built; others are recorded in started but not run.
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, intent).setup().get());
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every requested start goes to the one service instance as onStartCommand with that
            // intent.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Gives the daemon and upload threads time to run between steps.
        Thread.sleep(20);
    }

    public String texts() {
        StringBuilder builder = new StringBuilder();
        if (main != null) {
            collect(main.getWindow().getDecorView(), builder);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), builder);
        }
        return builder.toString();
    }

    public static void collect(View view, StringBuilder builder) {
        // A hidden view hides its whole subtree from the collected text.
        if (!view.isShown()) {
            return;
        }
        // Each non-empty text ends with a newline, e.g. a random page gives "Random\n" before its
        // button label.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    public void close() {
        // Skips destroying an activity that already finished.
        if (controller != null && !main.isDestroyed()) {
            controller.destroy();
        }
        service.destroy();
        // Clears Glide's global state so the next test starts fresh.
        Glide.tearDown();
    }
}
