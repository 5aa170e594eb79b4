package cn.ss.yxxishanyuan.utils.udp;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSenderReceiver {

    public static int tPort=10060;

    public static int rPort=10061;

    public static String ip="127.0.0.1";


    /**
     * One request per subscription. It sends, then waits on the io scheduler up to 5 s for a
     * reply, emits at most one UdpResponse, completes and closes the socket.
     */
    public static Observable<UdpResponse> sendAndReceiveUdpData(UdpRequest udpRequest) {
        return Observable.create(emitter -> {
            // A free local port, so this exchange runs beside UdpSender, which holds rPort;
            // the gateway answers to the sender's port. A failed bind arrives as onError.
            DatagramSocket uart = new DatagramSocket();
            try {
                uart.setSoTimeout(5000);
                DatagramPacket data_UDP = new DatagramPacket(udpRequest.getData(), udpRequest.getData().length, InetAddress.getByName(ip), tPort);

                uart.send(data_UDP);

                Schedulers.io().scheduleDirect(() -> {
                    try {
                        int receiveLength = 5;
                        byte[] bytes = new byte[receiveLength];
                        DatagramPacket packet = new DatagramPacket(bytes, receiveLength);
                        uart.receive(packet);
                        UdpResponse udpResponse = new UdpResponse();
                        udpResponse.setSendData(udpRequest.getData());
                        udpResponse.setSendOffset(udpRequest.getOffset());
                        udpResponse.setSendVal(udpRequest.getVal());
                        udpResponse.setCode(udpRequest.getCode());
                        // Replies shorter than 5 bytes emit nothing. Only the first 5 bytes are
                        // read.
                        if (packet.getLength() >= receiveLength) {
                            // 第4、5字节组成有符号16位结果
                            int result = ((packet.getData()[3] & 0xff)<<8|(packet.getData()[4] & 0xff));
                            // Two's-complement fix: bytes 0xFF 0xFE give 65534, then 65534 - 65536
                            // = -2.
                            if (result > 32767) {
                                result = result - 65536;
                            }
                            udpResponse.setResultData(packet.getData());
                            udpResponse.setResult(result);
                            emitter.onNext(udpResponse);
                        }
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

}
