/*
 * Sends UDP without waiting for a result. Each call queues a task on one shared background thread.
 * That task opens a socket on a free local port, sends one datagram to the given address and
 * closes the socket. Tasks run one at a time in call order, so sends never overlap. Failures are
 * only printed, and the caller gets nothing back.
 */
package cn.ss.yxxishanyuan.view;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UdpTools {
    /**
     * Shared by both overloads, so text and byte sends are kept in one order.
     */
    private static final Executor single = Executors.newSingleThreadExecutor();

    public static void send(String message
            , InetAddress mAddress
            , int mPort
    ) {
        single.execute(new Runnable() {
                    @Override
                    public void run() {
                        DatagramSocket socket = null;
                        try {
                            socket = new DatagramSocket();
                            // Text is encoded as UTF-8, so e.g. "é" takes two bytes.
                            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, mAddress, mPort);
                            socket.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Closed in finally so that a failed send does not leave the socket
                            // open. The socket is null when it could not be created.
                            if (socket != null)
                                socket.close();
                        }
                    }
                }
        );
    }


    public static void send(byte[] datas
            , InetAddress mAddress
            , int mPort
    ) {
        single.execute(new Runnable() {
                    @Override
                    public void run() {
                        DatagramSocket socket = null;
                        try {
                            socket = new DatagramSocket();
                            // The array is read when the task runs, so changes the caller makes
                            // before then are what get sent.
                            DatagramPacket packet = new DatagramPacket(datas, datas.length, mAddress, mPort);
                            socket.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (socket != null)
                                socket.close();
                        }
                    }
                }
        );
    }

}
