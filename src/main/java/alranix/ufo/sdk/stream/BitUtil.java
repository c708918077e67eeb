/*
 * Packs and unpacks the camera link's little-endian fields. The readers pull signed or unsigned
 * values from a received buffer. findHead and compact let a receive loop find a packet start again
 * and slide leftover bytes to the front. The buildPacket variants put a 5-byte command header
 * before an empty, one-int, two-int or index-plus-bytes body.
 */
package alranix.ufo.sdk.stream;

import android.util.Log;

import java.util.Arrays;

/**
 * Reads and writes the camera link's little-endian fields: the 22-byte stream packet header and the
 * command packets (start byte 0xA5, command code, body length, body).
 */
public final class BitUtil {
    private static final byte COMMAND_START = (byte) 0xA5;

    private BitUtil() {
    }

    public static int readShort(byte[] data, int offset) {
        // The cast keeps the sign, so bytes FF 7F read as 32767 and bytes 00 80 read as -32768.
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /** The packet sequence, unsigned 16 bits. */
    public static int readSequence(byte[] data, int offset) {
        // Masking removes the sign, so bytes 00 80 give 32768 instead of -32768.
        return readShort(data, offset) & 0xFFFF;
    }

    /** The payload length, unsigned 16 bits. */
    public static int readLength(byte[] data, int offset) {
        return readShort(data, offset) & 0xFFFF;
    }

    /**
     * The absolute index of the first header start in data[from, from + count): the byte 0x80
     * followed by a known packet type (96 H.264, 101 JPEG, 100 command, 0 audio); -1 if none.
     */
    public static int findHead(byte[] data, int from, int count) {
        // Stops one byte short of the window end so that data[i + 1] is always in range; a window
        // of fewer than two bytes finds nothing.
        int end = Math.min(from + count, data.length) - 1;
        for (int i = from; i < end; i++) {
            if (data[i] == (byte) 0x80) {
                // Bytes are signed, so a type byte of 0x80 or above reads as negative and never
                // matches.
                int type = data[i + 1];
                if (type == 96 || type == 101 || type == 100 || type == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Moves the count bytes from data[from] to the front. */
    public static void compact(byte[] data, int from, int count) {
        // Nothing moves when the bytes already start at 0 or when there are none.
        if (from > 0 && count > 0) {
            System.arraycopy(data, from, data, 0, count);
        }
    }

    public static byte[] copyRange(byte[] data, int from, int length) {
        return Arrays.copyOfRange(data, from, from + length);
    }

    public static void dumpBytes(byte[] data, int from, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < from + count && i < data.length; i++) {
            text.append(String.format("%02X ", data[i]));
        }
        Log.e("SDK_LOG_TAG: ", text.toString());
    }

    private static byte[] header(short cmd, int bodyLength) {
        // Five header bytes: the start byte, the command at 1 and 2, and the body length at 3 and
        // 4; the body begins at index 5.
        byte[] packet = new byte[5 + bodyLength];
        packet[0] = COMMAND_START;
        writeShort(packet, 1, cmd);
        writeShort(packet, 3, bodyLength);
        return packet;
    }

    private static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, value);
        // The low half goes at offset and the high half at offset + 2, so 0x12345678 becomes 78 56
        // 34 12.
        writeShort(data, offset + 2, value >> 16);
    }

    public static byte[] buildPacket(short cmd) {
        return header(cmd, 0);
    }

    public static byte[] buildPacket(short cmd, int index) {
        byte[] packet = header(cmd, 4);
        writeInt(packet, 5, index);
        return packet;
    }

    public static byte[] buildPacket(short cmd, int index, int value) {
        byte[] packet = header(cmd, 8);
        writeInt(packet, 5, index);
        writeInt(packet, 9, value);
        return packet;
    }

    public static byte[] buildPacket(short cmd, byte index, byte[] content) {
        // The body is the index byte followed by content, so a 3-byte content gives a body length
        // of 4 and a 9-byte packet.
        byte[] packet = header(cmd, 1 + content.length);
        packet[5] = index;
        System.arraycopy(content, 0, packet, 6, content.length);
        return packet;
    }

    /** The user name and the password, each zero-padded to 32 bytes. */
    public static byte[] buildLoginData(String user, String password) {
        byte[] data = new byte[64];
        // Encoded with the platform's default charset; anything past 32 bytes is cut off.
        byte[] name = user.getBytes();
        byte[] pwd = password.getBytes();
        System.arraycopy(name, 0, data, 0, Math.min(name.length, 32));
        System.arraycopy(pwd, 0, data, 32, Math.min(pwd.length, 32));
        return data;
    }

    /** The current time in seconds, 4 bytes. */
    public static byte[] buildKeepAliveData() {
        byte[] data = new byte[4];
        // Seconds since the epoch, truncated to an int.
        writeInt(data, 0, (int) (System.currentTimeMillis() / 1000));
        return data;
    }
}
