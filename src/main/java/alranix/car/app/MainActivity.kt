/*
 * Shows live video from a Wi-Fi camera device through UFOSDK and drives the connection, preview,
 * recording and a reverse state around it. onCreate registers this activity for all three SDK
 * callbacks and starts wifiReceiver, which scans, joins an SSID matching WifiHelper.getTag() and
 * calls sdk.connect. connectStateChange opens the video when connected, or schedules a reconnect
 * while the activity is alive. onResume and onPause open and close the preview, and onStateEvent
 * toggles reverseActive. The flags alive, resumed and reverseActive are shared by the callbacks
 * and the runnables posted to handler, which re-check them when they run.
 */
package alranix.car.app

import android.Manifest.permission
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import alranix.car.app.fcar.R
import alranix.car.app.prefs.AppSettings
import alranix.car.app.prefs.WifiHelper
import alranix.ufo.sdk.UFOSDK
import alranix.ufo.sdk.view.GLRGBView
import java.util.regex.Pattern

class MainActivity : AppCompatActivity(), UFOSDK.UFOSDKCallback, UFOSDK.UFOSDKStateEventCallback, UFOSDK.UFOSDKTimeAliveCallback {
    /**
     * Set when the state event checked in onStateEvent arrives with arg1 0, and cleared on any
     * other arg1; recordRunnable needs it.
     */
    private var reverseActive = false
    /**
     * True from the end of onResume until onPause; only then are frames drawn and does the delayed
     * recording start.
     */
    private var resumed = false
    /**
     * True from onCreate until onDestroy, so reconnect attempts stop once the activity is
     * destroyed.
     */
    private var alive = false
    /**
     * Reset to 0 by startRecording and raised by one on each onAliveTimeout while recording.
     */
    private var recordSeconds = 0
    val logTag = "Car LOG: "
    private val sdk: UFOSDK = UFOSDK.shareInstance()
    /**
     * A Handler built without a Looper binds to the creating thread, so these runnables and label
     * updates run on the UI thread.
     */
    private val handler = Handler()
    private val topBar by lazy { findViewById<View>(R.id.topBar) }
    private val ivFile by lazy { findViewById<ImageView>(R.id.ivFile) }
    private val ivMirror by lazy { findViewById<ImageView>(R.id.ivMirror) }
    private val ivWIFI by lazy { findViewById<ImageView>(R.id.ivWIFI) }
    private val ivCtrl by lazy { findViewById<ImageView>(R.id.ivCtrl) }
    private val ivRecord by lazy { findViewById<ImageView>(R.id.ivRecord) }
    private val tvTime by lazy { findViewById<TextView>(R.id.tvTime) }
    private val ivReverse by lazy { findViewById<ImageView>(R.id.ivReverse) }
    private val glVideo by lazy { findViewById<GLRGBView>(R.id.glVideo) }
    private val hideTopBarRunnable = Runnable { topBar.visibility = View.GONE }
    /**
     * Checked again after the 2-second delay, so a reverse that ended or a pause in the meantime
     * starts no recording.
     */
    private val recordRunnable = Runnable { if (resumed && reverseActive) startRecording() }
    /**
     * Posted 1000 ms after a disconnect; checking at run time skips the connect if the activity is
     * gone or the link is back.
     */
    private val reconnectRunnable = Runnable { if (alive && !sdk.isConnected) sdk.connect(this)}
    /**
     * Handles three broadcasts in a chain: Wi-Fi enabled starts a scan, scan results join a
     * matching network, and a connected Wi-Fi network with a matching SSID starts the SDK
     * connection.
     */
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action
            if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                // The extra is cast straight to NetworkInfo; only a connected Wi-Fi network whose
                // SSID matches the tag leads to sdk.connect.
                val info = intent.getParcelableExtra<Parcelable>(ConnectivityManager.EXTRA_NETWORK_INFO) as NetworkInfo
                if (info.type == ConnectivityManager.TYPE_WIFI) {
                    if (NetworkInfo.State.CONNECTED == info.state) {
                        val ssid = WifiHelper.getConnectedSsid(this@MainActivity)
                        Log.e(logTag, "onReceive $intent  ssid: $ssid")
                        if (matchesPattern(ssid, WifiHelper.getTag())) {
                            sdk.connect(context)
                        }
                    }
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION == action) {
                // A missing extra reads as 0, which is not WIFI_STATE_ENABLED, so no scan starts.
                val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)
                Log.d(logTag, "onReceive intent: $intent   state: $state")
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    // 开始扫描wifi
                    WifiHelper.getWifiManager(this@MainActivity).startScan()
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == action) {
                // Joining here fires a connectivity broadcast, which the first branch turns into
                // sdk.connect.
                var ssid = WifiHelper.findMatchingSsid(this@MainActivity, WifiHelper.getTag())
                if (ssid != null && !ssid.contains("null")) {
                    WifiHelper.connectToNetwork(this@MainActivity, ssid)
                }
                // Builds a log line only; nothing depends on it.
                val text = "onReceive ssid :" + ssid + "" +
                        "  ,(" + ssid+ " == " + ") ssid :" + WifiHelper.getConnectedSsid(this@MainActivity)
                Log.e(logTag, text)
            }
        }
    }

    private fun requestAppPermissions(activity: Activity) {
        val permissions = arrayOf<String>(
            permission.CHANGE_WIFI_STATE,
            permission.ACCESS_COARSE_LOCATION,
            permission.WRITE_EXTERNAL_STORAGE
        )
        // Request code 0; onRequestPermissionsResult does not check the code.
        ActivityCompat.requestPermissions(activity, permissions, 0)
    }

    /**
     * The tag is compiled as a regex on each call, and find() matches anywhere, so the tag "CAR"
     * accepts the SSID "MyCAR_01".
     */
    private fun matchesPattern(ssid: String?, pattern: String): Boolean {
        val regex = Pattern.compile(pattern)
        val matcher = regex.matcher(ssid)
        return matcher.find()
    }

    private fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }

    /**
     * Mirror, Wi-Fi and record restart the 8-second hide timer; file and settings open other
     * activities.
     */
    private fun setupClickListeners() {
        ivFile.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    MediaActivity::class.java
                )
            )
        }
        ivMirror.setOnClickListener {
            sdk.videoMirror()
            scheduleHideTopBar()
        }
        ivWIFI.setOnClickListener {
            if (!sdk.isConnected) WifiHelper.openWifiSettings(this)
            scheduleHideTopBar()
        }
        ivCtrl.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    SetttingActivity::class.java
                )
            )
        }
        // Only shows a hidden bar; unlike scheduleHideTopBar it does not remove a hide that is
        // already pending.
        glVideo.setOnClickListener {
            if (topBar.visibility == View.GONE) {
                topBar.visibility = View.VISIBLE
                handler.postDelayed(hideTopBarRunnable, 8000)
            }
        }
        ivRecord.setOnClickListener {
            if (sdk.isRecordOpened) {
                stopRecording()
            } else {
                startRecording()
            }
            scheduleHideTopBar()
        }
    }

    private fun startVideo() {
        // Passes 0 when isHdPreview is true and 3 otherwise, with glVideo as the render target.
        sdk.openVideo(
            if (AppSettings.instance.isHdPreview(this)) 0 else 3,
            glVideo
        )
    }

    private fun scheduleHideTopBar() {
        // Removing first keeps a single pending hide, so the bar hides 8 s after the last tap.
        handler.removeCallbacks(hideTopBarRunnable)
        handler.postDelayed(hideTopBarRunnable, 8000)
    }

    private fun startRecording() {
        // Does nothing without an open video; a recording already open keeps its counter and
        // label.
        if (!sdk.isVideoOpened) return
        if (!sdk.isRecordOpened) {
            sdk.openRecord(25)
            // Starts the count from zero so onAliveTimeout shows the time since this start.
            recordSeconds = 0
            tvTime.text = "00:00"
        }
    }

    private fun stopRecording() {
        if (sdk.isRecordOpened) {
            sdk.closeRecord()
            tvTime.text = ""
        }
    }

    private fun configureSdk() {
        sdk.setSDKCallback(this)
        sdk.setSDKStateEventCallback(this)
        sdk.setSDKTimeAliveCallback(this)
        sdk.setUser("demo_user")
        sdk.setPwd("YOUR_PASSWORD")
        sdk.setFileDirectory("FCar")
    }

    /**
     * Brings this activity to the front through a PendingIntent with SINGLE_TOP and NEW_TASK; used
     * when a reverse starts while the activity is not resumed.
     */
    private fun relaunchActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        pendingIntent.send()
    }

    /**
     * 3725 gives hour 1, min 2, sec 5, so "01:02:05"; 125 gives "02:05". Hours are not capped at
     * 24.
     */
    fun formatTime(seconds: Int): String {
        val sec = seconds % 60
        val min = seconds / 60 % 60
        val hour = seconds / 3600
        return if (hour > 0) {
            String.format("%02d:%02d:%02d", hour, min, sec)
        } else {
            String.format("%02d:%02d", min, sec)
        }
    }

    override fun connectStateChange(connected: Boolean) {
        Log.e(logTag, "connectStateChange$connected")
        if (connected) {
            glVideo.visibility = View.VISIBLE
            handler.postDelayed(hideTopBarRunnable, 8000)
            startVideo()
            ivWIFI.setImageResource(R.drawable.btn_wifi_connect)
        } else {
            glVideo.visibility = View.GONE
            // With the video hidden, the bar stays visible until the next connection posts the
            // hide again.
            handler.removeCallbacks(hideTopBarRunnable)
            topBar.visibility = View.VISIBLE
            ivWIFI.setImageResource(R.drawable.btn_wifi_disconnect)
            // A dropped connection ends any recording before a reconnect is queued.
            stopRecording()
            if (alive) {
                handler.postDelayed(reconnectRunnable, 1000)
            }
        }
    }

    /**
     * Each callback adds one second whatever aliveTime holds; the label change is posted to the UI
     * thread.
     */
    override fun onAliveTimeout(aliveTime: Int) {
        if (sdk.isRecordOpened) {
            recordSeconds++
            handler.post(Runnable {
                tvTime.text = formatTime(recordSeconds)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // The click listeners must be set before the lazy views are used anywhere else in this
        // method.
        requestAppPermissions(this)
        setupClickListeners()
        // Set before the SDK callbacks are wired so a disconnect in the meantime can queue a
        // reconnect.
        alive = true
        configureSdk()
        Log.e(logTag, " onCreate")
        val filter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // Registered before Wi-Fi may be enabled below, so the enable broadcast that starts the
        // scan is received.
        registerReceiver(wifiReceiver, filter)
        if (AppSettings.instance.isWifiAutoOpen(this)) {
            WifiHelper.setWifiEnabled(this, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared first so a pending reconnectRunnable does nothing.
        alive = false
        sdk.setSDKCallback(null)
        sdk.disconnect()
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wifiReceiver)
        if (AppSettings.instance.isWifiAutoClose(this)) {
            WifiHelper.setWifiEnabled(this, false)
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        glVideo.onPause()
        stopRecording()
        if (sdk.isConnected) {
            sdk.closeVideo()
        }
        handler.removeCallbacks(hideTopBarRunnable)
        Log.e(logTag, " onPause" + Build.VERSION.SDK_INT)
        // O_MR1 is API 27, so from API 28 the link is also dropped on pause and onResume connects
        // again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            sdk.disconnect()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One toast per refused permission, so three refusals show three toasts.
        for (grantResult in grantResults) {
            // Each permission that is refused shows its own toast.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.tip_deny_permission)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        glVideo.onResume()
        // The overlay shown by ivReverse follows the isLineVisible setting on every resume.
        val visibility: Int = if (AppSettings.instance.isLineVisible(this)) View.VISIBLE else View.GONE
        ivReverse.visibility = visibility
        // When not connected, the video starts later in connectStateChange once the connection
        // succeeds.
        if (sdk.isConnected) {
            startVideo()
            handler.postDelayed(hideTopBarRunnable, 8000)
        } else {
            sdk.connect(this)
        }
        Log.e(logTag, " onResume")
        // Set last, so frames and the delayed recording are only enabled after the preview is set
        // up.
        resumed = true
    }

    override fun onStateEvent(msg: Message) {
        // Only the low 16 bits of what are compared, so a what carrying extra high bits still
        // matches.
        if (msg.what.toShort() == 0x8F19.toShort()) {
            if (msg.arg1 == 0) {
                // Repeats of the same arg1 are ignored through reverseActive, so the recording and
                // relaunch happen once per reverse.
                if (!reverseActive) {
                    reverseActive = true
                    handler.postDelayed(recordRunnable, 2000)
                    if (!resumed) {
                        relaunchActivity()
                    }
                }
            } else if (reverseActive) {
                reverseActive = false
                // Sends the whole task to the background when the reverse ends.
                moveTaskToBack(true)
            }
            Log.e(logTag, "  reverse: " + msg.arg1 + " , " + reverseActive + " , " + resumed)
        }
    }

    override fun onVideoData(timestamp: Long, bytes: ByteArray?, width: Int, height: Int) {
        // The frame is drawn only while resumed, from the timestamp and size.
        if (resumed) glVideo.displayVideo(timestamp, width, height)
    }
}
