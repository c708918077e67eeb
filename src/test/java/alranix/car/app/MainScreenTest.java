/*
 * Robolectric tests of MainActivity against the LiveCamera rule, which the whole class shares.
 * Each test starts the app and waits for a logged-in link with live frames. It then drives taps,
 * settings, Wi-Fi broadcasts or camera events, and checks both the screen and the command lines
 * the camera counted. closeApp tears the activity down and waits until the camera sees the links
 * closed; it runs after each test and between two starts within one test.
 */
package alranix.car.app;

import static alranix.ufo.sdk.LiveCamera.runUntil;
import static alranix.ufo.sdk.LiveCamera.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import alranix.car.app.fcar.R;
import alranix.car.app.prefs.AppSettings;
import alranix.car.app.prefs.WifiHelper;
import alranix.ufo.sdk.LiveCamera;
import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.view.GLBaseView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @ClassRule
    public static final LiveCamera camera = new LiveCamera();
    private final UFOSDK sdk = UFOSDK.shareInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void closeApp() throws Exception {
        // Null when a test has already closed the app itself and cleared the field.
        if (controller != null) controller.pause().stop().destroy();
        camera.awaitLinksClosed(sdk);
    }

    private MainActivity start() {
        // Forgets earlier lines so that counts cover only this start.
        camera.lines.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app and waits for live video from the camera. */
    private MainActivity startLive() throws InterruptedException {
        MainActivity activity = start();
        // All three must hold: the SDK reports a connection, the video is open, and the view has
        // been given a frame.
        runUntil("live video", () -> sdk.isConnected() && sdk.isVideoOpened() && videoSize(activity) != null);
        return activity;
    }

    /** The size of the last frame the video view was given, or null. */
    private static String videoSize(MainActivity activity) {
        try {
            GLBaseView view = activity.findViewById(ViewIds.Ids.glVideo);
            // Reads GLBaseView's protected size fields, which displayVideo sets for every frame it
            // is given.
            Field width = GLBaseView.class.getDeclaredField("mVideoWidth"), height = GLBaseView.class.getDeclaredField("mVideoHeight");
            width.setAccessible(true);
            height.setAccessible(true);
            // A width of 0 means no frame has arrived yet.
            return width.getInt(view) > 0 ? width.getInt(view) + "x" + height.getInt(view) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int wifiIcon(MainActivity activity) {
        // Returns the resource id the icon's drawable was created from, so it can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(ViewIds.Ids.ivWIFI)).getDrawable()).getCreatedFromResId();
    }

    private static String time(MainActivity activity) {
        return ((TextView) activity.findViewById(ViewIds.Ids.tvTime)).getText().toString();
    }

    @Test
    public void connectsAndShowsLiveVideoOnTheChannelTheHdSettingPicks() throws Exception {
        MainActivity activity = startLive();
        // Exactly one login carrying the user and password, and one 0x0F11 request with value 0
        // while the HD setting is on.
        assertEquals(1, camera.count("command 0x0F10 index 0 content \"demo_userYOUR_PASSWORD\""));
        assertEquals(1, camera.count("command 0x0F11 index 0 value 0"));
        // Value 0 yields 1280 by 720 frames; value 3, sent after HD is turned off below, yields
        // 640 by 480.
        assertEquals("1280x720", videoSize(activity));
        assertEquals(R.drawable.btn_wifi_connect, wifiIcon(activity));
        View topBar = activity.findViewById(ViewIds.Ids.topBar);
        // Eight seconds without input hides the top bar, and a tap on the video brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, topBar.getVisibility());
        activity.findViewById(ViewIds.Ids.glVideo).performClick();
        assertEquals(View.VISIBLE, topBar.getVisibility());
        // Closed here so the second start below begins with no links; @After then closes that
        // second one.
        closeApp();

        AppSettings.instance.setHdPreview(context, false);
        activity = startLive();
        assertEquals(1, camera.count("command 0x0F11 index 0 value 3"));
        assertEquals("640x480", videoSize(activity));
    }

    @Test
    public void aDroppedLinkShowsDisconnectedStopsRecordingAndLogsInAgain() throws Exception {
        MainActivity activity = startLive();
        activity.findViewById(ViewIds.Ids.ivRecord).performClick();
        assertTrue(sdk.isRecordOpened());
        // Logins so far, so the reconnect below can be told apart.
        int logins = camera.count("command 0x0F10 index 0");
        camera.send("drop");
        waitFor("the disconnect", () -> !sdk.isConnected() && wifiIcon(activity) == R.drawable.btn_wifi_disconnect);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.Ids.topBar).getVisibility());
        // The drop also ends the recording and clears its timer text.
        assertTrue(!sdk.isRecordOpened() && time(activity).isEmpty());
        // No new login within 900 ms of main-looper time plus 300 ms of real time, so the retry
        // waits before logging in again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(300);
        assertEquals(logins, camera.count("command 0x0F10 index 0"));
        // Exactly one more login follows after that.
        runUntil("the next login", () -> sdk.isConnected() && camera.count("command 0x0F10 index 0") == logins + 1);
    }

    @Test
    public void recIsARecordingThatThePlayerOpens() throws Exception {
        MainActivity activity = startLive();
        activity.findViewById(ViewIds.Ids.ivRecord).performClick();
        // The timer starts at 00:00 and counts up while recording.
        assertEquals("00:00", time(activity));
        runUntil("some seconds of recording", () -> "00:04".equals(time(activity)));
        activity.findViewById(ViewIds.Ids.ivRecord).performClick();
        assertTrue(!sdk.isRecordOpened() && time(activity).isEmpty());

        // Index 0 is taken as the recording just made, in the FCar/video folder.
        File video = sdk.getRecordFiles().get(0);
        assertTrue(video.getParent().endsWith("FCar/video") && video.getName().endsWith(".mp4"));
        // The thumbnail is written beside the video, under the same name with .jpg.
        File thumbnail = new File(video.getPath().replace(".mp4", ".jpg"));
        waitFor("the thumbnail", thumbnail::exists);
        Thread.sleep(500);
        Intent play = new Intent(context, PlayerActivity.class).putExtra("path", video.getPath());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String total = ((TextView) player.findViewById(ViewIds.Ids.tvTotalTime)).getText().toString();
        // The player's total time must read 00:01 to 00:04 for a recording stopped at about four
        // seconds; the text doubles as the failure message.
        assertTrue(total, total.matches("00:0[1-4]"));
        player.getPlayer().stop();
    }

    @Test
    public void mirrorReachesTheCamera() throws Exception {
        MainActivity activity = startLive();
        activity.findViewById(ViewIds.Ids.ivMirror).performClick();
        // One mirror tap sends command 0x0F23 with index 1, exactly once.
        waitFor("the mirror command", () -> camera.count("command 0x0F23 index 1") == 1);
    }

    @Test
    public void wifiSettingsScanJoinConnectAndSwitching() throws Exception {
        // With both switches on, the app turns Wi-Fi on when it starts and off once it closes.
        AppSettings.instance.setWifiAutoOpen(context, true);
        AppSettings.instance.setWifiAutoClose(context, true);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is off beforehand, so the check after start shows the app turned it on.
        wifi.setWifiEnabled(false);
        MainActivity activity = startLive();
        assertTrue(wifi.isWifiEnabled());

        camera.send("drop");
        waitFor("the disconnect", () -> !sdk.isConnected() && wifiIcon(activity) == R.drawable.btn_wifi_disconnect);
        activity.findViewById(ViewIds.Ids.ivWIFI).performClick();
        // While disconnected, the Wi-Fi icon opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "", -50, 2412),
                ShadowScanResult.newInstance("BOYOCAM-1234", "00:11:22:33:44:66", "", -40, 2437)));
        // Of the two scan results the app joins the second, and the saved SSID carries the
        // surrounding quotes WifiConfiguration uses.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"BOYOCAM-1234\"", joined.SSID);
        // When adding a network fails, connectToNetwork returns false and no other network is
        // enabled.
        shadowOf(wifi).setAddNetworkFailure();
        assertFalse(WifiHelper.INSTANCE.connectToNetwork(context, "BOYOCAM-5678"));
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        int logins = camera.count("command 0x0F10 index 0");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("BOYOCAM-1234");
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // Reports a connected Wi-Fi network with the joined SSID, which must lead to exactly one
        // new login.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        waitFor("a login on joining the camera's Wi-Fi", () -> sdk.isConnected() && camera.count("command 0x0F10 index 0") == logins + 1);

        closeApp();
        // Cleared so that @After doesn't close the app a second time.
        controller = null;
        assertTrue(!wifi.isWifiEnabled());
    }

    @Test
    public void reverseBringsTheAppUpAndRecordsThenSendsItBack() throws Exception {
        MainActivity activity = startLive();
        // Hidden at first; it shows after the line setting is turned on and the camera reports
        // reverse.
        assertEquals(View.GONE, activity.findViewById(ViewIds.Ids.ivReverse).getVisibility());
        AppSettings.instance.setLineVisible(context, true);
        int links = camera.count("link from");
        // Pausing and stopping drops the link; the app then links again, with video, while still
        // in the background.
        controller.pause().stop();
        waitFor("the link dropped on pause", () -> camera.count("link closed") == 1);
        runUntil("the link and video again in the background",
                () -> camera.count("link from") == links + 1 && sdk.isConnected() && sdk.isVideoOpened());

        camera.send("reverse on");
        // A reverse event from the camera starts MainActivity, bringing the app to the front.
        runUntil("the app brought to the front", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // After resuming, the reverse view is visible and recording begins on its own.
        controller.restart().resume();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.Ids.ivReverse).getVisibility());
        runUntil("a recording", sdk::isRecordOpened);

        camera.send("reverse off");
        // When reverse ends, the app moves its task to the back.
        runUntil("the task sent back", () -> shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void eachRefusedPermissionShowsTheTip() throws Exception {
        MainActivity activity = startLive();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The three permissions are requested together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        activity.onRequestPermissionsResult(0, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Two of the three were refused, so the tip toast shows twice.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.tip_deny_permission), ShadowToast.getTextOfLatestToast());
    }
}
