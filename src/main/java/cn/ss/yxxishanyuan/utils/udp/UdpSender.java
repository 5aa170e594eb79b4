/*
 * Keeps one UDP socket bound to rPort, which sends hex-encoded commands to ip:tPort and also
 * receives the replies on a background thread. init stores the callback, binds the socket and
 * starts the receiver. send converts a hex string to bytes and sends it on the calling thread.
 * release closes the socket, interrupts the thread and clears the shared static state. Received
 * data and all errors reach one callback as strings: receive events come on the receiver thread,
 * and send errors come on the caller's thread.
 */
package cn.ss.yxxishanyuan.utils.udp;

import android.util.Log;

import com.blankj.utilcode.util.ConvertUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class UdpSender {

    /**
     * Destination port, read on every send, so a change applies to the next packet.
     */
    public static int tPort=10060;

    /**
     * Local port bound in init. Commands leave from this same socket, so replies sent back to the
     * sender's port arrive here.
     */
    public static int rPort=10061;

    /**
     * Resolved with getByName on every send.
     */
    public static String ip="127.0.0.1";

    static UdpCallback mCallback;
    static DatagramSocket uart;

    static DatagramSocket uart_receive;

    static Thread thread;


    public static void init(UdpCallback callback) {
        try {
            // Stored before binding so that a bind failure can still be reported through it.
            mCallback = callback;
            uart = new DatagramSocket(rPort);
            receive();//启动接收线程
        } catch (SocketException e) {
            Log.e("UartInit", "初始化失败：" + e.getMessage(), e);
            mCallback.onCallback("初始化错误");
            e.printStackTrace();
        }

    }

    /**
     * UDP 同步发送
     */
    public static void send(String data) {
        Log.e("Send", "发送：" + data);
        try {
            // Returns without sending before init or after release, because both leave the
            // callback null.
            if (mCallback == null) return;
            // Hex text becomes raw bytes, e.g. "0A1B" gives {0x0A, 0x1B}.
            byte[] bytes = ConvertUtils.hexString2Bytes(data);
            DatagramPacket data_UDP = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), tPort);
            uart.send(data_UDP);
        } catch (Exception e) {
            mCallback.onCallback("发送错误:" + data);
            e.printStackTrace();
        }
    }


    public interface UdpCallback {
        void onCallback(String s);
    }

    /**
     * 启动接收线程
     */
    public static void receive() {
        if (thread == null) {
            thread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // The pause is where an interrupt is noticed. A thread blocked in receive
                        // wakes only when the socket is closed.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    try {
                        if (uart != null && !uart.isClosed()) {
                            byte[] bytes = new byte[512];
                            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                            // Blocks until a datagram arrives. Anything past 512 bytes is dropped.
                            uart.receive(packet);
                            if (packet.getLength() > 0)
                                if (mCallback != null)
                                    mCallback.onCallback(bytesToHexString(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength())));
                        } else {
                            break;
                        }
                    } catch (IOException e) {
                        // After release the socket is null or closed, so the exception from
                        // closing ends the loop instead of being reported.
                        if (uart != null && !uart.isClosed() && !Thread.currentThread().isInterrupted()) {
                            if (mCallback != null)
                                mCallback.onCallback("数据接收错误:" + e.getMessage());
                            e.printStackTrace();
                        } else {
                            break;
                        }
                    }
                }
            }) ;
        }
        thread.start();
    }

    /**
     * 释放资源
     */
    public static void release() {
        // Does nothing once the socket is null, so a repeated call has no effect. Clearing thread
        // lets a later init start a new receiver.
        if (uart != null) {
            uart.close();
            uart.disconnect();
            uart = null;
            if (thread != null)
                thread.interrupt();
            thread = null;
            mCallback = null;
        }
    }


    /**
     * 将字节数组转化成十六进制字符串
     */
    public static String bytesToHexString(byte[] buf) {
        StringBuffer stringBuffer = new StringBuffer();
        String hex;
        for (int i = 0; i < buf.length; i++) {
            // Masking maps a negative byte to 0–255, e.g. -1 gives "ff". A single digit is padded,
            // so 5 gives "05". Each byte is followed by a space, so {0x0A, 0x1B} gives "0a 1b ".
            hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            stringBuffer.append(hex);
            stringBuffer.append(" ");
        }
        return stringBuffer.toString();
    }
}
