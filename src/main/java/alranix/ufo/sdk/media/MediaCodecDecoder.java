/*
 * Decodes H.264 frames with Android MediaCodec and renders them onto a TextureView's surface.
 * Producers queue frames with pushFrame. The run loop skips frames marked 0x41 until one lets
 * createFormat find the parameter sets, then configures the codec and feeds every later frame
 * through decodeFrame. setTextureView must come before that first usable frame, because
 * configureCodec builds the output Surface from the view. Clearing running ends the loop, which
 * then releases the codec and the surface.
 */
package alranix.ufo.sdk.media;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import alranix.ufo.sdk.stream.FileUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaCodecDecoder extends DecoderBase {
    private TextureView textureView;
    private MediaCodec codec;
    private Surface surface;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;

    public MediaCodecDecoder(int codecId, int width, int height) {
        super(codecId, width, height);

        frameQueue = new LinkedBlockingQueue<>();

        if (latestOnly) { // not h264 or h265
            running = false;
            throw new IllegalArgumentException("AVCDecoder only support H264 or H265");
        }
    }

    /**
     * Errors from stop and release, including those from a codec that was never created, are
     * caught and printed. The queue and the surface are still cleaned up afterwards.
     */
    private void release() {
        try {
            codec.stop();
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        frameQueue.clear();
        codec = null;
        if (surface != null) {
            surface.release();
        }
    }

    /**
     * Returns false only when the decoder can't be created. If no format is found, it returns true
     * with codec still null.
     */
    private boolean configureCodec(byte[] frame, int size) {
        MediaFormat format = createFormat(frame, size);

        if (format != null) {
            try {
                codec = MediaCodec.createDecoderByType("video/avc");
            } catch (IOException e) {
                e.printStackTrace();
                codec = null;
                return false;
            }

            surface = new Surface(textureView.getSurfaceTexture());
            codec.configure(format, surface, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        }

        return true;
    }

    /**
     * Scans for four-byte start codes 00 00 00 01. The bytes before the second start code become
     * csd-0, and the bytes from the second up to the third become csd-1. For example, start codes
     * at 0, 14 and 22 give a 14-byte csd-0 and an 8-byte csd-1. Returns null if fewer than three
     * start codes are found.
     */
    private MediaFormat createFormat(byte[] frame, int size) {
        int spsIdx = 0, index = 0;

        for (int i = 0; i < size - 4; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 0
                    && frame[i + 3] == 1) {
                index++;
                if (index == 2) {
                    spsIdx = i;
                } else if (index == 3) {
                    MediaFormat format = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC, width,
                            height);
                    format.setByteBuffer("csd-0",
                            ByteBuffer.wrap(frame, 0, spsIdx));
                    format.setByteBuffer("csd-1",
                            ByteBuffer.wrap(frame, spsIdx, i - spsIdx));
                    // The maximum input size is width * height bytes, so 1280 by 720 gives 921600.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);

                    return format;
                }

                // Together with the loop's own increment, the scan resumes five bytes after this
                // start code.
                i = i + 4;
            }
        }

        return null;
    }

    public void setTextureView(TextureView view) {
        this.textureView = view;
    }

    /**
     * Unlike the other decoder, this saves at once whatever the TextureView shows now, not the
     * next decoded frame. setTextureView must have been called first.
     */
    public void setSnapshotPath(String path) {
        Bitmap bitmap = textureView.getBitmap();
        FileUtils.saveBitmapAsync(path, bitmap, width, height);
    }

    public void pushFrame(byte[] frame) {
        if (running) {
            frameQueue.offer(frame);
        }
    }

    /**
     * Submits one frame and renders at most one ready output buffer. Returns false when no input
     * buffer frees up within 20 microseconds. run ignores the result, so that frame is not
     * retried.
     */
    public boolean decodeFrame(byte[] frame, int size) {
        ByteBuffer[] buffers = codec.getInputBuffers();
        int index = codec.dequeueInputBuffer(20);

        if (index >= 0) {
            ByteBuffer inputBuffer = buffers[index];
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(frame, 0, size);
            // Every frame is queued with a presentation time of 5 and no flags.
            codec.queueInputBuffer(index, 0, size, 5, 0);
        } else {
            return false;
        }

        // Output is polled without waiting, and true in releaseOutputBuffer renders the buffer to
        // the surface. Negative status indices are ignored.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

        if (outputBufferIndex >= 0) {
            codec.releaseOutputBuffer(outputBufferIndex, true);
        }

        return true;
    }

    public void run() {
        byte[] frame;

        Log.e("SDK_LOG_TAG: ", "Hardware decode thread start");

        while (running) {
            frame = frameQueue.poll();

            if (frame != null) {
                if (codec == null) {
                    // wait for a frame that is not a plain P slice to configure the codec
                    if (frame[4] == 0x41) {
                        continue;
                    }

                    // The codec is made from the first accepted frame that holds the parameter sets
                    // before its third start code. Frames without them are skipped.
                    running = configureCodec(frame, frame.length);

                    // A failed configuration clears running and ends the loop. A frame with no
                    // format leaves codec null, so the next accepted frame is tried.
                    if (!running || codec == null) {
                        continue;
                    }
                }

                decodeFrame(frame, frame.length);
            }
        }

        release();

        Log.e("SDK_LOG_TAG: ", "Hardware decode thread end");
    }
}
