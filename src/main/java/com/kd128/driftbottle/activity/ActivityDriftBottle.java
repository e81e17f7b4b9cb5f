/*
 * Main drift-bottle screen: it plays looping ambient and wave sounds, watches the accelerometer
 * for shakes, shows up to eight waiting bottles from MessageService's shared bottleDrifts list on
 * the beach layout, and routes taps to the other screens. While the activity is started it is
 * registered with MessageService, so incoming JSON messages reach onMessage, which refreshes the
 * beach count, adjusts stored money or bumps the unread badge. Tapping a beach bottle removes that
 * message from the shared list and opens a viewer. The driftPending flag links the make-bottle and
 * show-bottle results to the drift animation. Receivers live from onCreate to onDestroy and the
 * sensor listener from onResume to onPause.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kd128.core.Bootstrap;
import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;
import com.kd128.driftbottle.service.MessageListener;
import com.kd128.driftbottle.service.MessageService;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.widget.AnimationSprite;
import com.kd128.driftbottle.widget.AnimationThread;
import com.kd128.driftbottle.widget.AnimationView;
import com.kd128.driftbottle.widget.BeachBottleLayout;
import com.kd128.driftbottle.widget.IntListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

public class ActivityDriftBottle extends Activity implements
        SensorEventListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener, MessageListener, IntListener {
    /**
     * Compared against the scaled speed computed in onSensorChanged; at or above this value a
     * movement counts as a shake.
     */
    private static final int SHAKE_THRESHOLD = 3000;
    BeachBottleLayout beachLayout;
    AnimationView animationView;
    /**
     * Thread started in onCreate to drive animationView and quit in onDestroy; startDrift hands it
     * a DriftStartListener callback.
     */
    AnimationThread bottleAnimator;
    MediaPlayer ambientPlayer;
    /**
     * Plays once; when it finishes, onCompletion schedules DriftSoundEndRunnable nine seconds
     * later.
     */
    MediaPlayer seaPlayer;
    MediaPlayer bottlePlayer;
    /**
     * 漂出瓶子
     */
    MediaPlayer driftPlayer;
    Handler handler;
    Vibrator vibrator;
    Preferences userSession;
    /**
     * Records whether background music should be on; onStart sets it from the music preference and
     * onStop clears it.
     */
    boolean ambientPlaying = true;
    /**
     * The three receivers are registered in onCreate only while null, and onDestroy unregisters
     * them and resets them to null.
     */
    BroadcastReceiver timeoutReceiver;
    BroadcastReceiver networkReceiver;
    BroadcastReceiver logoutReceiver;
    private SensorManager sensorManager;
    /**
     * Previous accelerometer reading used to compute the per-axis change; it starts at zero, so
     * the first sample is measured against the origin.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * lastShakeTime is when the last sample was processed (70 ms throttle); lastTriggerTime is
     * when the last shake fired (3 s cooldown).
     */
    long lastShakeTime, lastTriggerTime;
    /**
     * True from the moment the make-bottle screen is opened until its result arrives, so a second
     * tap cannot open another one.
     */
    boolean driftPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Bootstrap and the Preferences singleton are set up before super.onCreate, so userSession
        // is ready before onStart reads it.
        Bootstrap.init();
        userSession = Preferences.getInstance();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driftbottle);

        this.handler = new Handler();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        animationView = (AnimationView) findViewById(R.id.animationView);
        // A single sprite with the large bottle bitmap is added to animationView and starts
        // hidden.
        AnimationSprite ani = new AnimationSprite();
        ani.visible = false;
        ani.bitmap = ApiClient.loadAssetBitmap(this, "gfx/bottle_big.png");
        animationView.bottles.add(ani);

        bottleAnimator = new AnimationThread(animationView, "animator");
        bottleAnimator.start();

        beachLayout = (BeachBottleLayout) findViewById(R.id.beach_bottle);
        // Makes taps on beach bottles arrive at onIndexChanged.
        beachLayout.listener = this;

        if (timeoutReceiver == null) {
            IntentFilter filter = new IntentFilter("DRIFTTIMEOUT");
            timeoutReceiver = new RefreshReceiver(this);
            registerReceiver(timeoutReceiver, filter);
        }
        if (logoutReceiver == null) {
            IntentFilter filter = new IntentFilter("DRIFT_LOGOUT");
            logoutReceiver = new LogoutReceiver(this);
            registerReceiver(logoutReceiver, filter);
        }

        if (networkReceiver == null) {
            IntentFilter network_filter = new IntentFilter();
            // Connectivity changes go to StatusReceiver; updateNetworkState holds the matching
            // warning logic.
            network_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new StatusReceiver(this);
            registerReceiver(networkReceiver, network_filter);
        }

        findViewById(R.id.button_starttimebottle).setOnClickListener(this);
        findViewById(R.id.button_list).setOnClickListener(this);
        findViewById(R.id.img_user).setOnClickListener(this);
        findViewById(R.id.btn_friends).setOnClickListener(this);

        ambientPlayer = MediaPlayer.create(this, R.raw.ambient);
        seaPlayer = MediaPlayer.create(this, R.raw.waves);
        bottlePlayer = MediaPlayer.create(this, R.raw.bottle_present);
        driftPlayer = MediaPlayer.create(this, R.raw.msg_arrived);
        // Only the ambient track loops; the sea track gets the completion listener instead.
        ambientPlayer.setLooping(true);
        seaPlayer.setOnCompletionListener(this);

        loadBottles();

        // Posts a ScheduledShakeRunnable with active set to false, two seconds from now.
        scheduleShake(false);
    }

    /**
     * The dialog cannot be cancelled, so the user must press the button, which runs
     * LogoutListener.
     */
    public void showLoginConflictDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You already login somewhere else");
        builder.setPositiveButton(this.getResources().getString(R.string.aalert_btn_ok),
                new LogoutListener(ActivityDriftBottle.this));
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * 刷新头像
     */
    private void loadAvatar() {
        String avatar = Preferences.getInstance().getAvatar();
        // With no stored avatar URL the image view keeps whatever the layout gives it.
        if (avatar != null && avatar.length() > 0) {
            ImageView userimage = (ImageView) findViewById(R.id.img_user);
            ImageLoader.getInstance().displayImage(avatar, userimage);
        }
    }

    void updateNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        View view = findViewById(R.id.main_offline_warning);
        // The offline warning shows when there is no active network and hides otherwise; the view
        // lookup is null-checked before use.
        if (view != null) view.setVisibility(info != null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver registered in onCreate is unregistered here and nulled, matching the null
        // guards used at registration.
        unregisterReceiver(timeoutReceiver);
        timeoutReceiver = null;

        unregisterReceiver(logoutReceiver);
        logoutReceiver = null;

        unregisterReceiver(networkReceiver);
        networkReceiver = null;

        bottleAnimator.quit();

        ambientPlayer.release();
        seaPlayer.release();
        bottlePlayer.release();
        driftPlayer.release();
        // Nulling the released players makes the null checks in onStart, onStop and onMessage skip
        // them.
        ambientPlayer = null;
        seaPlayer = null;
        bottlePlayer = null;
        driftPlayer = null;
    }

    private void startDrift() {
        // Sets the flag and gives the animator a DriftStartListener, which it holds as its
        // callback.
        driftPending = true;

        bottleAnimator.setCallback(new DriftStartListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is MakeBottleActivity: OK starts the drift, cancel clears driftPending so
        // the button works again. Request code 2 is ShowBottleActivity: OK opens a friend chat
        // with the returned other_user_id, and cancel starts a drift unless one is already
        // pending.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startDrift();
        }
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            driftPending = false;
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ActivityFriendChat.class);
            intent.putExtra(
                    "other_user_id",
                    data.getStringExtra("other_user_id"));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        }
        if (requestCode == 2 && resultCode == RESULT_CANCELED && !driftPending) {
            startDrift();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with removeListener in onStop, so onMessage only runs while the screen is
        // started.
        MessageService.addListener(this);

        if (userSession.isMusicEnabled()) {
            // Players are started only if not already playing, so returning to the screen does not
            // restart a track.
            if (ambientPlayer != null && !ambientPlayer.isPlaying()) ambientPlayer.start();
            ambientPlaying = true;
            if (seaPlayer != null && !seaPlayer.isPlaying()) {
                ambientPlaying = true;
                seaPlayer.start();
            }
        } else {
            if (ambientPlayer != null && ambientPlayer.isPlaying()) ambientPlayer.pause();
            ambientPlaying = false;
            if (seaPlayer != null && seaPlayer.isPlaying()) seaPlayer.pause();
        }

        refreshUnreadCount();
        updateNetworkState();
        loadAvatar();
    }

    private void refreshUnreadCount() {
        new UnreadCountTask(this)
                .execute();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();

        // Samples closer than 70 ms to the last processed one are dropped before any state
        // changes.
        long lastUpdate = curTime - lastShakeTime;
        if (lastUpdate < 70) {
            return;
        }

        lastShakeTime = curTime;

        float x = event.values[SensorManager.DATA_X];
        float y = event.values[SensorManager.DATA_Y];
        float z = event.values[SensorManager.DATA_Z];
        float dx = x - lastX;
        float dy = y - lastY;
        float dz = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;

        // Speed is the length of the change vector divided by the elapsed milliseconds, times
        // 10000. Example: dz = 25 and the other deltas 0 over 80 ms gives 25 / 80 * 10000 = 3125,
        // which passes 3000 and fires if more than 3 s have passed since the last trigger.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / lastUpdate * 10000.0;
        if (speed >= SHAKE_THRESHOLD
                && (System.currentTimeMillis() - lastTriggerTime > 3000)) {
            lastTriggerTime = System.currentTimeMillis();
            // ShakeRunnable is queued on the Handler made in onCreate rather than run inside the
            // sensor callback.
            handler.post(new ShakeRunnable(this));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onStop() {
        super.onStop();

        MessageService.removeListener(this);

        // Playback is paused, not released, so onStart can resume the same players.
        if (ambientPlayer != null && ambientPlayer.isPlaying())
            ambientPlayer.pause();

        ambientPlaying = false;
        if (seaPlayer != null && seaPlayer.isPlaying()) seaPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any exception here is only printed, so resuming still goes on to register the sensor.
        try {
            updateBottleCount();
            MessageService.cancelNotification();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (sensorManager != null) {
            // Registered at game rate in onResume and removed in onPause, so shakes count only
            // while the screen is in the foreground.
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    final void updateBottleCount() {
        // The beach shows at most eight bottles: 12 queued drifts show 8, and 5 show 5. Nothing
        // changes while MessageService has no instance.
        if (MessageService.getInstance() != null) {
            int count = MessageService.getInstance().bottleDrifts.size();
            int max = 8;
            if (count <= 8) max = count;
            beachLayout.setBeachBottleCount(max);
        }
    }

    @Override
    public boolean onAck(JSONObject message, int status_code, String description) {
        return false;
    }

    @Override
    public boolean onMessage(JSONObject message) {
        boolean notify = false;

        // The fun field picks the branch; a missing field gives an empty string and matches none.
        String fun = message.optString("fun");

        if ("bottle_drift".equals(fun)) {
            // A drifting bottle refreshes the beach count and plays the arrival sound unless it is
            // already playing.
            updateBottleCount();

            if (driftPlayer != null && !driftPlayer.isPlaying()) {
                driftPlayer.start();
            }
            return true;

        } else if ("bottle_get".equals(fun)) {
            // Only a non-empty msg_c is acted on. A positive count is taken from the stored money,
            // floored at zero (money 3, count 5 leaves 0), then a toast shows; a count of zero or
            // less shows a different toast.
            String msg_c = message.optString("msg_c");
            if (msg_c != null && msg_c.length() > 0) {
                int count = message.optInt("count");
                if (count > 0) {
                    int money = Preferences.getInstance().getMoney();
                    money = money - count;
                    if (money < 0) money = 0;
                    Preferences.getInstance().setMoney(money);
                    String str = "\u521a\u624d\u7684\u4e00\u6b21\u635e\u74f6\u5b50\u6d88\u8017" + count
                            + "\u6f02\u6d41\u5e01";
                    Toast.makeText(ActivityDriftBottle.this, str, Toast.LENGTH_SHORT).show();
                } else {
                    String str = "\u6d77\u91cc\u7684\u74f6\u5b50\u4e0d\u591a\u4e86\uff0c\u7b49\u4f1a\u518d\u6765\u635e\u5427";
                    Toast.makeText(ActivityDriftBottle.this, str, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        } else if ("msg".equals(fun)) {
            notify = true;

        } else if ("bottle_pick".equals(fun)) {
            String from = message.optString("from");
            // A picked bottle marks the badge only when its from value is exactly 36 characters
            // long.
            if (from != null && from.length() == 36) {
                notify = true;
            }
        }

        if (notify) {
            TextView badge = (TextView) findViewById(R.id.unread_count);
            // The running unread count is kept in the badge's tag, not parsed from its text: an
            // empty tag starts at 1 and each later message adds one.
            Integer num = (Integer) badge.getTag();
            if (num == null) {
                num = 1;
            } else {
                num++;
            }
            badge.setText("" + num);
            badge.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
            badge.setTag(num);
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (R.id.button_list == v.getId()) {
            startActivity(new Intent(this, ActivityBottleList.class));
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        } else if (R.id.button_starttimebottle == v.getId()) {
            // driftPending blocks a second make-bottle screen until onActivityResult handles
            // request code 1.
            if (!driftPending) {
                driftPending = true;
                Intent intent = new Intent(this, MakeBottleActivity.class);
                startActivityForResult(intent, 1);
            }
        } else if (R.id.img_user == v.getId()) {
            startActivity(new Intent(this, SettingActivity.class));
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        } else if (R.id.btn_friends == v.getId()) {
            startActivity(new Intent(this, ActivityFriendList.class));
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        }
    }

    public void loadBottles() {
        new LoadBottlesThread(this).start();
    }

    final void createDriftFolder() {
        try {
            // Makes a driftbottle folder on external storage plus an empty .nomedia file, which
            // keeps the media scanner out of it; any failure is only printed.
            String folder = Environment.getExternalStorageDirectory().toString()
                    + "/driftbottle";
            File f = new File(folder);
            if (!f.exists()) {
                f.mkdir();
            }
            File nomedia = new File(f, ".nomedia");
            if (!nomedia.exists())
                nomedia.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIndexChanged(int index) {
        // The tapped message is removed from the shared list before the count refresh, so the
        // beach shows one bottle fewer. Messages with subfun info open ShowInfoBottleActivity with
        // no result; all others open ShowBottleActivity under request code 2.
        JSONObject message = (JSONObject) MessageService.getInstance().bottleDrifts
                .remove(index);
        updateBottleCount();

        if ("info".equals(message.optString("subfun"))) {
            Intent intent = new Intent(ActivityDriftBottle.this,
                    ShowInfoBottleActivity.class);
            intent.putExtra("message", message.toString());
            startActivity(intent);
        } else {
            Intent intent = new Intent(ActivityDriftBottle.this,
                    ShowBottleActivity.class);
            intent.putExtra("message", message.toString());
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Only the sea track's completion matters; nine seconds later DriftSoundEndRunnable runs.
        if (seaPlayer == player) {
            handler.postDelayed(new DriftSoundEndRunnable(this), 9000);
        }
    }

    void scheduleShake(boolean active) {
        // The shake is scheduled two seconds ahead, carrying the active flag to
        // ScheduledShakeRunnable.
        handler.postDelayed(new ScheduledShakeRunnable(this, active), 2000);
    }

    final void requestBottleDrift(boolean online) {
        new FetchBottleTask(this, online).execute();
    }

    final void showFreeLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "\u4f60\u4eca\u592910\u6b21\u514d\u8d39\u7684\u6447\u4e00\u6447\u635e\u74f6\u5b50\u529f\u80fd\u5df2\u7ecf\u7528\u5b8c\uff0c\u8981\u7ee7\u7eed\u6447\u4e00\u6447\u635e\u74f6\u5b50\uff0c\u8bf7\u8d2d\u4e70\u6f02\u6d41\u5e01\u5427";
        builder.setMessage(msg);

        String str_ok = this.getResources().getString(R.string.aalert_btn_ok);
        String str_quit = this.getResources().getString(R.string.aalert_btn_quit);
        builder.setPositiveButton(str_ok,
                new MoneyOpenListener(ActivityDriftBottle.this));
        builder.setNegativeButton(str_quit,
                new DriftDismissListener(ActivityDriftBottle.this));
        AlertDialog alert = builder.create();
        // The dialog cannot be dismissed by back; the user must choose MoneyOpenListener or
        // DriftDismissListener.
        alert.setCancelable(false);
        alert.show();
    }
}
