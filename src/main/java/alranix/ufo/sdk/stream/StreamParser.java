/*
 * Reassembles framed packets from a byte stream. feed appends the bytes to a 512 KiB buffer, then
 * a loop finds each header, reads its payload length at offset 20, and hands each complete payload
 * after the 22-byte header to the listener. Packets flagged as fragments are collected in
 * fragBuffer, from a start fragment to an end fragment, and delivered as one array. Header parsing
 * also tracks a 16-bit sequence counter and an info byte, reporting gaps and changes to the
 * listener. curPos and dataLen hold the unparsed bytes across calls.
 */
package alranix.ufo.sdk.stream;

import android.util.Log;

public class StreamParser {
    protected int streamId;
    protected byte[] buffer;
    /**
     * curPos is the offset of the first unparsed byte. dataLen is the count of unparsed bytes from
     * curPos, not an end offset.
     */
    protected int curPos;
    protected int dataLen;
    protected int lastSeq;
    protected byte[] fragBuffer;
    protected int fragLen;
    /**
     * Once set, the current fragmented packet is discarded, and later middle or end pieces are
     * ignored until the next start fragment or an unfragmented packet.
     */
    protected boolean fragError;
    /**
     * This is -1 until a header is parsed. The header byte is read signed, so 0xFF also reads as
     * -1 and does not count as a change.
     */
    protected int videoInfo = -1;
    protected StreamListener listener;

    public StreamParser(StreamListener listener) {
        this.listener = listener;
        // Both buffers hold 524288 bytes. One payload can be at most this size minus 22 minus its
        // start offset.
        this.buffer = new byte[512 * 1024];
        this.fragBuffer = new byte[512 * 1024];
    }

    /**
     * fragError and streamId are left as they are. Only positions, counters and the info value
     * restart.
     */
    public void reset() {
        this.curPos = 0;
        this.dataLen = 0;
        this.lastSeq = 0;
        this.fragLen = 0;
        this.videoInfo = -1;
    }

    protected void parseHeader(int start, int channel) {
        // The info byte sits at offset 14, the stream id at offset 4, and the sequence at offset 2
        // of the header.
        int videoInfo = this.buffer[start+14];
        this.streamId = BitUtil.readInt(this.buffer, start+4);
        if(this.videoInfo != videoInfo) {
            this.videoInfo = videoInfo;
            listener.onVideoInfoChange(channel, this.videoInfo);
        }

        int currSeq = BitUtil.readSequence(this.buffer, 2 + start);
        // Each sequence is expected to be one above the last, wrapping from 65535 to 0. After
        // reset, lastSeq is 0, so a first packet numbered anything but 1 is flagged as a gap.
        if (currSeq != ((this.lastSeq + 1) & 0xFFFF)) {
            this.fragError = true;
            Log.e("ERROR : ", " Sequence ERROR  last:  " + this.lastSeq + " now : " + currSeq);
            if(channel == 1 && listener != null && fragBuffer[4] != 0x41) {
                listener.didLostVideoData();
            }
        }
        // The sequence is stored even after a gap, so the next check is made against this packet.
        this.lastSeq = currSeq;
    }

    protected void deliver(int channel, byte[] data, int length) {
        if(listener != null) {
            listener.onData(channel, streamId, data, length);
        }
    }

    public void feed(byte[] buf, int length) {
        appendAndParse(buf, length);
    }

    protected void appendAndParse(byte[] buf, int length) {
        // A negative length, or one longer than buf, is ignored silently.
        if (length < 0 || length > buf.length) return;
        // On overflow, all buffered bytes are discarded and only the new ones are kept. For
        // example, with dataLen 500000 and length 30000, the total exceeds 524288, so the buffer
        // is cleared and only the 30000 new bytes are copied.
        if (length > buffer.length - dataLen) {
            Log.e("SDK_LOG_TAG: ", "buffer overflow mDataLen=" + dataLen + ", length=" + length);
            this.curPos = 0;
            this.dataLen = 0;
            if (length > buffer.length) return;
        }
        // The bytes are written at index dataLen. Every break below sets curPos to 0, so between
        // calls the unparsed bytes are taken to start at index 0.
        System.arraycopy(buf, 0, buffer, dataLen, length);
        dataLen += length;

        while(true) {
            if(dataLen < 22) return;
            int start = BitUtil.findHead(this.buffer, this.curPos, dataLen);
            if(start < 0) {
                BitUtil.dumpBytes(this.buffer, this.curPos, 10);
                Log.e("SDK_LOG_TAG: ", "find head error curPos=" + this.curPos + ", mDataLen=" + dataLen);
                this.curPos = 0;
                this.dataLen = 0;
                break;
            }
            if(start != this.curPos) {
                Log.e("SDK_LOG_TAG: ", "error pos data lost error start=" + start + ",curPos=" + this.curPos + "mDataLen= " + dataLen);
                // The skipped bytes leave the count of bytes still to parse.
                this.dataLen -= start - this.curPos;
                this.curPos = start;
            }
            // This makes sure the 22 header bytes fit after start.
            if(start > this.buffer.length - 22) {
                Log.e("SDK_LOG_TAG: ", "invalid head start=" + start + ", mDataLen=" + dataLen);
                this.curPos = 0;
                this.dataLen = 0;
                break;
            }
            int currentDataSize = BitUtil.readLength(this.buffer, 20+start);
            // A payload that cannot fit after its header means the framing is lost, so everything
            // buffered is dropped.
            if(currentDataSize < 0 || currentDataSize > this.buffer.length - 22 - start) {
                Log.e("SDK_LOG_TAG: ", "invalid data size=" + currentDataSize + ", start=" + start);
                this.curPos = 0;
                this.dataLen = 0;
                break;
            }
            // The packet is incomplete. Its bytes are kept and the loop waits for the next feed.
            if(dataLen < 22+ currentDataSize) {
                BitUtil.compact(this.buffer, this.curPos, dataLen);
                this.curPos = 0;
                break;
            }
            byte[] dst;
            // Type byte 96 is checked as channel 1 and 101 as channel 0. For any other type byte,
            // the sequence and info checks are skipped.
            if(this.buffer[1+start] == 96) {
                parseHeader(start, 1);
            } else if(this.buffer[1+start] == 101) {
                parseHeader(start, 0);
            }

            if((this.buffer[12+start] & 28) == 28) {
                int state = this.buffer[start+13] & 224;
                if(state == 128) {  // start fragment frame
                    this.fragError = false;
                    // A start fragment overwrites any unfinished one. Its size already passed the
                    // bound above, and fragBuffer is the same size as buffer, so it fits.
                    System.arraycopy(this.buffer, 22+this.curPos, this.fragBuffer, 0, currentDataSize);
                    this.fragLen = currentDataSize;
                } else if(state == 64) { // end fragment frame
                    if(!this.fragError && currentDataSize > this.fragBuffer.length - fragLen) {
                        this.fragError = true;
                    }
                    if(!this.fragError) {
                        System.arraycopy(this.buffer, 22+this.curPos, this.fragBuffer, fragLen, currentDataSize);
                        this.fragLen += currentDataSize;
                        dst = BitUtil.copyRange(this.fragBuffer, 0, fragLen);
                        // The raw type byte, such as 96, is passed as the channel, not the 0 or 1
                        // that parseHeader uses.
                        deliver(buffer[1+start], dst, dst.length);
                    }
                } else if(!this.fragError) {
                    if(currentDataSize > this.fragBuffer.length - fragLen) {
                        this.fragError = true;
                    } else {
                        // A middle fragment is appended only if it fits. An overflow marks the
                        // whole packet as failed.
                        System.arraycopy(this.buffer, 22+this.curPos, this.fragBuffer, fragLen, currentDataSize);
                        this.fragLen += currentDataSize;
                    }
                }
            } else {
                // An unfragmented packet clears any fragment error and is delivered as its own
                // copy.
                this.fragError = false;
                dst = BitUtil.copyRange(this.buffer, this.curPos+22, currentDataSize);
                deliver(buffer[1+start], dst, currentDataSize);
            }
            this.dataLen = this.dataLen - currentDataSize - 22;
            // Both values move past header and payload. For example, curPos 0 and dataLen 1000
            // with a 478-byte payload become curPos 500 and dataLen 500.
            this.curPos = this.curPos + currentDataSize + 22;
            // When exactly 22 bytes remain, the loop also stops, so a header-only packet waits for
            // more data.
            if(this.dataLen <= 22) {
                BitUtil.compact(this.buffer, this.curPos, dataLen);
                this.curPos = 0;
                break;
            }
        }
    }

    /**
     * In onData, chId is the raw type byte. In onVideoInfoChange it is 1 for type 96 and 0 for
     * type 101.
     */
    public interface StreamListener {
        void onData(int chId, int streamId, byte[] data, int length);
        void onVideoInfoChange(int chId, int info);
        void didLostVideoData();
    }
}
