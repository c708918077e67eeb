/*
 * Drives StreamParser with byte streams built here and checks, through the Recorder listener,
 * which payloads come out, in what order, and what is reported about video info and lost frames.
 * packet() lays out the 22-byte header the same way Camera.streamPacket does, frame() makes a
 * payload whose every byte depends on its position, and join() puts packets into one stream.
 * VideoSorterTest reuses Recorder and packet().
 */
package alranix.ufo.sdk.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamParserTest {
    /** What reaches the listener, in order. */
    static class Recorder implements StreamParser.StreamListener {
        final List<Integer> kinds = new ArrayList<>();
        final List<byte[]> payloads = new ArrayList<>();
        final List<Integer> videoInfo = new ArrayList<>();
        int lost;

        /**
         * Keeps just the first length bytes, so each recorded payload has the delivered size even
         * when data is a larger buffer.
         */
        @Override public void onData(int kind, int streamId, byte[] data, int length) {
            kinds.add(kind);
            payloads.add(BitUtil.copyRange(data, 0, length));
        }

        @Override public void onVideoInfoChange(int kind, int info) {
            videoInfo.add(info);
        }

        @Override public void didLostVideoData() {
            lost++;
        }
    }

    /** A stream packet as the camera sends it: the 22-byte header, then the payload. */
    static byte[] packet(int type, int seq, int place, int videoInfo, byte[] payload) {
        // Little-endian like Camera.streamPacket: bytes 2–3 hold seq and 20–21 the payload length.
        // A place of -1 leaves bytes 12–13 zero for an unsplit packet, while any other value marks
        // a piece with 0x1C and the place. A 300-byte payload gives 322 bytes with p[20] = 0x2C
        // and p[21] = 0x01.
        byte[] p = new byte[22 + payload.length];
        p[0] = (byte) 0x80;
        p[1] = (byte) type;
        p[2] = (byte) seq;
        p[3] = (byte) (seq >> 8);
        p[4] = 7;
        if (place >= 0) {
            p[12] = 0x1C;
            p[13] = (byte) place;
        }
        p[14] = (byte) videoInfo;
        p[20] = (byte) payload.length;
        p[21] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, p, 22, payload.length);
        return p;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * The first three bytes stay zero, so the frame opens with 00 00 00 01. From index 5 each byte
     * is fill + i cut to a byte, so frame(300, 1) runs 6, 7 … 255, 0, 1, and a piece joined in the
     * wrong place fails assertArrayEquals.
     */
    static byte[] frame(int size, int fill) {
        byte[] f = new byte[size];
        f[3] = 1;
        f[4] = 0x67;
        for (int i = 5; i < size; i++) f[i] = (byte) (fill + i);
        return f;
    }

    @Test
    public void wholeAndSplitPacketsAreDelivered() {
        Recorder listener = new Recorder();
        StreamParser parser = new StreamParser(listener);
        byte[] reply = BitUtil.buildPacket((short) 0x8F10, (byte) 4, new byte[]{0, 0, 0, 0});
        byte[] video = frame(300, 1);
        byte[] stream = join(packet(100, 1, -1, 2, reply), packet(96, 1, -1, 2, video));

        // The first feed stops 40 bytes in, past the first 22-byte header but well short of the
        // 322-byte video packet's end, so at least one packet reaches the parser across two feeds.
        parser.feed(stream, 40);
        parser.feed(BitUtil.copyRange(stream, 40, stream.length - 40), stream.length - 40);

        assertEquals(List.of(100, 96), listener.kinds);
        // Code at offset 1 and state at offset 5, the layout Camera.reply writes.
        assertEquals((short) 0x8F10, (short) BitUtil.readShort(listener.payloads.get(0), 1));
        assertEquals(4, listener.payloads.get(0)[5]);
        assertArrayEquals(video, listener.payloads.get(1));
        // Both packets carry video info 2 but only one call is expected: the value is reported
        // once, not per packet.
        assertEquals(List.of(2), listener.videoInfo);
        assertEquals(0, listener.lost);
    }

    @Test
    public void piecesAreJoinedAndASequenceGapDropsTheFrame() {
        Recorder listener = new Recorder();
        StreamParser parser = new StreamParser(listener);
        byte[] whole = frame(900, 3);
        byte[] first = BitUtil.copyRange(whole, 0, 300), middle = BitUtil.copyRange(whole, 300, 300),
                last = BitUtil.copyRange(whole, 600, 300);
        // Place marks as Camera.sendFrame uses them: 0x80 first, 0 middle, 0x40 last. Seq 1–3
        // rebuild the 900-byte frame. Seq 4 starts another, but 5 is missing before its last
        // piece, so that frame must be dropped and counted once as lost.
        byte[] stream = join(packet(96, 1, 0x80, 2, first), packet(96, 2, 0, 2, middle), packet(96, 3, 0x40, 2, last),
                packet(96, 4, 0x80, 2, first), packet(96, 6, 0x40, 2, last));
        parser.feed(stream, stream.length);

        assertEquals(1, listener.payloads.size());
        assertArrayEquals(whole, listener.payloads.get(0));
        assertEquals(1, listener.lost);
    }

    @Test
    public void bytesSkippedBeforeAHeaderLeaveNoOldPacketBehind() {
        Recorder listener = new Recorder();
        StreamParser parser = new StreamParser(listener);
        byte[] first = join(packet(100, 1, -1, 0, new byte[58]), packet(100, 2, -1, 0, new byte[]{2, 2, 2, 2, 2, 2, 2, 2}));
        parser.feed(first, first.length);
        // The junk is 0x11, never the 0x80 start byte. Exactly three payloads of 58, 8 and 28
        // bytes are expected, so skipping it must neither deliver anything nor repeat a packet
        // from the first feed.
        byte[] junk = new byte[30];
        java.util.Arrays.fill(junk, (byte) 0x11);
        byte[] second = join(junk, packet(100, 3, -1, 0, new byte[28]));
        parser.feed(second, second.length);

        assertEquals(List.of(58, 8, 28), listener.payloads.stream().map(payload -> payload.length).toList());
    }
}
