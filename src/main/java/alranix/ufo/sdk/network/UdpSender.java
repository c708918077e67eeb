/*
 * Sends datagrams to port 8898 on the ufosdk.host address through a single socket with broadcast
 * enabled. open must succeed before send, which returns false while the socket is closed. close
 * releases the socket and clears the cached packet and address, so a later open starts fresh.
 */
package alranix.ufo.sdk.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class UdpSender {
    private DatagramSocket socket;
    private InetAddress address;
    private DatagramPacket packet;

    public UdpSender() {
        socket = null;
        address = null;
        packet = null;
    }

    /**
     * On a sender that is already open, this does nothing and returns true. A failure closes any
     * half-made socket and returns false.
     */
    public boolean open() {
        if (socket == null) {
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                address = InetAddress.getByName(System.getProperty("ufosdk.host", "203.0.113.1"));
                return true;
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            close();

            return false;
        }

        return true;
    }

    public boolean send(byte[] data) {
        if (socket != null) {
            // The packet is built on the first send and then reused. setData swaps in the new
            // array with its full length and keeps the address and port.
            if (packet == null) {
                packet = new DatagramPacket(data, data.length, address, 8898);
            } else {
                packet.setData(data);
            }

            try {
                socket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        return false;
    }

    public void close() {
        if (socket != null) {
            socket.close();

            socket = null;
            packet = null;
            address = null;
        }
    }
}
