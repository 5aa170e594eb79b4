package cn.ss.yxxishanyuan.utils.udp;

import com.blankj.utilcode.util.ConvertUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UdpSenderReceiverHex {
    public static int tPort=10060;

    public static int rPort=10061;

    public static String ip="127.0.0.1";


    public static Observable<String> sendAndReceiveUdpData(String hexString) {
        return Observable.create(emitter -> {
            // A free local port: UdpSender holds rPort, and the gateway answers to the sender.
            DatagramSocket uart = new DatagramSocket();
            try {
                uart.setSoTimeout(5000);
                // The string's characters are sent as bytes in the platform default charset. No
                // hex decoding happens here.
                DatagramPacket data_UDP = new DatagramPacket(hexString.getBytes(), hexString.getBytes().length, InetAddress.getByName(ip), tPort);

                uart.send(data_UDP);

                Schedulers.io().scheduleDirect(() -> {
                    try {
                        int receiveLength = 5;
                        byte[] bytes = new byte[receiveLength];
                        DatagramPacket packet = new DatagramPacket(bytes, receiveLength);
                        uart.receive(packet);
                        // Only the bytes received are converted, at most 5.
                        emitter.onNext(bytes2Hex2Int2String(Arrays.copyOf(packet.getData(), packet.getLength())));
                        emitter.onComplete();
                    } catch (Exception e) {
                        emitter.onError(e);
                    } finally {
                        uart.close();
                    }
                });
            } catch (Exception e) {
                uart.close();
                emitter.onError(e);
            }
        });
    }

    /**
     * Reads bytes as one big-endian number, e.g. {0x01, 0x02} gives "0102", which gives 258, which
     * returns "258". Five bytes can pass an int, so the number is a long.
     */
    public static String bytes2Hex2Int2String(byte[] bytes) {
        return String.valueOf(Long.parseLong(ConvertUtils.bytes2HexString(bytes), 16));
    }

}
