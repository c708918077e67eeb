/*
 * Holds one streaming AudioTrack. prepare creates it, start begins playback, write queues PCM
 * bytes, and release stops and frees it. After release, start and write do nothing until prepare
 * runs again.
 */
package alranix.ufo.sdk.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the camera's sound: 16-bit little-endian PCM, mono, 8000 samples a second, streamed to an
 * AudioTrack. The SDK may release it on one thread while it writes on another.
 */
public class AudioPlayer {
    private static final int SAMPLE_RATE = 8000;
    private AudioTrack track;

    public void prepare() {
        int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
    }

    public synchronized void start() {
        if (track != null) {
            track.play();
        }
    }

    public synchronized void write(byte[] pcm) {
        if (track != null) {
            track.write(pcm, 0, pcm.length);
        }
    }

    /**
     * Synchronized with write, so the track is never released while a write to it is running.
     */
    public synchronized void release() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
