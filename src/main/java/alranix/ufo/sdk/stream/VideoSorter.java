/*
 * Puts packets back in sequence order before handing them to the StreamParser framing. Each
 * buffer's sequence is read at offset 2. The next expected one (headSeq + 1) is committed at once,
 * later ones are copied into a waiting map and list, and older ones are dropped unless the numbers
 * have wrapped. When more than eight packets are waiting, the queue jumps to its lowest sequence
 * and commits what runs on from there.
 */
package alranix.ufo.sdk.stream;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class VideoSorter extends StreamParser {
    /**
     * The map holds packet copies keyed by sequence. waitingSeqs holds the same keys for sorting.
     * seqsToRemove collects keys during iteration, because removing from the LinkedList inside the
     * for-each would throw ConcurrentModificationException.
     */
    private LinkedHashMap<Integer, Packet> waitingPackets = new LinkedHashMap<>();
    private LinkedList<Integer> waitingSeqs = new LinkedList<>();
    private LinkedList<Integer> seqsToRemove = new LinkedList<>();

    /**
     * This starts at 0 but becomes -1 after reset. While it is 0, packets that arrive ahead are
     * committed directly instead of queued.
     */
    private int headSeq = 0;
    /**
     * True while packets are waiting. It lets the in-order path skip the flush when nothing is
     * queued.
     */
    boolean pending;


    public VideoSorter(StreamListener listener) {
        super(listener);
    }

    private void commitPacket(byte[] data, int length, int seq) {
        appendAndParse(data, length);
        headSeq = seq;
    }

    /**
     * Commits waiting packets, in sequence order, while each one is exactly headSeq + 1, and stops
     * at the first gap. Entries older than headSeq are dropped.
     */
    private void flushInOrder() {
        Collections.sort(waitingSeqs);
        for (Integer seq : waitingSeqs) {

            Log.e("VideoSortUtil", "checkNext: " + seq + " head: " + headSeq);
            // For example, with head 5 and waiting [6, 7, 9], packets 6 and 7 are committed and
            // the loop stops at 9, leaving head at 7.
            if (seq == headSeq + 1) {
                Packet packet = waitingPackets.remove(seq);
                commitPacket(packet.data, packet.length, seq);
                //remove
                seqsToRemove.add(seq);
            } else {
                if (seq < headSeq) {
                    seqsToRemove.add(seq);
                    waitingPackets.remove(seq);
                    continue;
                }
                Log.e("VideoSortUtil", "checkNext break  seq: " + seq + " head:" + headSeq);
                break;
            }
        }

        Log.e("VideoSortUtil", "checkNext: key size: " + waitingSeqs.size() + " delete key size: " + seqsToRemove.size());
        if (!seqsToRemove.isEmpty()) {
            waitingSeqs.removeAll(seqsToRemove);
            seqsToRemove.clear();
        }
        pending = !waitingPackets.isEmpty();
    }

    private void resortAndFlush() {
        Collections.sort(waitingSeqs);
        // The queue is not empty here, because this runs only when more than eight packets are
        // waiting.
        int firstSeq = waitingSeqs.getFirst();
        Log.e("VideoSortUtil", "checkToSort: first" + firstSeq + " head: " + headSeq);
        // For example, head 100 with 105 to 113 waiting sets head to 104 and commits all nine,
        // giving up on 101 to 104.
        headSeq = firstSeq - 1;
        flushInOrder();
    }

    @Override
    public void reset() {
        super.reset();
        waitingPackets.clear();
        waitingSeqs.clear();
        seqsToRemove.clear();
        pending = false;
        // -1 lets a first packet numbered 0 count as in order.
        headSeq = -1;
    }

    @Override
    public void feed(byte[] buf, int length) {
        int seq = BitUtil.readSequence(buf, 2);
        // After a wrap, such as seq 0 with head 65535, the difference is -65535, so the wrap is
        // handled in the default branch.
        switch (seq - headSeq) {
            case 1:
                //in order
                commitPacket(buf, length, seq);
                if (pending) {
                    //check next
                    flushInOrder();
                }
                break;
            default:
                if (seq - headSeq > 1) {
                    if (headSeq != 0) {
                        waitingPackets.put(seq, new Packet(buf, length, seq));
                        waitingSeqs.add(seq);
                        pending = true;
                        Log.e("VideoSortUtil", "enqueue wait to handle sequence: " + seq + " head: " + headSeq + " size: " + waitingPackets.size());
                        // Waiting stops once more than eight packets are held.
                        if (waitingPackets.size() > 8) {
                            resortAndFlush();
                        }
                        return;
                    }
                } else {
                    Log.e("VideoSortUtil", "Need to lost: sequence: " + seq + " head: " + headSeq);
                    // Older or repeated sequences are dropped. The exception is wrap-around (seq 0,
                    // head 65535, or a seq more than half the cycle behind the head), which clears
                    // the queue and commits.
                    if (seq != 0 && headSeq != 65535 && headSeq - seq < 32768) {
                        return;
                    }
                    // On a wrap, packets queued from the old cycle are discarded.
                    if (!waitingSeqs.isEmpty()) {
                        waitingSeqs.clear();
                        waitingPackets.clear();
                    }
                }
                // This is reached on a wrap, and when a packet ahead arrives while headSeq is
                // still 0.
                commitPacket(buf, length, seq);
                break;
        }
    }

    public static class Packet {
        byte[] data;
        int seq;
        int length;

        public Packet(byte[] data, int length, int seq) {
            // The whole array is copied, so the caller may reuse buf after feed returns. length
            // may be shorter than the copy.
            this.data = data.clone();
            this.seq = seq;
            this.length = length;
        }

        @Override
        public String toString() {
            return "seq: " + seq + " len: " + length;
        }
    }
}
