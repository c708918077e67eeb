/*
 * Tests TcpSocketThread and UdpReceiver against sockets the test opens itself. The first test
 * checks that a 16 MiB send reaches a local server byte for byte; the second checks that a
 * receiver whose socket failed to open can be started again. The second also relies on the
 * ufosdk.host property being set.
 */
package alranix.ufo.sdk.network;

import static alranix.ufo.sdk.LiveCamera.waitFor;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import alranix.ufo.sdk.stream.StreamParser;
import alranix.ufo.sdk.stream.VideoSorter;

/** The SDK's sockets against a local peer on the camera's ports, with no camera stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void aWriteTheSocketTakesOnlyInPartGoesOutWhole() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // A server on port 6320 with a backlog of 1; the link is expected to connect here on its
        // own once it runs.
        try (ServerSocket server = new ServerSocket(6320, 1, local)) {
            CountDownLatch connected = new CountDownLatch(1);
            TcpSocketThread link = new TcpSocketThread(new TcpSocketThread.SocketListener() {
                @Override public void socketKeepAlive() {
                }

                @Override public void socketDidReadData(byte[] data, int size) {
                }

                @Override public void socketDidError(int err) {
                }

                @Override public void socketDidConnected() {
                    connected.countDown();
                }

                @Override public void socketDidDisconnected() {
                }
            }, 1);
            // The link runs on its own thread; its socketDidConnected callback releases the latch
            // the test waits on.
            new Thread(link).start();
            try (Socket camera = server.accept()) {
                connected.await();
                // more than any socket send buffer here takes in one write
                byte[] sent = new byte[16 << 20], got = new byte[sent.length];
                new Random(1).nextBytes(sent);
                // The reader starts only after send returns, so the link must still hold the bytes
                // the socket did not take.
                link.send(sent);
                AtomicInteger received = new AtomicInteger();
                Thread reader = new Thread(() -> {
                    try (InputStream in = camera.getInputStream()) {
                        // Reads until the buffer is full or the stream ends; received is atomic
                        // because the waitFor condition reads it from the test thread.
                        for (int n; received.get() < got.length && (n = in.read(got, received.get(), got.length - received.get())) > 0; ) {
                            received.addAndGet(n);
                        }
                    } catch (Exception ignored) {
                    }
                });
                reader.start();
                // each send wakes the link, which then writes what it still holds
                waitFor("every byte", () -> {
                    link.send(new byte[0]);
                    return received.get() == sent.length;
                });
                assertArrayEquals(sent, got);
            } finally {
                // stop runs in finally so the link thread ends even when the assertion fails.
                link.stop();
            }
        }
    }

    @Test
    public void aReceiverWhoseSocketFailedToOpenStartsAgain() throws Exception {
        // The listener ignores everything, since only the socket's lifecycle is being tested.
        UdpReceiver receiver = new UdpReceiver(new VideoSorter(new StreamParser.StreamListener() {
            @Override public void onData(int kind, int streamId, byte[] data, int length) {
            }

            @Override public void onVideoInfoChange(int kind, int info) {
            }

            @Override public void didLostVideoData() {
            }
        }));
        // The private running flag is read by reflection to see when the receiver's loop has
        // ended.
        Field running = UdpReceiver.class.getDeclaredField("running");
        running.setAccessible(true);
        // The original host is kept so it can be restored below and then used as the address for
        // the local UDP socket.
        String host = System.getProperty("ufosdk.host");
        // a mistyped address: the socket is closed again at once
        System.setProperty("ufosdk.host", "[::1");
        try {
            receiver.startReceive();
            // The receiver must leave its running state by itself after the bad address.
            waitFor("the receiver's end", () -> {
                try {
                    return !running.getBoolean(receiver);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            System.setProperty("ufosdk.host", host);
        }
        // Port 8989 on the configured host plays the camera; receive gives up after 15 s if
        // nothing arrives.
        try (DatagramSocket camera = new DatagramSocket(8989, InetAddress.getByName(host))) {
            camera.setSoTimeout(15000);
            receiver.startReceive();
            DatagramPacket ping = new DatagramPacket(new byte[4], 4);
            camera.receive(ping);
            // The restarted receiver's first datagram must be the single byte 1.
            assertArrayEquals(new byte[]{1}, java.util.Arrays.copyOf(ping.getData(), ping.getLength()));
        } finally {
            receiver.closeSocket();
        }
    }
}
