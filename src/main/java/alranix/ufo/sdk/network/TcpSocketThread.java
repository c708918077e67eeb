/*
 * Runs a non-blocking TCP client on a selector loop. It connects to the ufosdk.host address on
 * port 6320, reads incoming bytes and writes queued outgoing buffers. Callers queue data with
 * send, which wakes the selector, and end the loop with stop. The listener gets connect, data,
 * error, keep-alive and disconnect events, all on the thread running run. Errors come as -1 for
 * connect, -2 for select, -3 for write and -4 for read.
 */
package alranix.ufo.sdk.network;

import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class TcpSocketThread implements Runnable {
    public interface SocketListener {
        void socketKeepAlive();

        void socketDidReadData(byte[] data, int size);

        void socketDidError(int err);

        void socketDidConnected();

        void socketDidDisconnected();
    }

    private SocketListener listener;
    private SocketChannel channel = null;
    private Selector selector;
    /**
     * One 8192-byte buffer is reused for every read. The array passed to socketDidReadData is
     * overwritten by the next read, so a listener must copy the first size bytes it keeps.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    private LinkedBlockingQueue<ByteBuffer> writeQueue = new LinkedBlockingQueue<>();
    private String host = System.getProperty("ufosdk.host", "203.0.113.1");
    private int port = 6320;
    private int timeoutSeconds;
    private boolean running;

    public TcpSocketThread(SocketListener listener, int timeoutSeconds) {
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    private void notifyError(int err) {
        if (this.listener != null) {
            this.listener.socketDidError(err);
        }
    }

    /**
     * A read error reports -4 and ends the loop; numRead stays 0, so no data is delivered. End of
     * stream cancels the key and closes the channel before the loop stops.
     */
    private void readChannel(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        ((Buffer) readBuffer).clear();

        int numRead = 0;

        try {
            numRead = socketChannel.read(readBuffer);
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
            notifyError(-4);
            running = false;
        } catch (IOException e) {
            e.printStackTrace();
            notifyError(-4);
            running = false;
        }

        if (numRead == -1) {
            try {
                key.cancel();
                socketChannel.close();
                running = false;
            } catch (IOException e) {
                e.printStackTrace();
                running = false;
            }

            return;
        }

        if (numRead > 0) {
            notifyData(readBuffer.array(), numRead);
        }

        key.interestOps(SelectionKey.OP_READ);
    }

    private void notifyData(byte[] data, int size) {
        if (listener != null) {
            listener.socketDidReadData(data, size);
        }
    }

    /**
     * Before the channel is connected, queued data is discarded rather than kept for later. A
     * buffer that is only partly written stays at the head of the queue, at its position, for the
     * next pass.
     */
    private void flushWriteQueue() {
        ByteBuffer data;

        if (!channel.isConnected()) {
            writeQueue.clear();
            return;
        }

        // Buffers are written strictly in order, and a partial write ends the pass so no later
        // buffer overtakes it.
        while (!writeQueue.isEmpty()) {
            data = writeQueue.peek();
            try {
                channel.write(data);

                if (data.remaining() > 0) {
                    // not all bytes sent
                    break;
                } else {
                    // remove from write queue
                    writeQueue.poll();
                }
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(-3);
                running = false;
                break;
            }
        }
    }

    /**
     * Completes the pending connect, reports socketDidConnected, and from then on watches only for
     * reads. A failure reports -1 and ends the loop.
     */
    private void finishConnect(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        if (socketChannel.isConnectionPending()) {
            try {
                socketChannel.finishConnect();
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(-1);
                running = false;
                return;
            }

            if (listener != null) {
                listener.socketDidConnected();
            }

            key.interestOps(SelectionKey.OP_READ);
        }
    }

    private void connect() {
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            selector = SelectorProvider.provider().openSelector();
            // Registered before the connect is issued, so the selector reports when the connection
            // completes.
            channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_CONNECT);
            channel.connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            e.printStackTrace();
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            notifyError(-1);
            channel = null;
            running = false;
        }
    }

    /**
     * Only a channel that isn't connected is closed here. A connected channel is left for run to
     * flush and close, with a wakeup if writes are pending. Without a wakeup, the loop sees that
     * running is false only when select returns, up to one timeout later.
     */
    public void stop() {
        if (channel != null) {
            if (channel.isConnected()) {
                if (writeQueue.size() > 0) {
                    selector.wakeup();
                }
            } else {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        running = false;
    }

    /**
     * Ignored unless running is true, so data sent before run starts or after stop is dropped.
     */
    public void send(byte[] data) {
        if (running) {
            writeQueue.offer(ByteBuffer.wrap(data));
            selector.wakeup();
        }
    }

    public void run() {
        running = true;
        Process.setThreadPriority(-20);

        connect();

        // Timestamps are in whole seconds, so keep-alive timing is only accurate to one second.
        long seconds = System.currentTimeMillis() / 1000;
        // Converted to milliseconds for select, where 0 means wait until woken.
        int timeout = timeoutSeconds * 1000;

        Log.e("SDK_LOG_TAG: ", " start " + running);

        while (true) {
            if (!running) {
                break;
            }

            try {
                selector.select(timeout);
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(-2);
            }

            long now = System.currentTimeMillis() / 1000;

            // With timeoutSeconds at 5, keep-alive fires once at least 5 s have passed since the
            // last one. If the gap seen is over 15 s, the loop ends instead. Keep-alive fires
            // whether or not traffic flows.
            if (now >= seconds + timeoutSeconds) {
                if (now - seconds > 3 * timeoutSeconds) {
                    Log.e("SDK_LOG_TAG: ", "Timeout to close socket");
                    break;
                }

                if (listener != null) {
                    listener.socketKeepAlive();
                }
                seconds = now;
            }

            // Runs on every pass, including wakeups from send, before the selected keys are
            // handled.
            flushWriteQueue();

            for (Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator(); selectedKeys.hasNext(); ) {
                SelectionKey key = selectedKeys.next();

                // The selector never empties its selected-key set by itself, so each handled key
                // is removed here.
                selectedKeys.remove();

                if (!key.isValid()) continue;

                if (key.isConnectable()) {
                    finishConnect(key);
                } else if (key.isReadable()) {
                    readChannel(key);
                } else if (key.isWritable()) {
                    continue;
                }
            }
        }

        // On exit, a last flush sends what it can, or drops the queue if the channel isn't
        // connected, before the channel is closed. socketDidDisconnected fires on every exit path,
        // even after a failed connect.
        if (channel != null) {
            flushWriteQueue();
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        writeQueue.clear();
        ((Buffer) readBuffer).clear();
        channel = null;
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (listener != null) {
            listener.socketDidDisconnected();
        }

        Log.e("SDK_LOG_TAG: ", "end socket thread  queue size :" + writeQueue.size());
    }
}
