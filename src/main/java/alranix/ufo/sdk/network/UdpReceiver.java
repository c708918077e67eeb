/*
 * Receives UDP datagrams on a background thread and feeds each payload to a VideoSorter. While
 * running is true, a second startReceive call does nothing. The thread opens a socket on any free
 * local port and sends a one-byte packet to port 8989 on the ufosdk.host address. It then receives
 * until closeSocket closes the socket or a receive fails, and finally resets the sorter.
 */
package alranix.ufo.sdk.network;

import android.util.Log;

import alranix.ufo.sdk.stream.VideoSorter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class UdpReceiver {
    private DatagramSocket socket = null;
    private VideoSorter listener = null;
    private boolean running;
    private DatagramPacket pingPacket = null;

    public UdpReceiver(VideoSorter receiver) {
        this.listener = receiver;
    }

    private void openSocket() {
        try {
            socket = new DatagramSocket();
            byte[] msg = new byte[]{1};
            InetAddress address = InetAddress.getByName(System.getProperty("ufosdk.host", "203.0.113.1"));
            pingPacket = new DatagramPacket(msg, msg.length, address,  8989);
            return;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        closeSocket();
    }

    public void startReceive() {
        if (!running) {
            running = true;

            new ReceiveThread().start();
        }
    }

    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            openSocket();
            // A socket that failed to open is left null, and the loop below then ends at once.
            DatagramSocket opened = socket;
            try {
                if (opened != null) {
                    opened.send(pingPacket);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.e("SDK_LOG_TAG: ", "UDPSocketThread start");

            // This 32768-byte buffer is reused for every datagram. Longer datagrams are cut to
            // that size, and feed gets the same array each time, so the sorter must copy what it
            // keeps. Empty datagrams are skipped.
            byte[] incomingData = new byte[32768];
            DatagramPacket incomingPacket = new DatagramPacket(incomingData,
                    incomingData.length);

            do {
                // Read once, as closeSocket may clear the field on another thread.
                DatagramSocket receiving = socket;
                if (receiving == null) {
                    break;
                }

                try {
                    receiving.receive(incomingPacket);

                    if (incomingPacket.getLength() > 0) {
                        listener.feed(incomingPacket.getData(),  incomingPacket.getLength());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }

            } while (true);

            // running is cleared only here, so a new thread can start only after the previous one
            // has finished.
            listener.reset();
            running = false;

            Log.e("SDK_LOG_TAG: ", "UDPSocketThread end");
        }
    }

    /**
     * Closing the socket from another thread makes the blocked receive throw, which ends the
     * receive loop.
     */
    public void closeSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
