/*
 * Runs the main screen of the VPN client. On start it binds to OpenVPNService, then either
 * restores a running session from the service or downloads a server list and pings every server.
 * It shows the servers in a ViewPager, starts a connection through LaunchVPN, counts down the
 * remaining free seconds, and adds time when ads are watched. Background threads post numbered
 * messages to one main-thread handler, which is the only place their results reach the UI. The
 * handler also updates the shared SHTool state: ConnectStatus 0/1/2, NowIndex, TimeLeft and
 * NowProgress. A connect runs in this order: startConnect, optional user creation,
 * judgeAndConnect, randomServer or judgeOriginVpnAndConnect, downloadSuccess, then updateState
 * reporting connected.
 */
package de.lantario.openvpn.dolphin;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.kochava.base.Tracker;
import com.umeng.analytics.MobclickAgent;

import de.lantario.openvpn.LaunchVPN;
import de.lantario.openvpn.activities.BaseActivity;
import de.lantario.openvpn.core.ConfigParser;
import de.lantario.openvpn.core.ConnectionStatus;
import de.lantario.openvpn.core.IOpenVPNServiceInternal;
import de.lantario.openvpn.core.OpenVPNService;
import de.lantario.openvpn.core.ProfileManager;
import de.lantario.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import per.goweii.anylayer.AnimatorHelper;
import per.goweii.anylayer.AnyLayer;
import per.goweii.anylayer.DialogLayer;
import per.goweii.anylayer.Layer;

public class SHMainActivity extends BaseActivity implements SecondCountDownTimer.OnTimerTickListener, SecondCountDownTimer.OnTimerFinishListener, VpnStatus.ByteCountListener, VpnStatus.StateListener {
    /**
     * Server entries in ViewPager page order, so a page index, nowIndex and SHTool.NowIndex all
     * index this list. When the list is non-empty, entry 0 is a synthetic entry with random set;
     * it borrows the id and ip of the fastest pinged server.
     */
    private List<SHVPNEntity> datas = new ArrayList<>();

    private SHMainAdapter adapter;
    private ViewPager viewPager;
    private TextView textViewIndex;
    private TextView textViewFlowUp;
    private TextView textViewFlowDown;
    private TextView textViewHour1;
    private TextView textViewHour2;

    private RelativeLayout mainLayout;

    private RelativeLayout layoutHour1;
    private RelativeLayout layoutHour2;

    private TextView textCoin;

    /**
     * Page the user is currently viewing. It is compared with SHTool.NowIndex so that progress and
     * time text is only written while the connecting or connected server's page is shown.
     */
    private int nowIndex = 0;

    /**
     * Spinner dialog shown while the server list downloads; dismissed on both the success (4) and
     * failure (3) paths.
     */
    private DialogLayer layerLoading;
    private DialogLayer layerOpenLoading;

    /**
     * The interstitial ad serves two purposes: it is shown automatically after some connects, and
     * it backs the "add 1 hour" button. The rewarded ad backs the "add 2 hour" button and is
     * recreated after every use.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedAd rewardedAd;

    /**
     * True while the interstitial on screen was shown automatically after connecting. onAdClosed
     * reads it so that only a user-requested viewing grants the extra hour.
     */
    private boolean fromConnectSuccess = false;

    private ImageView imageViewGif;

    /**
     * Countdown for the "add 1 hour" button. A value above 0 is seconds still to wait, 0 means the
     * countdown is about to finish, and -1 means no countdown is running, so message 12 stops
     * rescheduling.
     */
    private int watchAdLeftTime = 0;

    /**
     * Consecutive load failures per ad type. Below 4, another load is retried after 3 s. Above 3,
     * the click handlers grant the time without showing an ad and restart loading.
     */
    private int interstitialAdFailedCount = 0;
    private int rewardAdFailedCount = 0;

    private AdView googleBannerAd;

    private IOpenVPNServiceInternal mService;

    /**
     * OpenVPN log lines collected by updateState during the current attempt; sent with the failure
     * record in connectFailed and cleared at each startConnect.
     */
    private String logString = "";

    /**
     * connectStartTime stays 0 until downloadSuccess launches the profile. updateState needs it
     * above 0 before it treats LEVEL_CONNECTED as a success. connectEndTime marks success and is
     * used for the duration uploads.
     */
    private long connectStartTime = 0;
    private long connectEndTime = 0;

    /**
     * Running minimum over ping results. The start value is far above the 10000 used for a failed
     * ping, so the first reported result always sets bestPingIndex, even when every ping fails.
     */
    private int bestPingIndex = -1;
    private int minPingTime = 10000000;

    /**
     * Number of ping results received. It reaches datas.size() - 1 once every real server has
     * reported, because the random entry at index 0 is never pinged.
     */
    private int pingCount = 0;

    /**
     * Set when a random-server connect was requested before all pings finished; message 14 then
     * completes the connect when the last result arrives.
     */
    private boolean startRandomServer;

    /**
     * Second-by-second countdown driving onTick; replaced by each startTimer call and cancelled on
     * stop and in onDestroy.
     */
    private SecondCountDownTimer timer;

    private Handler handler = new Handler() {
        // Dispatches on msg.what: 0 builds and launches the profile, 1 handles a failed connect, 2
        // handles connected, 3 and 4 handle the server-list failure and success, 5 resumes the
        // connect chain, 7 advances fake progress, 8 uploads a disconnect, 9 and 10 reload ads, 12
        // ticks the ad wait, 14 records a ping result, and 20 and 21 show an ad after the loading
        // overlay.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                downloadSuccess();
            }
            else if (msg.what == 1) {
                connectFailed();
            }
            else if (msg.what == 2) {
                // 2 = connected
                if (SHTool.ConnectStatus == 2) {
                    // Drops repeated connected reports, because updateState can report
                    // LEVEL_CONNECTED more than once while the session is already set up.
                    return;
                }
                SHTool.ConnectStatus = 2;
                showConnected(SHTool.NowIndex);
                startTimer();
                connectVPNSuccess();
                // Decides whether to show the interstitial after this connect. For example, with
                // free_connect at 2: the first connect finds no key and stores 1, the second reads
                // 1 (less than 2) and stores 2, and from the third connect on the count is at
                // least 2, so the ad is shown if loaded.
                boolean show = false;
                SharedPreferences sharedPreferences = getSharedPreferences("SH", Context.MODE_PRIVATE);
                int count = 0;
                if (sharedPreferences.contains("first_connect")) {
                    count = sharedPreferences.getInt("first_connect", 0);
                    if (count >= sharedPreferences.getInt("free_connect", 2)) {
                        show = true;
                    }
                }
                // The counter is written on every connect, including the first, which is what
                // creates the key checked above.
                sharedPreferences.edit().putInt("first_connect", count + 1).commit();
                if (mInterstitialAd.isLoaded() && show) {
                    fromConnectSuccess = true;
                    mInterstitialAd.show();
                    Tracker.sendEvent(new Tracker.Event(12));
                }
                // Passes the remaining seconds and the user id to the service's own timer; a
                // failure here is only printed and does not undo the connected state.
                try {
                    mService.startTimer((int) SHTool.TimeLeft, SHTool.UserId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (msg.what == 3) {
                loadServerListFailed();
            }
            else if (msg.what == 4) { /* load server list success */
                // Message 4 carries the raw response body. It must hold an error_code of 0 and a
                // data array whose elements each have id, ip, country, city and icon. Any missing
                // field throws, which routes to message 3.
                layerLoading.dismiss(true);
                String r = (String) msg.obj;
                try {
                    if (r.length() > 0) {
                        JSONObject object = new JSONObject(r);
                        int errorCode = object.getInt("error_code");
                        if (errorCode == 0) {
                            // The raw string is stored in the service before the entries are
                            // parsed. onServiceConnected rereads it to restore a running session.
                            mService.saveServerList(r);
                            JSONArray array = object.getJSONArray("data");
                            List<SHVPNEntity> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                SHVPNEntity entity = new SHVPNEntity();
                                entity.id = obj.getInt("id");
                                entity.ip = obj.getString("ip");
                                entity.country = obj.getString("country");
                                entity.city = obj.getString("city");
                                entity.icon = obj.getString("icon");
                                list.add(entity);
                            }
                            datas = list;
                            // The random entry and the not-connected screen are only added when at
                            // least one server arrived. With an empty list, pingAll starts no
                            // threads and the screen is left as it was.
                            if (datas.size() > 0) {
                                SHVPNEntity e = new SHVPNEntity();
                                e.random = true;
                                datas.add(0, e);
                                showNotConnected(0);
                                startCoinTimer();
                            }
                            // Pinging starts right away so that a fastest server is usually known
                            // before the user picks the random entry.
                            pingAll();
                        }
                        else {
                            handler.sendEmptyMessage(3);
                        }
                    }
                    else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(3);
                }
            }
            else if (msg.what == 5) {
                judgeAndConnect();
            }
            else if (msg.what == 7) { /* loading */
                // 1 = connecting
                if (SHTool.ConnectStatus == 1) {
                    // Fake progress while connecting: each step adds 1 to 5 percent, every 300 ms.
                    // For example, 78 + 5 = 83 is clamped to 80, and rescheduling stops there
                    // until the real connected report arrives.
                    int add = (int) (Math.random() * 5) + 1;
                    SHTool.NowProgress = SHTool.NowProgress + add;
                    if (SHTool.NowProgress > 80) {
                        SHTool.NowProgress = 80;
                    }
                    else {
                        handler.sendEmptyMessageDelayed(7, 300);
                    }
                    // The label is only changed when the user is looking at the page being
                    // connected, and only while the adapter has published a progress view in
                    // SHTool.
                    if (SHTool.textViewProgress != null && nowIndex == SHTool.NowIndex) {
                        SHTool.textViewProgress.setText("LOADING…" + SHTool.NowProgress + "%");
                    }
                }
            }
            else if (msg.what == 8) {
                uploadStop();
            }
            else if (msg.what == 9) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
            else if (msg.what == 10) {
                rewardedAd = createAndLoadRewardedAd();
            }
            else if (msg.what == 12) {
                if (SHTool.ConnectStatus != 2 || textViewHour1 == null) {
                    return;
                }
                // -1 means the countdown was already finished or cancelled, for example by
                // disconnecting, so a late message 12 does nothing.
                if (watchAdLeftTime == -1) {
                    return;
                }
                // Worked trace from showInterstitialAd setting 13: the labels go from 12s down to
                // 0s one second apart. The next tick at 0 sets -1 and shows either the clickable
                // label or "Preparing…", depending on whether an ad is loaded.
                if (watchAdLeftTime == 0) {
                    watchAdLeftTime = -1;
                    if (mInterstitialAd.isLoaded()) {
                        textViewHour1.setText("Click to add 1 hour");
                    }
                    else {
                        textViewHour1.setText("Preparing…");
                    }
                }
                else {
                    watchAdLeftTime--;
                    textViewHour1.setText("Please wait...(" + watchAdLeftTime + "s)");
                    handler.sendEmptyMessageDelayed(12, 1000);
                }
            }
            else if (msg.what == 14) {
                // arg1 is the datas index and arg2 the delay in ms, with 10000 meaning the ping
                // failed. On a tie the earlier-reported server keeps bestPingIndex, because the
                // comparison is strict.
                pingCount++;
                if (msg.arg2 < minPingTime) {
                    minPingTime = msg.arg2;
                    bestPingIndex = msg.arg1;
                }
                // Results of 8000 ms or more also upload the collected ping output for inspection.
                if (msg.arg2 >= 8000) {
                    SHTool.uploadPingDebug((String) msg.obj);
                }
                // A pending random connect finishes only when the last result arrives.
                // randomServer then sees pingCount equal to datas.size() - 1 and proceeds.
                if (pingCount == datas.size() - 1 && startRandomServer) {
                    randomServer();
                }
                // Every result is reported to the backend with the server id, including failures
                // reported as 10000.
                uploadPingResult(msg.arg2, datas.get(msg.arg1).id);
            } else if (msg.what == 20) {
                // Messages 20 and 21 arrive 1 s after showOpenLoading, so the overlay is dismissed
                // before the ad takes the screen.
                hideOpenLoading();
                mInterstitialAd.show();
            } else if (msg.what == 21) {
                hideOpenLoading();
                showOpenRewardAd();
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs once the bind from onCreate completes. If the service still has time left, a
            // session is taken to be running and the UI is rebuilt from the service's stored
            // server list and the saved page index. Otherwise, or if anything here throws, a fresh
            // server list is downloaded instead.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);

            try {
                // A positive value means the service is still counting down an existing
                // connection, so no new connect is started.
                int timeLeft = mService.getTimeLeft();
                if (timeLeft > 0) {
                    String serverListString = mService.getServerList();
                    JSONObject object = new JSONObject(serverListString);
                    mService.saveServerList(serverListString);
                    JSONArray array = object.getJSONArray("data");
                    List<SHVPNEntity> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        SHVPNEntity entity = new SHVPNEntity();
                        entity.id = obj.getInt("id");
                        entity.ip = obj.getString("ip");
                        entity.country = obj.getString("country");
                        entity.city = obj.getString("city");
                        entity.icon = obj.getString("icon");
                        list.add(entity);
                    }
                    datas = list;
                    SHVPNEntity e = new SHVPNEntity();
                    e.random = true;
                    datas.add(0, e);
                    SHTool.TimeLeft = timeLeft;

                    SharedPreferences sharedPreferences = getSharedPreferences("SH", MODE_PRIVATE);
                    // "index" is written by showConnected, so this restores the page that was
                    // connected when the activity was last shown. The ping pass is skipped on this
                    // path, so bestPingIndex stays -1.
                    SHTool.NowIndex = sharedPreferences.getInt("index", 0);
                    SHTool.ConnectStatus = 2;
                    showConnected(SHTool.NowIndex);
                    viewPager.setCurrentItem(SHTool.NowIndex, false);
                    nowIndex = SHTool.NowIndex;
                    showTimeString();
                    startTimer();
                    // A restored session is treated like a fresh connect for the automatic
                    // interstitial, without the free-connect count check used by message 2.
                    if (mInterstitialAd.isLoaded()) {
                        fromConnectSuccess = true;
                        mInterstitialAd.show();
                    }
                    startCoinTimer();
                }
                else {
                    loadServerList();
                }
            }
            catch (Exception e) {
                loadServerList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    /**
     * Plays the coin animation once over the connected screen and clears the image when it ends.
     * The listener returns false so Glide still puts the drawable into imageViewGif itself.
     */
    private void showCoinGif() {
        Glide.with(this)
                .asGif()
                .load(de.lantario.openvpn.R.drawable.gif_coin)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        resource.setLoopCount(1);
                        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                super.onAnimationEnd(drawable);
                                imageViewGif.setImageResource(0);
                            }
                        });
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target,
                                                boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageViewGif);
    }

    /**
     * For a Chinese-language device, only a notice dialog is shown, and its button finishes the
     * activity; no service binding, listener or ad is set up on that path. For any other language,
     * cached values are loaded, listeners are registered, the service is bound and the
     * interstitial starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isZh(this)) {
            AnyLayer.dialog(this)
                    .contentView(de.lantario.openvpn.R.layout.sh_notice)
                    .backgroundColorInt(Color.parseColor("#B7000000"))
                    .gravity(Gravity.CENTER)
                    .contentAnimator(new Layer.AnimatorCreator() {
                        @Override
                        public Animator createInAnimator(View target) {
                            return AnimatorHelper.createZoomInAnim(target);
                        }
                        @Override
                        public Animator createOutAnimator(View target) {
                            return AnimatorHelper.createZoomOutAnim(target);
                        }
                    })
                    .cancelableOnTouchOutside(false)
                    .cancelableOnClickKeyBack(false)
                    .bindData(new Layer.DataBinder() {
                        @Override
                        public void bindData(final Layer layer) {
                            Button button = (Button) layer.getView(de.lantario.openvpn.R.id.sh_notice_button);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                        }
                    })
                    .show();
        }
        else {
            // The cached config template and user id let judgeOriginVpnAndConnect and startConnect
            // skip their network calls on later runs.
            SharedPreferences sharedPreferences = getSharedPreferences("SH", MODE_PRIVATE);
            if (sharedPreferences.contains("vpn_string")) {
                SHTool.OriginVpnString = sharedPreferences.getString("vpn_string", "");
            }
            if (sharedPreferences.contains("user_id")) {
                SHTool.UserId = sharedPreferences.getString("user_id", "");
            }
            // Default free allowance of 45 minutes, which is 2700 seconds; stopConnect resets to
            // the same value.
            SHTool.TimeLeft = 45 * 60;
            // These registrations are paired with the removals at the start of onDestroy.
            VpnStatus.addByteCountListener(this);
            VpnStatus.addStateListener(this);
            Intent intent = new Intent(this,
                    OpenVPNService.class);
            intent.setAction("de.lantario.openvpn.START_SERVICE");
            // Binding is asynchronous: the rest of startup continues in
            // mConnection.onServiceConnected. BIND_AUTO_CREATE starts the service if it is not
            // already running.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A successful load resets the retry count. The label is only changed when no
                    // 13-second wait is in progress, so the countdown text is not overwritten.
                    interstitialAdFailedCount = 0;
                    if (watchAdLeftTime <= 0 && textViewHour1 != null) {
                        textViewHour1.setText("Click to add 1 hour");
                    }
                    loadInterstitialAdSuccess();
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    interstitialAdFailedCount++;
                    // Retries are spaced 3 s apart through message 9. For example, failures 1 to 3
                    // each schedule a reload, and the fourth stops retrying and makes the label
                    // clickable, so showInterstitialAd can grant the hour without an ad.
                    if (interstitialAdFailedCount < 4) {
                        handler.sendEmptyMessageDelayed(9, 3000);
                    }
                    else {
                        if (textViewHour1 != null) {
                            textViewHour1.setText("Click to add 1 hour");
                        }
                    }
                    loadInterstitialAdFailed();
                }
                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                    // An hour is only granted when the user asked for the ad; an automatic
                    // post-connect viewing just clears the flag.
                    if (!fromConnectSuccess) {
                        showHour(1);
                    }
                    fromConnectSuccess = false;
                    interstitialAdFailedCount = 0;
                    // A new interstitial is loaded immediately so the button becomes usable again.
                    // The label shows "Preparing…" unless a countdown is still running.
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    if (watchAdLeftTime <= 0) {
                        textViewHour1.setText("Preparing…");
                    }
                }
            });
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Removes the status listeners before unbinding. unbindService throws if this activity never
     * bound, which is the case on the Chinese-language path, so that exception is swallowed.
     */
    @Override
    protected void onDestroy() {
        VpnStatus.removeByteCountListener(this);
        VpnStatus.removeStateListener(this);
        try {
            unbindService(mConnection);
        } catch (Exception e) {
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Pings every real server on its own thread, starting at index 1 to skip the random entry.
     * Results return as message 14 in whatever order they finish. pingCount is reset first so that
     * the completion check in message 14 counts only this round. For example, 5 entries start 4
     * threads, and the round is complete at pingCount 4.
     */
    private void pingAll() {
        pingCount = 0;
        for (int i = 1; i < datas.size(); i++) {
            final int index = i;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Runtime runtime = Runtime.getRuntime();
                    try {
                        String host = datas.get(index).ip;
                        // A host beginning with "-" would be read by ping as an option, so it is
                        // rejected and reported as a failed ping.
                        if (host == null || host.startsWith("-")) {
                            throw new IllegalArgumentException("Invalid host: " + host);
                        }
                        // Arguments are passed as an array, so no shell is involved. The command
                        // sends 8 packets 0.2 s apart with 1000-byte payloads and stops after a 2
                        // s deadline.
                        Process process = runtime.exec(new String[]{
                                "ping", "-c", "8", "-i", "0.2", "-w", "2", "-s", "1000", host});
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        List<String> list = new ArrayList<>();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            list.add(line);
                        }
                        bufferedReader.close();
                        process.destroy();

                        Message message = new Message();
                        message.what = 14;
                        message.arg1 = index;
                        // SHTool.getPingDelay turns the captured output lines into one delay in
                        // ms.
                        message.arg2 = SHTool.getPingDelay(list);
                        // Slow results carry the full output text so message 14 can upload it.
                        if (message.arg2 >= 8000) {
                            String s = "";
                            for (String l : list) {
                                s += l + "\n";
                            }
                            message.obj = s;
                        }
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        Message message = new Message();
                        message.what = 14;
                        message.arg1 = index;
                        // Any failure, including a rejected host, is reported as 10000 ms so the
                        // server still counts toward pingCount.
                        message.arg2 = 10000;
                        handler.sendMessage(message);
                    }
                }
            }).start();
        }
    }

    /**
     * Sends one ping measurement to the backend on a background thread. Errors are ignored, so a
     * failed upload never affects connecting.
     */
    private void uploadPingResult(final long time, final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SHHttp.postGeneralUrl(SHTool.ServerUrl + "/v5/ping",
                            "user_id=" + SHTool.UserId + "&ping_time=" + time + "&service_id=" + id);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Returns true when the locale's language code ends in "zh". onCreate uses this to show only
     * the notice dialog.
     */
    private boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Builds and starts loading a new rewarded ad; the caller stores the result in rewardedAd.
     * Load failures follow the same pattern as the interstitial: up to 3 retries 3 s apart through
     * message 10, after which the label becomes clickable and showRewardAd grants the time
     * directly.
     */
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this, "YOUR_REWARDED_AD_UNIT_ID");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                rewardAdFailedCount = 0;
                textViewHour2.setText("Click to add 2 hour");
                loadRewardAdSuccess();
            }
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
                rewardAdFailedCount++;
                if (rewardAdFailedCount < 4) {
                    handler.sendEmptyMessageDelayed(10, 3000);
                }
                else {
                    if (textViewHour2 != null) {
                        textViewHour2.setText("Click to add 2 hour");
                    }
                }
                loadRewardAdFailed();
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    /**
     * These four methods only report ad load outcomes as analytics events.
     */
    private void loadInterstitialAdSuccess() {
        MobclickAgent.onEvent(this, "load_ad1_success");
    }

    private void loadInterstitialAdFailed() {
        MobclickAgent.onEvent(this, "load_ad1_fail");
    }

    private void loadRewardAdSuccess() {
        MobclickAgent.onEvent(this, "load_ad2_success");
    }

    private void loadRewardAdFailed() {
        MobclickAgent.onEvent(this, "load_ad2_fail");
    }

    /**
     * Handles the "add 1 hour" click. With an ad loaded and no wait running, it shows the loading
     * overlay, shows the ad 1 s later through message 20, and starts the 13 s label countdown; the
     * hour is granted in onAdClosed. With retries exhausted (more than 3 failures), it grants the
     * hour at once and restarts loading. Otherwise, a click while a retry is pending does nothing.
     */
    private void showInterstitialAd() {
        MobclickAgent.onEvent(this, "add_hour1_click");
        Tracker.sendEvent(new Tracker.Event(17));
        if (mInterstitialAd.isLoaded()) {
            // A click during the 13 s countdown is ignored, so one viewing cannot be started
            // twice.
            if (watchAdLeftTime > 0) {
                return;
            }
            MobclickAgent.onEvent(this, "watch_ad_1");
            Tracker.sendEvent(new Tracker.Event(12));
            showOpenLoading();
            handler.sendEmptyMessageDelayed(20, 1000);
            watchAdLeftTime = 13;
            handler.sendEmptyMessage(12);
        }
        else {
            if (interstitialAdFailedCount > 3) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                showHour(1);
                fromConnectSuccess = false;
                interstitialAdFailedCount = 0;
                textViewHour1.setText("Preparing…");
            }
        }
    }

    /**
     * Handles the "add 2 hour" click. With a rewarded ad loaded, it shows the overlay and opens
     * the ad 1 s later through message 21. With retries exhausted, it grants 2 hours immediately
     * and creates a new ad. Otherwise the click does nothing.
     */
    private void showRewardAd() {
        MobclickAgent.onEvent(this, "add_hour2_click");
        Tracker.sendEvent(new Tracker.Event(17));
        if (rewardedAd.isLoaded()) {
            MobclickAgent.onEvent(this, "watch_ad_2");
            Tracker.sendEvent(new Tracker.Event(12));
            showOpenLoading();
            handler.sendEmptyMessageDelayed(21, 1000);
        }
        else {
            if (rewardAdFailedCount > 3) {
                rewardedAd = createAndLoadRewardedAd();
                rewardAdFailedCount = 0;
                showHour(2);
                textViewHour2.setText("Preparing…");
            }
        }
    }

    private void showOpenRewardAd() {
        // The 2 hours are granted only in onUserEarnedReward. Closing the ad early just loads a
        // new one, so the button shows "Preparing…" either way.
        RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
            }
            @Override
            public void onRewardedAdClosed() {
                rewardAdFailedCount = 0;
                rewardedAd = createAndLoadRewardedAd();
                textViewHour2.setText("Preparing…");
            }
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                rewardAdFailedCount = 0;
                showHour(2);
                rewardedAd = createAndLoadRewardedAd();
                textViewHour2.setText("Preparing…");
            }
            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
            }
        };
        rewardedAd.show(this, adCallback);
    }

    /**
     * Shows a spinner that cannot be cancelled, then downloads the server list on a background
     * thread. The body goes to the handler as message 4, and any exception goes as message 3. The
     * spinner is dismissed in both cases.
     */
    private void loadServerList() {
        layerLoading = AnyLayer.dialog(this)
                .contentView(de.lantario.openvpn.R.layout.sh_common_loading)
                .backgroundColorInt(Color.parseColor("#00000000"))
                .gravity(Gravity.CENTER)
                .contentAnimator(new Layer.AnimatorCreator() {
                    @Override
                    public Animator createInAnimator(View target) {
                        return AnimatorHelper.createZoomInAnim(target);
                    }

                    @Override
                    public Animator createOutAnimator(View target) {
                        return AnimatorHelper.createZoomOutAnim(target);
                    }
                })
                .cancelableOnTouchOutside(false)
                .cancelableOnClickKeyBack(false)
                .bindData(new Layer.DataBinder() {
                    @Override
                    public void bindData(final Layer layer) {
                        ImageView imageView = (ImageView) layer.getView(de.lantario.openvpn.R.id.sh_common_loading_image);
                        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "rotation", 0, 360f);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(1000);
                        // The large repeat count keeps the spinner turning for as long as the
                        // dialog is realistically visible.
                        animator.setRepeatCount(100000000);
                        animator.start();
                    }
                });
        layerLoading.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = SHTool.ServerUrl + "/v5/server-list?tag=2";
                    String r = SHHttp.getGeneralUrl(url, "");
                    Message message = new Message();
                    message.what = 4;
                    message.obj = r;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = e.toString();
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Shows a dialog containing the given text; it can be dismissed by tapping outside or pressing
     * back.
     */
    private void tempShow(final String value) {
        AnyLayer.dialog(this)
                .contentView(de.lantario.openvpn.R.layout.sh_temp)
                .backgroundColorInt(Color.parseColor("#00000000"))
                .gravity(Gravity.CENTER)
                .contentAnimator(new Layer.AnimatorCreator() {
                    @Override
                    public Animator createInAnimator(View target) {
                        return AnimatorHelper.createZoomInAnim(target);
                    }

                    @Override
                    public Animator createOutAnimator(View target) {
                        return AnimatorHelper.createZoomOutAnim(target);
                    }
                })
                .cancelableOnTouchOutside(true)
                .cancelableOnClickKeyBack(true)
                .bindData(new Layer.DataBinder() {
                    @Override
                    public void bindData(final Layer layer) {
                        TextView textView = (TextView) layer.getView(de.lantario.openvpn.R.id.sh_temp_text);
                        textView.setText(value);
                    }
                })
                .show();
    }

    /**
     * Closes the spinner from loadServerList and tells the user; no retry is scheduled, and the
     * screen stays as it was before loading.
     */
    private void loadServerListFailed() {
        layerLoading.dismiss(true);
        Toast.makeText(this, "Load failed", Toast.LENGTH_SHORT).show();
    }

    private void connectVPNSuccess() {
        // The connect duration is measured from downloadSuccess launching the profile to this
        // connected report, and is sent with the chosen server's id.
        connectEndTime = new Date().getTime();
        SHTool.uploadConnectRecord("connect_success", 0, connectEndTime - connectStartTime,
                "", 0, 0, datas.get(SHTool.NowIndex).id);
        MobclickAgent.onEvent(this, "connect_success");
        Tracker.sendEvent(new Tracker.Event(10));
    }

    /**
     * Removes and destroys the banner if one exists; does nothing when none was created, which is
     * the normal case on the not-connected screen.
     */
    public void stopGoogleBanner() {
        if (googleBannerAd != null) {
            googleBannerAd.destroy();
            mainLayout.removeView(googleBannerAd);
            googleBannerAd = null;
        }
    }

    /**
     * Adds a banner pinned to the bottom of mainLayout. mainLayout is only found in showConnected,
     * so this must run after that layout has been set.
     */
    public void startLoadGoogleBanner() {
        googleBannerAd = new AdView(this);
        googleBannerAd.setAdSize(AdSize.BANNER);
        googleBannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        googleBannerAd.setLayoutParams(params);
        mainLayout.addView(googleBannerAd);
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() { }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) { }
            @Override
            public void onAdOpened() { }
            @Override
            public void onAdLeftApplication() { }
            @Override
            public void onAdClicked() { }
            @Override
            public void onAdClosed() { }
        };
        googleBannerAd.setAdListener(adListener);
        AdRequest request = new AdRequest.Builder().build();
        googleBannerAd.loadAd(request);
    }

    /**
     * Replaces the whole content view with the not-connected layout and rebuilds every view
     * reference, because setContentView discards the previous views. The adapter is created in
     * mode 0, and the banner is removed. Both the menu and wallet buttons open other activities.
     */
    private void showNotConnected(int index) {
        setContentView(de.lantario.openvpn.R.layout.sh_main_normal);

        RelativeLayout menuLayout = findViewById(de.lantario.openvpn.R.id.sh_main_layout_menu);
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SHMainActivity.this.getBaseContext(), SHMenuActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout walletLayout = findViewById(de.lantario.openvpn.R.id.sh_main_layout_wallet);
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWallet();
            }
        });

        textCoin = findViewById(de.lantario.openvpn.R.id.sh_main_text_coin);
        updateCoin();

        textViewIndex = findViewById(de.lantario.openvpn.R.id.sh_main_text_index);
        // The label is 1-based: for example, index 0 of 5 entries shows "1/5".
        if (datas.size() > 0) {
            textViewIndex.setText(index + 1 + "/" + datas.size());
        }
        adapter = new SHMainAdapter(datas, this, 0);
        viewPager = findViewById(de.lantario.openvpn.R.id.sh_main_viewpager);
        viewPager.setAdapter(adapter);
        // An off-screen limit of size - 1 keeps every page built, instead of only the neighbours
        // of the current page.
        viewPager.setOffscreenPageLimit(datas.size() - 1);
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }
            @Override
            public void onPageSelected(int i) {
                // Only the not-connected screen updates nowIndex on swipe, so it holds the page a
                // new connect will use.
                nowIndex = i;
                textViewIndex.setText(i + 1 + "/" + datas.size());
            }
            @Override
            public void onPageScrollStateChanged(int i) { }
        });
        adapter.setMainListener(new SHMainAdapter.MainListener() {
            @Override
            public void clickStart(int index) {
                startConnect(index);
            }
            @Override
            public void clickStop(int index) {
                showStopConnect();
            }
        });
        viewPager.setCurrentItem(index);

        // The banner belongs to the connected layout only.
        stopGoogleBanner();
    }

    /**
     * Rebuilds the screen for a live connection: it saves the page index for a later restore,
     * inflates the connected layout with the adapter in mode 1, wires the add-hour buttons and
     * traffic labels, starts a banner, and loads a new rewarded ad.
     */
    private void showConnected(int index) {
        // An interstitial that gave up retrying is reloaded. Both failure counters are then reset,
        // so each connected screen starts with a fresh retry budget.
        if (interstitialAdFailedCount > 3) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        interstitialAdFailedCount = 0;
        rewardAdFailedCount = 0;
        SharedPreferences sharedPreferences = getSharedPreferences("SH", MODE_PRIVATE);
        // Read back in onServiceConnected to return to this page when a running session is
        // restored.
        sharedPreferences.edit().putInt("index", index).commit();
        setContentView(de.lantario.openvpn.R.layout.sh_main);

        mainLayout = findViewById(de.lantario.openvpn.R.id.sh_main_layout);

        RelativeLayout menuLayout = findViewById(de.lantario.openvpn.R.id.sh_main_layout_menu);
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SHMainActivity.this.getBaseContext(), SHMenuActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout walletLayout = findViewById(de.lantario.openvpn.R.id.sh_main_layout_wallet);
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWallet();
            }
        });

        textCoin = findViewById(de.lantario.openvpn.R.id.sh_main_text_coin);
        updateCoin();

        imageViewGif = findViewById(de.lantario.openvpn.R.id.sh_main_image_gif);
        textViewIndex = findViewById(de.lantario.openvpn.R.id.sh_main_text_index);
        textViewIndex.setText(index + 1 + "/" + datas.size());
        adapter = new SHMainAdapter(datas, this, 1);
        viewPager = findViewById(de.lantario.openvpn.R.id.sh_main_viewpager);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(datas.size() - 1);
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                textViewIndex.setText(i + 1 + "/" + datas.size());
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        adapter.setMainListener(new SHMainAdapter.MainListener() {
            @Override
            public void clickStart(int index) {
                startConnect(index);
            }
            @Override
            public void clickStop(int index) {
                showStopConnect();
            }
        });
        viewPager.setCurrentItem(index);
        layoutHour1 = findViewById(de.lantario.openvpn.R.id.sh_main_layout_add_hour1);
        layoutHour1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitialAd();
            }
        });
        layoutHour2 = findViewById(de.lantario.openvpn.R.id.sh_main_layout_add_hour2);
        layoutHour2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardAd();
            }
        });

        textViewHour1 = findViewById(de.lantario.openvpn.R.id.sh_main_add_hour1_text);
        textViewHour2 = findViewById(de.lantario.openvpn.R.id.sh_main_add_hour2_text);
        // If the interstitial is already loaded, the label is clickable at once; otherwise it
        // keeps the layout's default text until onAdLoaded.
        if (mInterstitialAd.isLoaded()) {
            textViewHour1.setText("Click to add 1 hour");
        }

        textViewFlowUp = findViewById(de.lantario.openvpn.R.id.sh_main_text_flow_up);
        textViewFlowDown = findViewById(de.lantario.openvpn.R.id.sh_main_text_flow_down);
        // These run last because the banner needs mainLayout, and the rewarded ad's load callback
        // writes to textViewHour2; both are set above.
        startLoadGoogleBanner();
        rewardedAd = createAndLoadRewardedAd();
    }

    private void showWallet() {
        Intent intent = new Intent(this, SHWalletActivity.class);
        startActivity(intent);
    }

    /**
     * Starts a connect to the server at the given page. It is rejected while a connect is already
     * running or when no time is left, and an existing connection is stopped first. A user id is
     * created on the backend if none is stored yet; the chain then continues through message 5 on
     * success or message 1 on failure.
     */
    private void startConnect(int index) {
        MobclickAgent.onEvent(this, "start_connect");
        Tracker.sendEvent(new Tracker.Event(18));
        SHTool.uploadConnectRecord("connect_start", 0, 0,
                "", 0, 0, 0);
        // The start event is recorded before these checks, so rejected clicks are also counted.
        if (SHTool.ConnectStatus == 1) {
            Toast.makeText(this, "Connecting, please wait", Toast.LENGTH_SHORT).show();
            return;
        }
        if (SHTool.TimeLeft == 0) {
            Toast.makeText(this, "No free time, please add", Toast.LENGTH_SHORT).show();
            return;
        }
        // stopConnect resets TimeLeft to 2700 and sets NowIndex to -1. Both are overwritten just
        // below, so switching servers starts a fresh allowance at the new index.
        if (SHTool.ConnectStatus == 2) {
            stopConnect(true);
        }
        // connectStartTime goes back to 0, so a connected report left over from the old session
        // cannot be taken as success for this attempt.
        logString = "";
        connectStartTime = 0;
        SHTool.NowIndex = index;
        SHTool.ConnectStatus = 1;
        SHTool.NowProgress = 0;
        // Starts the fake progress loop in message 7, which only runs while ConnectStatus is 1.
        handler.sendEmptyMessageDelayed(7, 300);
        if (SHTool.UserId.length() == 0) {
            final SharedPreferences sharedPreferences = getSharedPreferences("SH", MODE_PRIVATE);
            final String version = SHTool.getAppVersionName(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String r = SHHttp.getGeneralUrl(SHTool.ServerUrl + "/v5/create-user?app_version=" + version, "");
                        if (r.length() > 0) {
                            JSONObject object = new JSONObject(r);
                            int errorCode = object.getInt("error_code");
                            if (errorCode == 0) {
                                JSONObject jsonObject = object.getJSONObject("data");
                                String userId = jsonObject.getString("user_id");
                                // The new id is kept both in SHTool for this run and in
                                // preferences for the next launch. free_connect sets how many
                                // connects pass before message 2 starts showing the interstitial.
                                SHTool.UserId = userId;
                                sharedPreferences.edit().putString("user_id", userId).commit();
                                int nFreeConnect = jsonObject.getInt("n_free_connect");
                                sharedPreferences.edit().putInt("free_connect", nFreeConnect).commit();
                                handler.sendEmptyMessage(5);
                            }
                            else {
                                handler.sendEmptyMessage(1);
                            }
                        }
                        else {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }).start();
        }
        else {
            // With a known user id, the chain continues synchronously on the main thread.
            judgeAndConnect();
        }
    }

    private void judgeAndConnect() {
        // The random entry at index 0 needs the ping results first; any other entry goes straight
        // to fetching or reusing the config.
        if (datas.get(SHTool.NowIndex).random) {
            randomServer();
        }
        else {
            judgeOriginVpnAndConnect();
        }
    }

    private void randomServer() {
        // When all pings are in, the fastest server's id and ip are copied onto the random entry,
        // and the connect continues. For example, results of 80, 10000 and 45 ms make the 45 ms
        // server the target. Otherwise the connect waits until message 14 reports the last result.
        if (pingCount == datas.size() - 1) {
            datas.get(SHTool.NowIndex).id = datas.get(bestPingIndex).id;
            datas.get(SHTool.NowIndex).ip = datas.get(bestPingIndex).ip;
            judgeOriginVpnAndConnect();
        }
        else {
            // Nothing else is done here: the connect stays in status 1 with progress running until
            // the last ping result calls this method again.
            startRandomServer = true;
        }
    }

    private void judgeOriginVpnAndConnect() {
        // A cached config template is used at once through message 0. Otherwise it is fetched for
        // this user, saved as "vpn_string", and message 5 runs judgeAndConnect again. That second
        // pass finds the cache and posts message 0.
        if (SHTool.OriginVpnString.length() > 0) {
            handler.sendEmptyMessage(0);
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = SHTool.ServerUrl + "/v5/get_vpn_conf";
                        String param = "user_id=" + SHTool.UserId;
                        // An empty response counts as a failure and is reported through message 1.
                        SHTool.OriginVpnString = SHHttp.postGeneralUrl(url, param);
                        if (SHTool.OriginVpnString.length() == 0) {
                            handler.sendEmptyMessage(1);
                        }
                        else {
                            SHTool.uploadConnectRecord("connect_success", 0, 0,
                                    "", 0, 0, 0);
                            SharedPreferences sharedPreferences = getSharedPreferences("SH", MODE_PRIVATE);
                            sharedPreferences.edit().putString("vpn_string", SHTool.OriginVpnString).commit();
                            handler.sendEmptyMessage(5);
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }).start();
        }
    }

    /**
     * Asks for confirmation before disconnecting. Confirming stops the ad countdown, tears down
     * the connection without the time-off flag, tells the service to record the stop, and uploads
     * the disconnect 2 s later through message 8.
     */
    private void showStopConnect() {
        AnyLayer.dialog(this)
                .contentView(de.lantario.openvpn.R.layout.sh_disconnect_pop)
                .backgroundColorInt(Color.parseColor("#D0979797"))
                .gravity(Gravity.CENTER)
                .contentAnimator(new Layer.AnimatorCreator() {
                    @Override
                    public Animator createInAnimator(View target) {
                        return AnimatorHelper.createZoomInAnim(target);
                    }

                    @Override
                    public Animator createOutAnimator(View target) {
                        return AnimatorHelper.createZoomOutAnim(target);
                    }
                })
                .cancelableOnTouchOutside(false)
                .cancelableOnClickKeyBack(false)
                .bindData(new Layer.DataBinder() {
                    @Override
                    public void bindData(final Layer layer) {
                        Button closeButton = (Button) layer.getView(de.lantario.openvpn.R.id.sh_disconnect_pop_cancel);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                layer.dismiss(true);
                            }
                        });
                        Button okButton = (Button) layer.getView(de.lantario.openvpn.R.id.sh_disconnect_pop_confirm);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Setting -1 makes any pending message 12 return without changing
                                // the now-replaced label.
                                watchAdLeftTime = -1;
                                layer.dismiss(true);
                                stopConnect(false);
                                try {
                                    mService.uploadRecord("connect_stop");
                                } catch (Exception e) { }
                                handler.sendEmptyMessageDelayed(8, 2000);
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Records the stop as an analytics event and sends the disconnect to the backend on a
     * background thread, ignoring any errors.
     */
    private void uploadStop() {
        MobclickAgent.onEvent(this, "stop_connect");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = SHTool.ServerUrl + "/v5/disconnect";
                    String param = "user_id=" + SHTool.UserId;
                    SHHttp.postGeneralUrl(url, param);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Tears down the current connection and returns the UI to the not-connected screen. isTimeOff
     * chooses the value passed to the service's updateTimeLeft: -2 when time ran out or a new
     * connect replaces the session, -1 for a user stop. Afterwards the local allowance is reset to
     * 2700 s and saved. Any exception ends the method silently, skipping the remaining steps.
     */
    private void stopConnect(boolean isTimeOff) {
        try {
            // The saved profile is marked disconnected before the service is told to stop the VPN.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
            }
            if (timer != null) {
                timer.cancel();
            }
            SHTool.ConnectStatus = 0;
            // The screen is rebuilt at the old index before NowIndex is cleared, because
            // showNotConnected needs the page to show.
            showNotConnected(SHTool.NowIndex);
            // With NowIndex at -1, connectFailed ignores any disconnect reports that arrive after
            // this deliberate stop.
            SHTool.NowIndex = -1;
            if (isTimeOff) {
                mService.updateTimeLeft(-2);
            }
            else {
                mService.updateTimeLeft(-1);
            }
            SHTool.TimeLeft = 45 * 60;
            SharedPreferences sharedPreferences = getSharedPreferences("SH", MODE_PRIVATE);
            sharedPreferences.edit().putLong("time", SHTool.TimeLeft).commit();
        }
        catch (Exception e) {

        }
    }

    private void downloadSuccess() {
        // Setting this above 0 is what lets updateState accept LEVEL_CONNECTED. From here on the
        // attempt can succeed or fail.
        connectStartTime = new Date().getTime();
        try {
            ConfigParser cp = new ConfigParser();
            // SHTool.getVpnString builds the config text for the selected server's ip.
            // ConfigParser then turns it into a profile.
            StringReader reader = new StringReader(SHTool.getVpnString(datas.get(SHTool.NowIndex).ip));
            cp.parseConfig(reader);
            SHTool.vpnProfile = cp.convertProfile();
            // The stored allowed-apps set is copied into the new profile before it is saved.
            SHTool.vpnProfile.mAllowedAppsVpn.addAll(SHTool.mAllowedAppsVpn);
            ProfileManager.getInstance(this).addProfile(SHTool.vpnProfile);
            ProfileManager.getInstance(this).saveProfile(this, SHTool.vpnProfile);
            ProfileManager.getInstance(this).saveProfileList(this);
            reader.close();
            Intent intent = new Intent(this,
                    LaunchVPN.class);
            // The profile is added, saved and persisted in the profile list before this. LaunchVPN
            // receives only the UUID, so it can only find a profile that was saved first.
            intent.putExtra("de.lantario.openvpn.shortcutProfileUUID",
                    SHTool.vpnProfile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } catch (Exception e) {
            // A parse or save error ends the attempt like any other failed connect.
            handler.sendEmptyMessage(1);
        }
    }

    private void connectFailed() {
        // -1 means no attempt is in progress, for example after stopConnect, so late failure
        // reports are dropped. The bounds check below keeps id at 0 if the list has changed size.
        if (SHTool.NowIndex < 0) {
            return;
        }
        int id = 0;
        if (SHTool.NowIndex < datas.size()) {
            id = datas.get(SHTool.NowIndex).id;
        }
        // The collected log text is sent with the failure record so the cause can be inspected on
        // the backend.
        SHTool.uploadConnectRecord("connect_fail", 0, connectEndTime - connectStartTime,
                logString, 0, 0, id);
        Toast.makeText(this, "Connect failed", Toast.LENGTH_SHORT).show();
        SHTool.ConnectStatus = 0;
        showNotConnected(SHTool.NowIndex);
        SHTool.NowIndex = -1;
    }

    /**
     * Adds the given number of hours to TimeLeft, for example 1200 + 2 × 3600 = 8400 s. It pushes
     * the new total to the service, restarts the countdown if it is not running, and shows a
     * confirmation dialog whose OK button also grants 500 coins.
     */
    private void showHour(final int hour) {
        SHTool.TimeLeft = SHTool.TimeLeft + hour * 3600;
        try {
            mService.updateTimeLeft((int) SHTool.TimeLeft);
        } catch (Exception e) {
        }
        // The timer is only started when missing or stopped, so an active countdown is not
        // doubled.
        if (timer == null || !timer.isStart()) {
            startTimer();
        }
        AnyLayer.dialog(this)
                .contentView(de.lantario.openvpn.R.layout.sh_add_hour)
                .backgroundColorInt(Color.parseColor("#D0979797"))
                .gravity(Gravity.CENTER)
                .contentAnimator(new Layer.AnimatorCreator() {
                    @Override
                    public Animator createInAnimator(View target) {
                        return AnimatorHelper.createZoomInAnim(target);
                    }

                    @Override
                    public Animator createOutAnimator(View target) {
                        return AnimatorHelper.createZoomOutAnim(target);
                    }
                })
                .cancelableOnTouchOutside(false)
                .cancelableOnClickKeyBack(false)
                .bindData(new Layer.DataBinder() {
                    @Override
                    public void bindData(final Layer layer) {
                        ImageView imageView = (ImageView) layer.getView(de.lantario.openvpn.R.id.sh_add_hour_bg);
                        if (hour == 1) {
                            imageView.setImageResource(de.lantario.openvpn.R.mipmap.ic_sh_hour1);
                        }
                        else {
                            imageView.setImageResource(de.lantario.openvpn.R.mipmap.ic_sh_hour2);
                        }
                        Button closeButton = (Button) layer.getView(de.lantario.openvpn.R.id.sh_add_hour_close);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                layer.dismiss(true);
                            }
                        });
                        Button okButton = (Button) layer.getView(de.lantario.openvpn.R.id.sh_add_hour_ok);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                layer.dismiss(true);
                                addCoin(500);
                            }
                        });
                    }
                })
                .show();
    }

    private void showTimeString() {
        // Formats TimeLeft as zero-padded "HHhMMmSSs" into the adapter's time view, but only while
        // the connected page is on screen. For example, 3725 s is 1 h, 2 min and 5 s, which gives
        // "01h02m05s".
        if (nowIndex != SHTool.NowIndex || SHTool.textViewTime == null) {
            return;
        }
        long hour = SHTool.TimeLeft / 3600;
        long minute = (SHTool.TimeLeft - hour * 3600) / 60;
        long second = SHTool.TimeLeft - hour * 3600 - minute * 60;
        String str = "";
        if (hour < 10) {
            str += "0";
        }
        str += hour + "h";
        if (minute < 10) {
            str += "0";
        }
        str += minute + "m";
        if (second < 10) {
            str += "0";
        }
        str += second + "s";
        // The span offsets assume two-digit fields: the digits at 0–2, 3–5 and 6–8 are blue, and
        // the unit letters at 2, 5 and 8 are grey.
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2B51FA")), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#CCCCCC")), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2B51FA")), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#CCCCCC")), 5, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2B51FA")), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#CCCCCC")), 8, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SHTool.textViewTime.setText(spannableString);
    }

    @Override
    public void setConnectedVPN(String uuid) { }

    @Override
    public void onTick(long millisUntilFinished) {
        // Each tick removes one second. A tick that arrives after the allowance is already used up
        // does nothing.
        if (SHTool.TimeLeft == 0) {
            return;
        }
        SHTool.TimeLeft--;
        showTimeString();
        // When the allowance runs out, the connection is stopped with the time-off flag, any ad
        // wait is cancelled, and the disconnect is uploaded 2 s later through message 8.
        if (SHTool.TimeLeft == 0) {
            if (timer != null) {
                timer.cancel();
            }
            watchAdLeftTime = -1;
            stopConnect(true);
            handler.sendEmptyMessageDelayed(8, 2000);
        }
    }

    /**
     * Creates and starts a new countdown that calls onTick and onFinish on this activity; the
     * previous timer object is only replaced, not cancelled here.
     */
    public void startTimer() {
        timer = new SecondCountDownTimer(999999999, 1);
        timer.setOnTimerTickListener(this);
        timer.setOnTimerFinishListener(this);
        timer.start();
    }

    @Override
    public void onFinish() {
    }

    private long getKiloBytes(long bytes) {
        // Integer division discards the remainder: for example, 2047 bytes becomes 1.
        return bytes / 1024;
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Traffic labels only exist on the connected layout, and only update while ConnectStatus
        // is 2.
        if (SHTool.ConnectStatus != 2 || textViewFlowUp == null || textViewFlowDown == null) {
            return;
        }
        // The byte difference is halved before conversion: for example, a diffIn of 409600 gives
        // 204800 bytes, shown as "200KB/S".
        textViewFlowUp.setText(getKiloBytes(diffOut / 2) + "KB/S");
        textViewFlowDown.setText(getKiloBytes(diffIn / 2) + "KB/S");
    }

    @Override
    public void updateState(final String state, final String logmessage, int localizedResId, final ConnectionStatus level, Intent intent) {
        // State reports are ignored when idle. Otherwise every report's latest log line is
        // appended to logString.
        if (SHTool.ConnectStatus == 0) {
            return;
        }
        logString += VpnStatus.getLastCleanLogMessage(this) + "\n";

        // Connected counts only after downloadSuccess has launched this attempt. No network, auth
        // failure and not-connected all end the attempt through message 1. Both go through the
        // handler so that the UI work runs on its thread.
        if (level == ConnectionStatus.LEVEL_CONNECTED && connectStartTime > 0) {
            handler.sendEmptyMessage(2);
        }
        else if (level == ConnectionStatus.LEVEL_NONETWORK ||
                level == ConnectionStatus.LEVEL_AUTH_FAILED ||
                level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            handler.sendEmptyMessage(1);
        }
    }

    public void showOpenLoading() {
        // Shows a full-screen overlay that cannot be cancelled, with a spinning image, just before
        // an ad opens. The dialog is kept in layerOpenLoading so that hideOpenLoading, called from
        // messages 20 and 21, can close it.
        layerOpenLoading = AnyLayer.dialog(this)
                .contentView(de.lantario.openvpn.R.layout.sh_open_loading)
                .backgroundColorInt(Color.parseColor("#B5000000"))
                .gravity(Gravity.CENTER)
                .contentAnimator(new Layer.AnimatorCreator() {
                    @Override
                    public Animator createInAnimator(View target) {
                        return AnimatorHelper.createZoomInAnim(target);
                    }

                    @Override
                    public Animator createOutAnimator(View target) {
                        return AnimatorHelper.createZoomOutAnim(target);
                    }
                })
                .cancelableOnTouchOutside(false)
                .cancelableOnClickKeyBack(false)
                .bindData(new Layer.DataBinder() {
                    @Override
                    public void bindData(final Layer layer) {
                        ImageView imageView = (ImageView) layer.getView(de.lantario.openvpn.R.id.sh_open_loading_image);
                        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "rotation", 0, 360f);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(1000);
                        animator.setRepeatCount(100000000);
                        animator.start();
                    }
                })
                .onDismissListener(new Layer.OnDismissListener() {
                    @Override
                    public void onDismissing(Layer layer) {

                    }

                    @Override
                    public void onDismissed(Layer layer) {
                        // The spinner's animation is cleared once the overlay is fully dismissed.
                        ImageView imageView = (ImageView) layer.getView(de.lantario.openvpn.R.id.sh_open_loading_image);
                        imageView.clearAnimation();
                    }
                });
        layerOpenLoading.show();
    }

    public void hideOpenLoading() {
        // Closes the overlay from the most recent showOpenLoading call; it relies on that call
        // having run first.
        layerOpenLoading.dismiss(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of finishing, so this activity, its timer and its
        // service binding stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void startCoinTimer() {
        // Refreshes the coin label from preferences every second by reposting itself on the
        // handler, so changes saved by other screens show up here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCoin();
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void updateCoin() {
        // Coins are stored as a float and shown truncated: for example, 499.9 is displayed as
        // "Coins: 499".
        float coin = getSharedPreferences("SH", MODE_PRIVATE).getFloat("coin", 0);
        textCoin.setText("Coins: " + (int) coin);
    }

    private void addCoin(final float coin) {
        // Reads the stored total, adds the amount, writes it back synchronously with commit, then
        // refreshes the label and plays the coin animation.
        SharedPreferences sharedPreferences = getSharedPreferences("SH", MODE_PRIVATE);
        sharedPreferences.edit().putFloat("coin", sharedPreferences.getFloat("coin", 0) + coin).commit();
        updateCoin();
        showCoinGif();
    }
}
