/*
 * Feeds VideoSorter unsplit type-101 packets in chosen sequence orders and checks, through
 * StreamParserTest.Recorder, the order their payloads come out in. Each payload's first byte is
 * the low byte of its sequence number.
 */
package alranix.ufo.sdk.stream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoSorterTest {
    private static List<Integer> order(StreamParserTest.Recorder listener) {
        List<Integer> seqs = new ArrayList<>();
        // The byte stays signed: seq 65533 is 0xFD and reads as -3, and 65534 reads as -2.
        for (byte[] payload : listener.payloads) seqs.add((int) payload[0]);
        return seqs;
    }

    private static void feed(VideoSorter sorter, int seq) {
        byte[] p = StreamParserTest.packet(101, seq, -1, 1, new byte[]{(byte) seq, 0, 0, 0, 0x41});
        sorter.feed(p, p.length);
    }

    @Test
    public void packetsAreReorderedAndLateOnesDropped() {
        StreamParserTest.Recorder listener = new StreamParserTest.Recorder();
        VideoSorter sorter = new VideoSorter(listener);
        // 3 and 4 must wait for 2, and the second 2 arrives after 2 was delivered, so it is
        // dropped.
        for (int seq : new int[]{1, 3, 4, 2, 2, 5}) feed(sorter, seq);
        assertEquals(List.of(1, 2, 3, 4, 5), order(listener));
    }

    @Test
    public void aLostPacketIsSkippedOnceMoreThanEightWait() {
        StreamParserTest.Recorder listener = new StreamParserTest.Recorder();
        VideoSorter sorter = new VideoSorter(listener);
        feed(sorter, 1);
        // Seq 2 never comes. Once 3 to 11 wait, nine packets, it is given up.
        for (int seq = 3; seq <= 11; seq++) feed(sorter, seq);
        assertEquals(List.of(1, 3, 4, 5, 6, 7, 8, 9, 10, 11), order(listener));
    }

    @Test
    public void theSequenceGoesOnAfterBothWrapPacketsAreLost() {
        StreamParserTest.Recorder listener = new StreamParserTest.Recorder();
        VideoSorter sorter = new VideoSorter(listener);
        // 65535 and 0 are lost, yet 1 and 2 must follow 65534 with only two packets waiting.
        for (int seq : new int[]{65533, 65534, 1, 2}) feed(sorter, seq);
        assertEquals(List.of(-3, -2, 1, 2), order(listener));
    }
}
