// Stand-in for the panel's UDP/RS485 gateway with the house's PLC behind it as Modbus RTU slave 01
// (a device, not to be had here). It keeps 65536 holding registers, all 0 but those set on the
// command line, and answers each request to the address and port it came from:
//   03 read holding registers -> 01 03 <2n> <values> <CRC>
//   06 write single register  -> stores the value and echoes the request
// A bad CRC, another slave or the bare 00 frame gets no answer. A request sent as the ASCII text
// of its hex digits is decoded the same way and answered with the register's value as a 5-byte
// big-endian number. Each request and answer is printed.
// Start: java stubs/PlcGateway.java [register=value ...]    e.g. java stubs/PlcGateway.java 5=235 6=1
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PlcGateway {
    static final int[] registers = new int[65536];

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] pair = arg.split("=");
            registers[Integer.parseInt(pair[0])] = Integer.parseInt(pair[1]) & 0xFFFF;
        }
        try (DatagramSocket socket = new DatagramSocket(10060, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("PLC gateway listening on 127.0.0.1:10060");
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
                String text = new String(request, StandardCharsets.US_ASCII);
                boolean asText = text.matches("([0-9A-Fa-f]{2})+");
                byte[] frame = asText ? hex(text) : request;
                byte[] answer = answer(frame);
                if (answer != null && asText) {
                    int value = (answer[1] == 3 ? u16(answer, 3) : u16(answer, 4)) & 0xFFFF;
                    answer = new byte[]{0, 0, 0, (byte) (value >> 8), (byte) value};
                }
                System.out.println("request " + (asText ? text + " (text)" : hex(request))
                        + " -> " + (answer == null ? "no answer" : "answer " + hex(answer)));
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        }
    }

    static byte[] answer(byte[] frame) {
        int n = frame.length;
        if (n < 4 || frame[0] != 1 || crc(frame, n - 2) != ((frame[n - 2] & 0xFF) | (frame[n - 1] & 0xFF) << 8)) {
            return null;
        }
        int function = frame[1] & 0xFF;
        if (function == 3 && n == 8) {
            int start = u16(frame, 2);
            int count = u16(frame, 4);
            if (count < 1 || count > 125 || start + count > 65536) return exception(function, 2);
            byte[] reply = new byte[3 + 2 * count + 2];
            reply[0] = 1;
            reply[1] = 3;
            reply[2] = (byte) (2 * count);
            for (int i = 0; i < count; i++) {
                reply[3 + 2 * i] = (byte) (registers[start + i] >> 8);
                reply[4 + 2 * i] = (byte) registers[start + i];
            }
            return withCrc(reply);
        }
        if (function == 6 && n == 8) {
            registers[u16(frame, 2)] = u16(frame, 4);
            return frame;
        }
        return exception(function, 1);
    }

    static byte[] exception(int function, int code) {
        return withCrc(new byte[]{1, (byte) (function | 0x80), (byte) code, 0, 0});
    }

    static byte[] withCrc(byte[] frame) {
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16/MODBUS of the first length bytes. */
    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
