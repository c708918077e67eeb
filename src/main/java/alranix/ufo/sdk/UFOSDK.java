/*
 * Drives a Wi-Fi camera device as a process-wide singleton. connect starts a TcpSocketThread,
 * socketDidConnected sends the login, and received bytes go through StreamParser into onData.
 * onData splits data by kind: audio goes to the player and recorder, video frames go to the
 * decoder and recorder, and command replies go to handleCommand, which updates the connect, video,
 * audio, file and record state fields. Open calls only set a requested state and send a request,
 * and the device's reply completes the change, with connectState 4 meaning logged in.
 * Connect-state changes and handleCommand events are posted to the main-thread Handler, while
 * sendStateEvent and the keep-alive callback run on the calling thread.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import alranix.ufo.sdk.codec.AdpcmCodec;
import alranix.ufo.sdk.media.AudioPlayer;
import alranix.ufo.sdk.media.DecoderBase;
import alranix.ufo.sdk.media.FFmpegDecoderThread;
import alranix.ufo.sdk.media.MediaCodecDecoder;
import alranix.ufo.sdk.media.RecorderThread;
import alranix.ufo.sdk.network.TcpSocketThread;
import alranix.ufo.sdk.network.UdpReceiver;
import alranix.ufo.sdk.network.UdpSender;
import alranix.ufo.sdk.stream.BitUtil;
import alranix.ufo.sdk.stream.FileUtils;
import alranix.ufo.sdk.stream.ResolutionTable;
import alranix.ufo.sdk.stream.StreamParser;
import alranix.ufo.sdk.stream.VideoSorter;
import alranix.ufo.sdk.view.GLBeautyRGBView;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.GLYUVView;
import alranix.ufo.sdk.view.VTextureView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements both listener interfaces so that the socket thread and the parser call back into this
 * one object.
 */
public final class UFOSDK implements TcpSocketThread.SocketListener, StreamParser.StreamListener {

    /**
     * Root folder for saved pictures and recordings. initUserConfig changes it for USER_CX_STAR,
     * and setFileDirectory may replace it later.
     */
    private String fileDirectory = "/DCIM/UFO";
    private String user, password, ssidFilter;
    private View videoView;

    /**
     * Fixed here, so the constructor always sets user and password for USER_GD unless setUser and
     * setPwd override them.
     */
    private UserType userType = UserType.USER_GD;
    private UFOSDKCallback sdkCallback;
    private UFOSDKTimeAliveCallback timeAliveCallback;
    private UFOSDKStateEventCallback stateEventCallback;

    private int channel = 1;

    /**
     * streamType, videoWidth and videoHeight are set by onVideoInfoChange and passed to each new
     * decoder and recorder. A width or height of 0 means no frame size is known yet.
     */
    private int streamType;
    private int videoWidth, videoHeight;
    /**
     * 0 when no local recording runs, 2 while openRecord's RecorderThread runs.
     */
    private int recordState;
    private boolean videoFromUdp = true;
    /**
     * 0 when off, 1 after openVideo sends its request, 2 once startDecode runs. It is also set
     * directly from the device's video-state reply.
     */
    private int videoState;
    private int audioState;
    private int videoTimestamp;
    private int connectState; // 0 default 2 connecting 4 connected
    private int fileState; // tf file playback state
    /**
     * Set from byte 7 of a connect-state reply, and chooses which command didLostVideoData sends.
     */
    private boolean hdStream;

    private RecorderThread recorder;
    private TcpSocketThread connectionThread;
    private StreamParser streamParser;
    private UdpReceiver videoReceiver;
    private DecoderBase videoDecoder;
    private UdpSender flyControl;
    private AudioPlayer audioPlayer;

    public static String getSDKVersion() {
        return "V9.1";
    }

    public static final String SDK_LOG_TAG = "SDK_LOG_TAG: ";

    /**
     * Called with a TF file-state reply. The same value also drives onVideoStateChanged and
     * onAudioStateChanged, so state 2 restarts audio playback and, when a frame height is known,
     * decoding. State 0 stops both.
     */
    private void updateState(int state) {
        Log.e(SDK_LOG_TAG, " state " + state);
        this.fileState = state;
        onVideoStateChanged(state);
        onAudioStateChanged(state);
    }

    /**
     * Copies the reply into a Message (what = command, arg1 and arg2 = bytes 5 and 6) and delivers
     * it on the main thread. Nothing is built when no state-event callback is set.
     */
    private void postStateEvent(int cmd, int index, int status, Object data) {
        if (this.stateEventCallback != null) {
            final Message message = Message.obtain();
            message.what = cmd;
            message.arg1 = index;
            message.arg2 = status;
            message.obj = data;
            SingletonHolder.mainHandler.post(new Runnable() {
                @Override public void run() {
                    stateEventCallback.onStateEvent(message);
                }
            });
        }
    }

    /**
     * Unlike postStateEvent, calls the callback directly, so it runs on the thread that delivered
     * the data.
     */
    private void sendStateEvent(int cmd, byte[] data) {
        final Message message = Message.obtain();
        message.what = cmd;
        message.obj = data;

        if (this.stateEventCallback != null)
            this.stateEventCallback.onStateEvent(message);
    }


    /**
     * Sorts newest first. The comparator returns 1 when the first file is older, so files modified
     * at 100 and 200 sort as 200, 100. Equal times keep their order because Collections.sort is
     * stable.
     */
    private void sortByModifiedDesc(List<File> files) {
        // sort
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return compareByModified(o1, o2);
            }

            private int compareByModified(File fa, File fb) {
                return fa.lastModified() < fb.lastModified() ? 1 : (fa.lastModified() > fb.lastModified() ? -1 : 0);
            }
        });
    }

    /**
     * Indexes past the end read as 0, so short packets still produce an event. Bytes are signed,
     * so 0xFF reads as -1.
     */
    private static int byteAt(byte[] data, int index) {
        return index < data.length ? data[index] : 0;
    }

    private void handleCommand(byte[] data) {
        if (data == null || data.length < 3) {
            return;
        }
        // The command is the short starting at offset 1, so at least 3 bytes are needed. The case
        // labels are cast to short because values such as 0x8F46 are negative as shorts.
        short cmd = (short) BitUtil.readShort(data, 1);
        switch (cmd) {
            case (short) 0x8F46: // tf file state
                {
                if (data.length > 5) {
                    updateState(data[5]);
                }
                return;
            }
            case (short) 0x8F10:{ // connect state
                // Only a 10-byte reply is used: byte 5 is the new connect state, and a nonzero
                // byte 7 turns on hdStream.
                if (data.length == 10) {
                    setConnectState(data[5]);
                    hdStream = (data[7] & 0xFF) != 0;
                }
                return;
                }
            case (short) 0x8F11: // video state
                if (data.length == 10) {
                    Log.e("videoState : ", "state : " + (int) data[5] + " error = " + (int) data[6]);
                    // A negative byte 6 leaves videoState unchanged; the event is posted either
                    // way.
                    if (data[6] >= 0) {
                        videoState = data[5];
                    }
                }
                postStateEvent(cmd, byteAt(data, 5), byteAt(data, 6), data);
                return;
            // Unlike the other replies, this one posts no event.
            case (short) 0x8F12: // audio state
                if (data.length == 10) {
                    onAudioStateChanged(data[5]);
                }
                return;
            case (short) 0x8F51: // snapshot
                {
                    // Does nothing when video is not running, but the event is still posted.
                    snapshot();
                    postStateEvent(cmd, byteAt(data, 5), byteAt(data, 6), data);
                    return;
                }
            case (short) 0x8F52:{ // record
                if (data.length > 6) {
                    // Byte 5 equal to 1 starts a local recording; any other value stops one.
                    if (data[5] == 1) {
                        openRecord();
                    } else {
                        closeRecord();
                    }
                }
                postStateEvent(cmd, byteAt(data, 5), byteAt(data, 6), data);
                return;
                }
            default:{
                postStateEvent(cmd, byteAt(data, 5), byteAt(data, 6), data);
                }
        }
    }

    /**
     * Returns true when connecting must stop: the SSID is missing, contains "0x" or "unknown
     * ssid", or does not match ssidFilter. Returns false only on a match. For a missing SSID it
     * also reports a disconnected state to sdkCallback 5000 ms later on the main thread.
     */
    private boolean checkWifiSsid(Context context) {
        boolean failed = true;
        String ssid = getWifiSsid(context);
        if (ssid == null || ssid.contains("0x") || ssid.contains("unknown ssid")) {
            Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is null !");
            SingletonHolder.mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (sdkCallback != null) {
                        sdkCallback.connectStateChange(false);
                    }
                }
            }, 5000);
        } else if (Pattern.compile(this.ssidFilter).matcher(ssid).find()) {
            failed = false;
        } else {
            Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is not support !");
        }
        return failed;
    }

    private boolean isValidSsid(String ssid) {
        // 1 to 32 printable ASCII characters.
        if (ssid.length() < 1 || ssid.length() > 32) {
            return false;
        }
        // The pattern is anchored, so find succeeds only if every character lies between space and
        // tilde. Together with the length check, a name of 33 characters or one with a tab is
        // refused.
        return Pattern.compile("^[\\x20-\\x7e]*$").matcher(ssid).find();
    }

    private String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();

        if (info == null) {
            return null;
        } else {
            String ssid = info.getSSID();
            if (ssid != null) {
                // WifiInfo reports the SSID in double quotes, and all quote characters are
                // removed.
                ssid = ssid.replaceAll("\"", "");
            }
            return ssid;
        }
    }


    /**
     * Runs after the socket closes. It drops the connection thread so that connect builds a new
     * one, closes fly control and the video socket, and clears the parser. Setting connectState to
     * 0 lets connect run again and tells sdkCallback the device is disconnected.
     */
    private void reset() {
        connectionThread.stop();
        connectionThread = null;
        closeFlyCtrl();
        if (videoReceiver != null) {
            videoReceiver.closeSocket();
            // A zero size keeps onVideoStateChanged from restarting a decoder until
            // onVideoInfoChange supplies a new size.
            videoWidth = videoHeight = 0;
        }
        if (this.streamParser != null) {
            this.streamParser.reset();
        }
        videoState = 0;
        fileState = 0;
        setConnectState(0);
    }

    private void setConnectState(int connectState) {
        this.connectState = connectState;
        // Reaching 4 sends the first keep-alive at once.
        if (connectState == 4) {
            socketKeepAlive();
        }
        if (this.sdkCallback != null) {
            // The posted task reads connectState when it runs, not the value passed here, so
            // several quick changes may each report the latest state.
            SingletonHolder.mainHandler.post(new Runnable() {
                @Override public void run() {
                    if (sdkCallback != null) {
                        sdkCallback.connectStateChange(UFOSDK.this.connectState == 4);
                    }
                }
            });
        }
    }

    /**
     * Returns false only when no connection thread exists; true does not show that the bytes were
     * sent.
     */
    private boolean sendPacket(byte[] data) {
        if (this.connectionThread != null) {
            this.connectionThread.send(data);
            return true;
        }
        return false;
    }

    private void startDecode() {
        // Picks a decoder from the type of view given to openVideo: the FFmpeg thread in mode 0
        // for the two RGB views, MediaCodec for VTextureView, the FFmpeg thread in mode 1 for
        // GLYUVView, and DecoderBase for any other view or none. Every branch then gets
        // sdkCallback, marks video as running and starts, so callers stop the old decoder first.
        if ((this.videoView instanceof GLRGBView) || (this.videoView instanceof GLBeautyRGBView)) {
            this.videoDecoder = new FFmpegDecoderThread(this.streamType, 0, this.videoWidth, this.videoHeight);
        }
        else if (this.videoView instanceof VTextureView) {
                this.videoDecoder = new MediaCodecDecoder(this.streamType, this.videoWidth, this.videoHeight);
                if ((this.videoView instanceof TextureView)) {
                    ((MediaCodecDecoder) this.videoDecoder).setTextureView((TextureView) this.videoView);
                }
            } else if ((this.videoView instanceof GLYUVView)) {
                this.videoDecoder = new FFmpegDecoderThread(this.streamType, 1, this.videoWidth, this.videoHeight);
            } else {
                this.videoDecoder = new DecoderBase(this.streamType, this.videoWidth, this.videoHeight);
            }
            if (this.sdkCallback != null) {
                this.videoDecoder.setCallback(this.sdkCallback);
            }
            this.videoState = 2;
            this.videoDecoder.start();
        Log.e(SDK_LOG_TAG, "doStartDecode videoState" + this.videoState);
    }

    private void onVideoStateChanged(int videoState) {
        Log.e(SDK_LOG_TAG, "doVideoStateChanged : " + videoState);
        // State 2 restarts decoding only once a frame height is known; otherwise onVideoInfoChange
        // starts it later. Values other than 0 and 2 change nothing.
        if (videoState == 2 && this.videoHeight > 0) {
            stopDecode();
            startDecode();
        } else if (videoState == 0) {
            stopDecode();
        }
    }

    /**
     * Also called before startDecode so that only one decoder runs at a time.
     */
    private void stopDecode() {
        if (this.videoDecoder != null) {
            this.videoDecoder.stopDecoding();
            this.videoDecoder = null;
        }
        this.videoState = 0;
        Log.e(SDK_LOG_TAG, "doStopDecode");

    }

    /**
     * Synchronized with closeAudio so that the player is not released and replaced at the same
     * time. State 2 always builds a new player and releases any old one first.
     */
    private synchronized void onAudioStateChanged(int audioState) {
        this.audioState = audioState;
        if (audioState == 2) {
            if (this.audioPlayer != null) {
                this.audioPlayer.release();
            }
            this.audioPlayer = new AudioPlayer();
            this.audioPlayer.prepare();
            this.audioPlayer.start();
        } else if (audioState == 0 && this.audioPlayer != null) {
            this.audioPlayer.release();
            this.audioPlayer = null;
        }
    }

    /**
     * Sets the login user and password for the user type, and for USER_CX_STAR also the file
     * directory. setUser and setPwd can change them before connect.
     */
    private void initUserConfig() {
        switch (this.userType) {
            case USER_GD:
            case USER_HJH:
                this.user = "flyuser";
                this.password = "PASSWORD_B";
                return;
            case USER_CX:
                this.user = "flyuser";
                this.password = "PASSWORD_C";
                return;
            case USER_CX_STAR:
                this.user = "flyuser";
                this.password = "PASSWORD_C";
                this.fileDirectory = "/DRONE STAR";
                return;
            case USER_WL:

                this.user = "camuser";
                this.password = "PASSWORD_A";
                return;
            case USER_CAR:
                this.user = "camuser";
                this.password = "PASSWORD_A";
                return;
            default:
                return;
        }
    }

    /**
     * Keeps one parser across reconnects and clears its state on each new connection.
     */
    void ensureStreamParser() {
        if (this.streamParser == null) {
            this.streamParser = new StreamParser(this);
        } else {
            this.streamParser.reset();
        }
    }

    /**
     * Initialized on the first shareInstance call. new Handler() binds to that thread's Looper, so
     * the first call must come from a thread with a Looper, normally the main thread.
     */
    private static class SingletonHolder {

        private static UFOSDK instance = new UFOSDK();
        private static Handler mainHandler = new Handler();
    }

    private enum UserType {
        USER_HJH,
        USER_GD,
        USER_WL,
        USER_CX,
        USER_CX_STAR,
        USER_CAR
    }

    public static UFOSDK shareInstance() {
        return SingletonHolder.instance;
    }

    static {
        // Loads the native library when the class is first used; if the library is missing, class
        // loading fails.
        System.loadLibrary("UFOSDK");
    }

    private UFOSDK() {
        initUserConfig();
    }

    /**
     * Asks the device to stop audio only when connected, but releases any local player either way.
     */
    public synchronized void closeAudio() {
        if (isConnected()) {
            sendPacket(BitUtil.buildPacket((short) 0x0F12, 1));
        }
        if (this.audioPlayer != null) {
            this.audioPlayer.release();
            this.audioPlayer = null;
            this.audioState = 0;
        }
    }

    public boolean closeFlyCtrl() {
        if (this.flyControl != null) {
            this.flyControl.close();
            this.flyControl = null;
        }
        return true;
    }

    /**
     * Stops and drops the recorder only while one runs; always returns true.
     */
    public boolean closeRecord() {
        if (isRecordOpened()) {
            recordState = 0;
            this.recorder.stopRecording();
            this.recorder = null;
        }
        return true;
    }

    /**
     * Closes the local UDP socket and marks video off without waiting for the device's reply.
     */
    public boolean closeVideo() {
        if (isConnected())
            sendPacket(BitUtil.buildPacket((short) 0x0F11, 1));
        if (videoReceiver != null) {
            videoReceiver.closeSocket();
        }
        this.videoState = 0;
        return true;
    }

    /**
     * Proceeds when no SSID filter is set or checkWifiSsid accepts the network. Only from state 0
     * does it set state 2 and start the socket, running the existing TcpSocketThread object on a
     * new Thread. A call while connecting or connected just returns true.
     */
    public boolean connect(Context context) {
        if (this.ssidFilter == null || !checkWifiSsid(context)) {
            if (this.connectState == 0) {
                this.connectState = 2;
                if (this.connectionThread == null) {
                    this.connectionThread = new TcpSocketThread(this, this.channel);
                }
                new Thread(this.connectionThread).start();
            }
            return true;
        } else return false;
    }

    public String createMediaFileName(String fileName) {
        return FileUtils.buildPath(this.fileDirectory, FileUtils.videoDir, fileName);
    }

    public void deInit() {

    }

    public boolean deleteFile(File file) {
        return FileUtils.deleteRecursive(file);
    }

    /**
     * Returns true for any non-empty list whatever each delete returns, and false for null or
     * empty.
     */
    public boolean deleteFilesArray(List<File> files) {
        if (files != null && files.size() > 0) {
            for (File file : files) {
                FileUtils.deleteRecursive(file);
            }
            return true;
        }
        return false;
    }

    @Override
    public void didLostVideoData() {
        // Sends one of two commands, chosen by hdStream, with argument 0.
        sendPacket(BitUtil.buildPacket(this.hdStream ? (short) 0x0F72 : (short) 0x0F41, 0));
    }

    /**
     * Only sends the request. State is cleared by reset when the socket reports it closed.
     */
    public boolean disconnect() {
        if (!isConnected()) {
            return false;
        }
        sendPacket(BitUtil.buildPacket((short) 0x0F10, 1));
        return true;
    }

    public String getFileDirectory() {
        return this.fileDirectory;
    }

    /**
     * A null result from FileUtils is returned unsorted.
     */
    public List<File> getPictureFiles() {
        List<File> files = FileUtils.listImages(this.fileDirectory);
        if (null != files) {
            // sort files
            sortByModifiedDesc(files);
        }
        return files;
    }

    public List<File> getRecordFiles() {
        List<File> files = FileUtils.listVideos(this.fileDirectory);
        if (null != files) {
            // sort files
            sortByModifiedDesc(files);
        }
        return files;
    }

    public int getVideoTimestamp() {
        return this.videoTimestamp;
    }

    public boolean isAudioOpened() {
        return this.audioState == 2;
    }

    public boolean isConnected() {
        return this.connectState == 4;
    }

    public boolean isFlyCtrlOpened() {
        return this.flyControl != null;
    }

    public boolean isRecordOpened() {
        return this.recordState == 2;
    }

    public boolean isVideoOpened() {
        return this.videoState == 2;
    }

    @Override
    public void onData(int kind, int timestamp, byte[] data, int length) {
        // Kind 0 is audio, 96 and 101 are video frames, and 100 is a device command reply. Any
        // other kind goes to the state-event callback on this thread.
        switch (kind) {
            case 0:
                // Each field is read once, as closeAudio, closeRecord and a state change may clear
                // it on another thread.
                AudioPlayer player = this.audioPlayer;
                RecorderThread recorder = this.recorder;
                if (player != null) {
                    byte[] pcm = data;
                    // During TF file playback (fileState 2) the audio bytes are passed on
                    // undecoded. Otherwise they are ADPCM-decoded into a buffer four times larger,
                    // so 256 input bytes become 1024.
                    if (fileState != 2) {
                        pcm = new byte[data.length * 4]; // 4:1
                        AdpcmCodec.decode(data, data.length, pcm);
                    }
                    player.write(pcm);
                    // Audio is recorded only while it plays, and only if the recorder was created
                    // with audio.
                    if (recorder != null && recorder.hasAudio()) {
                        recorder.queueAudio(pcm);
                    }
                }
                break;
            case 101:
            case 96:
                // Kept for getVideoTimestamp. Frames reach the recorder even when no decoder runs.
                this.videoTimestamp = timestamp;
                DecoderBase decoder = this.videoDecoder;
                RecorderThread videoRecorder = this.recorder;
                if (decoder != null) {
                    decoder.pushFrame(data);
                }
                if (videoRecorder != null) {
                    videoRecorder.queueVideo(data);
                }
                break;
            case 100:
                handleCommand(data);
                break;
            default:
                sendStateEvent(kind, data);
        }
    }

    @Override
    public void onVideoInfoChange(int type, int resolution) {
        // resolution is a 1-based index into ResolutionTable.sizes, so 1 picks row 0. Zero, or a
        // value past the end of the table, is logged and ignored.
        if (resolution < 1 || resolution > ResolutionTable.sizes.length) {
            Log.e(SDK_LOG_TAG, "Unsupported resolution: " + resolution);
            return;
        }
        this.videoWidth = ResolutionTable.sizes[resolution - 1][0];
        this.videoHeight = ResolutionTable.sizes[resolution - 1][1];
        this.streamType = type;
        Log.e(SDK_LOG_TAG, " width " + this.videoWidth + " height: " + this.videoHeight + " resolution: " + resolution + " stream： " + type);
        // Any size or stream change replaces the decoder so that it uses the new values.
        stopDecode();
        startDecode();
    }

    public boolean openAudio() {
        // Only allowed from audio state 0. State 1 marks the request until the device's audio
        // reply sets state 2 and starts the player.
        if (!isConnected() || this.audioState != 0) {
            return false;
        }
        audioState = 1;
        return sendPacket(BitUtil.buildPacket((short) 0x0F12, 0));

    }

    public boolean openFlyCtrl() {
        if (this.flyControl == null) {
            this.flyControl = new UdpSender();
        }
        // Reuses the sender between calls and returns whether it opened.
        return this.flyControl.open();
    }

    public boolean openRecord() {
        return openRecord(0);
    }

    public boolean openRecord(int index) {
        // Needs running video, its decoder and a known width. The recorder takes audio only if
        // audio is open now.
        DecoderBase decoder = this.videoDecoder;
        if (!isVideoOpened() || isRecordOpened() || this.videoWidth <= 0 || decoder == null) {
            return false;
        }
        // recordState is set before the recorder exists; onData reads the recorder field, not this
        // state.
        this.recordState = 2;
        this.recorder = new RecorderThread(this.fileDirectory, this.streamType, this.videoWidth, this.videoHeight, isAudioOpened());
        // An index above 0 sets the recorder's starting video frame index; 0 keeps its default.
        if (index > 0) {
            this.recorder.setVideoFrameIndex(index);
        }
        this.recorder.start();
        // Hands the recorder's thumbnail path to the decoder through the same setSnapshotPath call
        // that snapshot uses.
        decoder.setSnapshotPath(this.recorder.getThumbnailPath());
        return true;
    }

    public boolean openVideo(int channel) {
        Log.e(SDK_LOG_TAG, "openVideo: video state: " +this.videoState);
        // Only allowed from video state 0. The device's reply then sets the state, and the decoder
        // starts once onVideoInfoChange gives a frame size.
        if (!isConnected() || this.videoState != 0) {
            return false;
        }
        this.videoState = 1;
        boolean result = sendPacket(BitUtil.buildPacket((short) 0x0F11, 0, channel));
        // With UDP video, one UdpReceiver feeding a VideoSorter is kept and restarted on each
        // open. The returned result reflects only the TCP request.
        if (this.videoFromUdp) {
            if (this.videoReceiver == null) {
                this.videoReceiver = new UdpReceiver(new VideoSorter(this));
            }
            this.videoReceiver.startReceive();
        }
        return result;
    }

    public boolean openVideo(int channel, View view) {
        // The view decides the decoder type in startDecode, so it must be set before the frame
        // size arrives.
        this.videoView = view;
        return openVideo(channel);
    }

    public boolean otherCmdSend(int cmd, int index, byte[] content) {
        if (!isConnected()) {
            return false;
        }
        if (content == null) {
            // Without content, the index is sent as an int argument. With content it is cast to a
            // byte, so 300 becomes 44.
            sendPacket(BitUtil.buildPacket((short) cmd, index));
        } else {
            sendPacket(BitUtil.buildPacket((short) cmd, (byte) index, content));
        }
        return true;
    }

    public boolean sendFlyCtrlData(byte[] data) {
        // Returns false when fly control is not open or data is null.
        return (this.flyControl == null || data == null) ? false : this.flyControl.send(data);
    }

    public void setFileDirectory(String path) {
        this.fileDirectory = path;
    }

    public void setPwd(String pwd) {
        this.password = pwd;
    }

    public void setSDKCallback(UFOSDKCallback callback) {
        this.sdkCallback = callback;
    }

    public void setSDKStateEventCallback(UFOSDKStateEventCallback callback) {
        this.stateEventCallback = callback;
    }

    public void setSDKTimeAliveCallback(UFOSDKTimeAliveCallback callback) {
        this.timeAliveCallback = callback;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setVideoFromUDP(boolean flag) {
        this.videoFromUdp = flag;
    }

    public boolean setWIFISSID(String ssid) {
        if (!isConnected() || !isValidSsid(ssid)) {
            return false;
        }
        // Sends the name's bytes in the platform default charset. Invalid names, or a call when
        // not connected, are refused.
        sendPacket(BitUtil.buildPacket((short) 0x0F30, (byte) 0, ssid.getBytes()));
        return true;
    }

    public boolean snapshot() {
        // The device may report video on before a frame size is known, and so before a decoder runs.
        DecoderBase decoder = this.videoDecoder;
        if (!isVideoOpened() || decoder == null) {
            return false;
        }
        // A time-stamped .jpg path in the image folder, handed to the decoder through
        // setSnapshotPath.
        String filePath = FileUtils.buildTimedPath(this.fileDirectory, FileUtils.imageDir, ".jpg");
        decoder.setSnapshotPath(filePath);
        return true;
    }

    @Override
    public void socketDidConnected() {
        Log.e(SDK_LOG_TAG, "socketDidConnected !");
        // The parser must exist before any data is read, so it is prepared before the login packet
        // is sent.
        ensureStreamParser();
        sendPacket(BitUtil.buildPacket((short) 0x0F10, (byte) 0, BitUtil.buildLoginData(this.user, this.password)));
    }

    @Override
    public void socketDidDisconnected() {
        Log.e(SDK_LOG_TAG, "socketDidDisconnected !");
        reset();
    }

    @Override
    public void socketDidError(int error) {
        Log.e(SDK_LOG_TAG, "Socket did error : " + error);
    }

    @Override
    public void socketDidReadData(byte[] packet, int length) {
        // streamParser is set in socketDidConnected. Data must not arrive earlier.
        this.streamParser.feed(packet, length);
    }

    @Override
    public void socketKeepAlive() {
        // Also called by setConnectState when the state reaches 4. The time-alive callback runs on
        // the calling thread with the current channel.
        sendPacket(BitUtil.buildPacket((short) 0x0F17, (byte) 0, BitUtil.buildKeepAliveData()));
        if (this.timeAliveCallback != null) {
            this.timeAliveCallback.onAliveTimeout(this.channel);
        }
    }

    public boolean tfCloseRecord() {
        if (!isConnected()) {
            return false;
        }
        sendPacket(BitUtil.buildPacket((short) 0x0F14, 1));
        return true;
    }

    public void tfFileClose() {
        if (isConnected()) {
            sendPacket(BitUtil.buildPacket((short) 0x0F46, 1));
        }
    }

    public boolean tfFileOpen(String path) {
        // Only allowed from file state 0. State 1 marks the request until a TF file-state reply
        // updates it through updateState.
        if (!isConnected() || this.fileState != 0) {
            return false;
        }
        this.fileState = 1;
        sendPacket(BitUtil.buildPacket((short) 0x0F46, (byte) 0, path.getBytes()));
        return true;
    }

    public boolean tfOpenRecord() {
        if (!isConnected()) {
            return false;
        }
        sendPacket(BitUtil.buildPacket((short) 0x0F14, 0));
        return true;
    }

    public boolean tfSnapshot() {
        if (!isConnected()) {
            return false;
        }
        sendPacket(BitUtil.buildPacket((short) 0x0F15));
        return true;
    }

    public boolean videoFlip() {
        // Flip and mirror both need video running, and each sends a fixed argument of 1.
        if (!isVideoOpened()) {
            return false;
        }
        sendPacket(BitUtil.buildPacket((short) 0x0F22, 1));
        return true;
    }

    public boolean videoMirror() {
        if (!isVideoOpened()) {
            return false;
        }
        sendPacket(BitUtil.buildPacket((short) 0x0F23, 1));
        return true;
    }

    public interface UFOSDKTimeAliveCallback {

        void onAliveTimeout(int channel);
    }

    public interface UFOSDKStateEventCallback {

        void onStateEvent(Message msg);
    }

    /**
     * sdkCallback is also passed to each new decoder through setCallback. connectStateChange is
     * delivered on the main thread.
     */
    public interface UFOSDKCallback {

        void connectStateChange(boolean connected);

        void onVideoData(long timestamp, byte[] data, int width, int height);
    }
}
