/*
 * Decodes queued encoded frames on its own thread through an FFDecoder and reports each successful
 * decode to the callback as a native output pointer. pushFrame filters frames and queues them. run
 * takes them through nextFrame, which trims any backlog past 20 frames, and it frees the decoder
 * once running turns false. A snapshot path that has been set is used by the next successful
 * decode and then dropped.
 */
package alranix.ufo.sdk.media;

import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.stream.FileUtils;

import java.util.concurrent.LinkedBlockingQueue;

public class FFmpegDecoderThread extends DecoderBase {
    protected volatile String snapshotPath;
    FFDecoder decoder;

    public FFmpegDecoderThread(int codecId, int mode, int width, int height) {
        super(codecId, width, height);

        frameQueue = new LinkedBlockingQueue<>();
        decoder = FFDecoder.getDecoder(codecId, mode, width, height);
        // With no decoder, running starts false. pushFrame then queues nothing and run skips its
        // loop at once.
        running = (decoder != null);
    }

    public void setSnapshotPath(String path) {
        this.snapshotPath = path;
    }

    public void pushFrame(byte[] frame) {
        if (running) {
            if (!started) {
                // Byte 4 is read as the first byte after a four-byte start code. A frame holding
                // 0x41 there is treated as a non-key frame and dropped until started is set.
                boolean iframe = frame[4] != 0x41;

                if (!iframe) return;

                started = true;
            }

            frameQueue.offer(frame);
        }
    }

    protected byte[] nextFrame() {
        byte[] frame = frameQueue.poll();

        // Once more than 20 frames are queued, latest-only mode drops the rest and keeps the frame
        // just polled. Otherwise the queue is drained, keeping the last frame whose byte 4 isn't
        // 0x41, and started is cleared so pushFrame waits again for such a frame.
        if (frameQueue.size() > 20) {
            if (latestOnly) {
                frameQueue.clear();
            } else {
                byte[] tmp;
                while (frameQueue.size() > 0) {
                    tmp = frameQueue.poll();
                    if (tmp != null && tmp[4] != 0x41) {
                        frame = tmp;
                    }
                }
                started = false;
            }
        }

        return frame;
    }

    public void run() {
        // The output pointer is read once and passed unchanged to every callback. The callback
        // gets no byte array.
        long bufPtr = decoder != null ? decoder.getDecodedDataPtr() : 0;
        while (running) {
            byte[] data = nextFrame();

            if (data != null) {
                int err = decoder.decode(data, data.length);

                if (err > 0) {
                    if (callback != null) {
                        callback.onVideoData(bufPtr, null, width, height);
                    }

                    if (snapshotPath != null) {
                        if (latestOnly) {
                            FileUtils.saveBytes(snapshotPath, data);
                        } else {
                            decoder.snapshot(snapshotPath);
                        }

                        // Cleared after one use, so each path set gives a single snapshot. In
                        // latest-only mode the raw input frame is saved rather than a decoded
                        // image.
                        snapshotPath = null;
                    }
                }
            }
        }

        if (decoder != null) {
            decoder.deinitDecoder();
            decoder = null;
        }
        frameQueue.clear();
    }

}
