/*
 * Writes queued video and audio packets to a timestamped file through FFRecorder on its own
 * thread. queueVideo and queueAudio accept data only while running is true, so packets offered
 * before run starts are dropped. run sets up the recorder and drains the shared queue in arrival
 * order. It shuts the recorder down after stopRecording or after a failed setup.
 */
package alranix.ufo.sdk.media;

import android.util.Log;

import alranix.ufo.sdk.codec.FFRecorder;
import alranix.ufo.sdk.stream.FileUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RecorderThread extends Thread {
    /**
     * Tags each payload so that one queue keeps audio and video in arrival order.
     */
    private class Packet {
        byte[] data;
        boolean audio;

        public Packet(byte[] data, boolean audio) {
            this.data = data;
            this.audio = audio;
        }
    }

    FFRecorder recorder;
    private volatile boolean running, stopped;
    private String baseName, filePath;
    private LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
    private boolean audioEnabled, keyFrameSeen;
    private int codecId, width, height;

    public RecorderThread(String name, int codecId, int width, int height, boolean audioEnabled) {
        this.codecId = codecId;
        this.baseName = name;
        this.width = width;
        this.height = height;
        this.audioEnabled = audioEnabled;

        // Codec id 0 records to .avi and needs no key frame first. Any other id records to .mp4
        // and drops video until a frame whose byte 4 isn't 0x41 arrives.
        if (this.codecId == 0) {
            this.keyFrameSeen = true;
            this.filePath = FileUtils.buildTimedPath(this.baseName, FileUtils.videoDir, ".avi");
        } else {
            this.filePath = FileUtils.buildTimedPath(this.baseName, FileUtils.videoDir, ".mp4");
        }
        recorder = new FFRecorder();
    }

    public void stopRecording() {
        this.stopped = true;
        this.running = false;
    }

    public void setVideoFrameIndex(int index) {
        recorder.setVideoFrame(index);
    }

    public void queueVideo(byte[] frame) {
        if (running) {
            if (!keyFrameSeen) {
                boolean pSlice = frame[4] == 0x41;

                if (pSlice) return;

                keyFrameSeen = true;
            }

            Packet packet = new Packet(frame, false);
            queue.offer(packet);
        }
    }

    public void queueAudio(byte[] frame) {
        if (running) {
            Packet packet = new Packet(frame, true);
            queue.offer(packet);
        }
    }

    public boolean hasAudio() {
        return audioEnabled;
    }

    public String getThumbnailPath() {
        // Replaces the last four characters, the extension, with .jpg, so a path ending in .mp4
        // ends in .jpg instead.
        return filePath.substring(0, filePath.length() - 4) + ".jpg";
    }

    public void run() {
        Packet packet;
        byte[] data;

        running = true;

        Log.e("SDK_LOG_TAG: ", "start recording audio state: " + audioEnabled
                + "codec: " + this.codecId + "path: " + filePath + " width: " + this.width);

        // A setup result that isn't positive leaves running false. The loop is then skipped and
        // the recorder is shut down at once.
        running = recorder.initRecorder(this.filePath, this.codecId, this.width, this.height, audioEnabled) > 0;

        // stopped ends the loop even when stopRecording came before or during the init above.
        while (running && !stopped) {
            try {
                // The 20 ms timed poll lets the loop notice stopped or running changing even when
                // no packets arrive.
                packet = queue.poll(20, TimeUnit.MILLISECONDS);

                if (packet != null) {
                    data = packet.data;
                    if (packet.audio) {
                        recorder.recordAudio(data, data.length);
                    } else {
                        recorder.recordVideo(data, data.length);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Packets still queued when recording stops are discarded, not written.
        queue.clear();
        queue = null;
        recorder.deinitRecorder();

        Log.e("SDK_LOG_TAG: ", "end recording!!!");
    }
}
