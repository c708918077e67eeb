/*
 * A plain stand-in for the Wi-Fi car camera, a device that is not rebuilt here. Run it with
 * `java stubs/camera/Camera.java`. It speaks the camera link of ../shared/PROTOCOL.md on 127.0.0.1:
 * commands and replies over TCP port 6320, video and sound over UDP to whoever sent a byte to port
 * 8989 (when nobody has, a second after video on, over the TCP link instead, its video packets on a
 * sequence of their own), fly-control datagrams on port 8898. Channel 0 streams H.264 1280x720, made once at start by
 * ffmpeg from its test pattern; any other channel JPEG 640x480 with a frame counter; sound is an
 * IMA ADPCM tone (PCM while a TF-card file plays). It prints each command it gets and takes events
 * on its standard input: reverse on, reverse off, snapshot, record on, record off, drop, skip.
 * The tests take its frames too (makeH264, jpeg).
 */
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Camera {
    static final int TCP_PORT = 6320, VIDEO_PORT = 8989, FLY_PORT = 8898;
    static final int TYPE_H264 = 96, TYPE_JPEG = 101, TYPE_COMMAND = 100, TYPE_AUDIO = 0;
    static final int PIECE = 8192, GRACE_MS = 1000;
    static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    final InetAddress host;
    final long start = System.currentTimeMillis();
    final List<byte[]> h264;
    DatagramSocket video;
    Socket link;
    SocketAddress viewer;
    int tcpSeq, tcpVideoSeq, udpSeq, videoChannel = -1, frameNumber, h264Index;
    long videoOnAt;
    boolean audioOn, filePlaying, skipOne;
    double phase;

    Camera() throws Exception {
        host = InetAddress.getByName("127.0.0.1");
        h264 = makeH264();
    }

    public static void main(String[] args) throws Exception {
        new Camera().run();
    }

    void run() throws Exception {
        ServerSocket server = new ServerSocket(TCP_PORT, 4, host);
        video = new DatagramSocket(new InetSocketAddress(host, VIDEO_PORT));
        DatagramSocket fly = new DatagramSocket(new InetSocketAddress(host, FLY_PORT));
        daemon(() -> acceptLinks(server));
        daemon(this::takeViewers);
        daemon(() -> takeFlyControl(fly));
        daemon(this::stream);
        say("camera ready on " + host.getHostAddress() + ": tcp " + TCP_PORT + ", udp " + VIDEO_PORT + ", fly " + FLY_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            event(line.trim());
        }
        Thread.currentThread().join(); // no more events: serve on until stopped
    }

    interface Loop {
        void run() throws Exception;
    }

    static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized void say(String text) {
        System.out.println(text);
        System.out.flush();
    }

    // ---- the link: commands in, replies and events out ----

    void acceptLinks(ServerSocket server) throws IOException {
        while (true) {
            Socket socket = server.accept();
            synchronized (this) {
                if (link != null) closeLink("replaced");
                link = socket;
                tcpSeq = tcpVideoSeq = 0;
            }
            say("link from " + socket.getRemoteSocketAddress());
            daemon(() -> readCommands(socket));
        }
    }

    void readCommands(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] head = new byte[5];
                in.readFully(head);
                if (head[0] != (byte) 0xA5) {
                    say("bad start byte " + String.format("0x%02X", head[0]));
                    continue;
                }
                byte[] body = new byte[u16(head, 3)];
                in.readFully(body);
                command(socket, u16(head, 1), body);
            }
        } catch (IOException e) {
            synchronized (this) {
                if (link == socket) closeLink("closed by the app");
            }
        }
    }

    synchronized void command(Socket socket, int code, byte[] body) throws IOException {
        boolean content = code == 0x0F10 || code == 0x0F17 || code == 0x0F30 || (code == 0x0F46 && body.length > 0 && body[0] == 0)
                || (body.length != 0 && body.length != 4 && body.length != 8);
        int index = body.length > 0 ? body[0] : 0;
        String text = String.format("command 0x%04X", code);
        if (content) {
            text += " index " + index + " content " + describe(body, 1);
        } else if (body.length >= 4) {
            text += " index " + s32(body, 0) + (body.length == 8 ? " value " + s32(body, 4) : "");
        }
        say(text);
        if (link != socket) return;
        switch (code) {
            case 0x0F10:
                if (index == 0) {
                    reply(0x8F10, 4, 0);
                } else {
                    closeLink("disconnect");
                }
                return;
            case 0x0F11:
                videoChannel = index == 0 ? s32(body, 4) : -1;
                videoOnAt = System.currentTimeMillis();
                reply(0x8F11, index == 0 ? 2 : 0, 0);
                return;
            case 0x0F12:
                audioOn = index == 0;
                reply(0x8F12, audioOn ? 2 : 0, 0);
                return;
            case 0x0F46:
                filePlaying = index == 0;
                reply(0x8F46, filePlaying ? 2 : 0, 0);
                return;
            default:
                reply(code | 0x8000, index, 0);
        }
    }

    static String describe(byte[] data, int from) {
        StringBuilder text = new StringBuilder("\"");
        for (int i = from; i < data.length; i++) {
            int c = data[i] & 0xFF;
            text.append(c >= 0x20 && c < 0x7F ? String.valueOf((char) c) : c == 0 ? "" : String.format("\\x%02X", c));
        }
        return text.append('"').toString();
    }

    void event(String line) throws IOException {
        switch (line) {
            case "reverse on": sendEvent(0x8F19, 0); break;
            case "reverse off": sendEvent(0x8F19, 1); break;
            case "snapshot": sendEvent(0x8F51, 1); break;
            case "record on": sendEvent(0x8F52, 1); break;
            case "record off": sendEvent(0x8F52, 0); break;
            case "drop":
                synchronized (this) {
                    closeLink("dropped");
                }
                break;
            case "skip":
                synchronized (this) {
                    skipOne = true;
                }
                break;
            case "":
                break;
            default:
                say("unknown event: " + line);
        }
    }

    synchronized void sendEvent(int code, int state) throws IOException {
        if (link == null) {
            say("no link for " + String.format("0x%04X", code));
            return;
        }
        reply(code, state, 0);
        say(String.format("event 0x%04X state %d", code, state));
    }

    /** A reply or an event: a command packet (code, state, then status and flags) in a type-100 stream packet. */
    void reply(int code, int state, int status) throws IOException {
        byte[] body = {(byte) state, (byte) status, 0, 0, 0};
        byte[] packet = new byte[5 + body.length];
        packet[0] = (byte) 0xA5;
        put16(packet, 1, code);
        put16(packet, 3, body.length);
        System.arraycopy(body, 0, packet, 5, body.length);
        OutputStream out = link.getOutputStream();
        out.write(streamPacket(TYPE_COMMAND, ++tcpSeq, 0, 0, 0, packet, 0, packet.length));
        out.flush();
    }

    void closeLink(String why) {
        try {
            link.close();
        } catch (IOException ignored) {
        }
        link = null;
        viewer = null;
        videoChannel = -1;
        audioOn = filePlaying = false;
        say("link closed: " + why);
    }

    // ---- video and sound over UDP, or over the link while there is no viewer ----

    void takeViewers() throws IOException {
        byte[] buffer = new byte[64];
        while (true) {
            DatagramPacket ping = new DatagramPacket(buffer, buffer.length);
            video.receive(ping);
            synchronized (this) {
                viewer = ping.getSocketAddress();
                udpSeq = 0;
            }
            say("viewer at " + ping.getSocketAddress());
        }
    }

    void takeFlyControl(DatagramSocket fly) throws IOException {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            fly.receive(packet);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < packet.getLength(); i++) hex.append(String.format("%02X", buffer[i]));
            say("fly control " + hex);
        }
    }

    void stream() throws Exception {
        long next = System.currentTimeMillis();
        while (true) {
            next += 40;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            synchronized (this) {
                if (link == null || viewer == null && System.currentTimeMillis() - videoOnAt < GRACE_MS) continue;
                int channel = filePlaying ? 0 : videoChannel;
                if (channel == 0) {
                    sendFrame(TYPE_H264, 2, h264.get(h264Index));
                    h264Index = (h264Index + 1) % h264.size();
                } else if (channel > 0) {
                    sendFrame(TYPE_JPEG, 1, jpeg(frameNumber));
                }
                frameNumber++;
                if (audioOn || filePlaying) {
                    byte[] sound = tone(320, filePlaying);
                    send(streamPacket(TYPE_AUDIO, viewer != null ? ++udpSeq : ++tcpSeq, 0, 0, 0, sound, 0, sound.length));
                }
            }
        }
    }

    void sendFrame(int type, int videoInfo, byte[] frame) throws IOException {
        if (frame.length <= PIECE) {
            sendVideo(streamPacket(type, nextVideoSeq(), 0, 0, videoInfo, frame, 0, frame.length));
            return;
        }
        for (int from = 0; from < frame.length; from += PIECE) {
            int length = Math.min(PIECE, frame.length - from);
            int place = from == 0 ? 0x80 : from + length == frame.length ? 0x40 : 0;
            sendVideo(streamPacket(type, nextVideoSeq(), 0x1C, place, videoInfo, frame, from, length));
        }
    }

    int nextVideoSeq() {
        return viewer != null ? ++udpSeq : ++tcpVideoSeq;
    }

    void sendVideo(byte[] packet) throws IOException {
        if (skipOne) {
            skipOne = false;
            say("skipped video packet " + u16(packet, 2));
            return;
        }
        send(packet);
    }

    void send(byte[] packet) throws IOException {
        if (viewer != null) {
            video.send(new DatagramPacket(packet, packet.length, viewer));
        } else if (link != null) {
            try {
                link.getOutputStream().write(packet);
            } catch (IOException e) {
                closeLink("write failed");
            }
        }
    }

    byte[] streamPacket(int type, int seq, int pieceFlag, int place, int videoInfo, byte[] payload, int from, int length) {
        byte[] packet = new byte[22 + length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) type;
        put16(packet, 2, seq);
        int stamp = (int) (System.currentTimeMillis() - start);
        put16(packet, 4, stamp);
        put16(packet, 6, stamp >> 16);
        packet[12] = (byte) pieceFlag;
        packet[13] = (byte) place;
        packet[14] = (byte) videoInfo;
        put16(packet, 20, length);
        System.arraycopy(payload, from, packet, 22, length);
        return packet;
    }

    static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    static int s32(byte[] data, int offset) {
        return u16(data, offset) | u16(data, offset + 2) << 16;
    }

    static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    // ---- the pictures and the sound ----

    /** H.264 access units in Annex B, each NAL unit after 00 00 00 01; a key frame holds its SPS and PPS. */
    public static List<byte[]> makeH264() throws Exception {
        File raw = File.createTempFile("camera", ".h264");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=1280x720:rate=25", "-frames:v", "100", "-pix_fmt", "yuv420p", "-c:v", "libx264",
                "-profile:v", "baseline", "-g", "25", "-f", "h264", raw.getAbsolutePath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg could not make the H.264 stream");
        byte[] data = Files.readAllBytes(raw.toPath());
        raw.delete();
        List<byte[]> frames = new ArrayList<>();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int start = -1;
        for (int i = 0; i <= data.length; i++) {
            boolean code = i + 2 < data.length && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
            if (!code && i < data.length) continue;
            if (start >= 0) {
                int end = i == data.length ? i : data[i - 1] == 0 ? i - 1 : i;
                frame.write(new byte[]{0, 0, 0, 1}, 0, 4);
                frame.write(data, start, end - start);
                int type = data[start] & 0x1F;
                if (type == 1 || type == 5) {
                    frames.add(frame.toByteArray());
                    frame.reset();
                }
            }
            start = i + 3;
            i += 2;
        }
        return frames;
    }

    public static byte[] jpeg(int number) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 60, 90));
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString("frame " + number, 40, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A 440 Hz tone: IMA ADPCM from predictor 0 and step index 0, two codes a byte, low nibble first; or PCM. */
    byte[] tone(int samples, boolean pcm) {
        byte[] out = new byte[pcm ? samples * 2 : samples / 2];
        int predictor = 0, index = 0;
        for (int n = 0; n < samples; n++) {
            int sample = (int) (8000 * Math.sin(phase));
            phase += 2 * Math.PI * 440 / 8000;
            if (pcm) {
                put16(out, 2 * n, sample);
                continue;
            }
            int step = STEP_TABLE[index], diff = sample - predictor, code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int delta = step >> 3;
            if (diff >= step) { code |= 4; diff -= step; delta += step; }
            if (diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
            if (diff >= step >> 2) { code |= 1; delta += step >> 2; }
            predictor = Math.max(-32768, Math.min(32767, predictor + ((code & 8) != 0 ? -delta : delta)));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
            out[n / 2] |= (byte) (n % 2 == 0 ? code : code << 4);
        }
        return out;
    }
}
