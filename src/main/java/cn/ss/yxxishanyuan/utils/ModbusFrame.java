/*
 * Builds and parses Modbus RTU frames as uppercase hex strings for slave 01. It can build a read
 * of one holding register (function 03) or a write of one register (function 06), each followed by
 * its CRC-16/MODBUS checksum. parseResponse checks a read reply's header and extracts the 16-bit
 * value, and isValidResponse reuses it.
 */
package cn.ss.yxxishanyuan.utils;

public final class ModbusFrame {

    private ModbusFrame() {}

    private static final String SLAVE = "01";

    /** 功能码03：读取1个保持寄存器 */
    public static String readHoldingRegister(int registerAddress) {
        String data = SLAVE + "03"
                + toHex4(registerAddress)
                + "0001";
        String crc = crc16ModbusHex(data);
        // crc comes back as "HHLL"; swapping its halves appends the low byte first, so "1234" is
        // appended as "3412".
        return data + crc.substring(2, 4) + crc.substring(0, 2);
    }

    /** 功能码06：写单个寄存器 */
    public static String writeRegister(int registerAddress, int registerValue) {
        String data = SLAVE + "06"
                + toHex4(registerAddress)
                + toHex4(registerValue);
        String crc = crc16ModbusHex(data);
        return data + crc.substring(2, 4) + crc.substring(0, 2);
    }

    /**
     * 解析读寄存器响应帧
     * @return 寄存器16位值 (0~65535)；格式错误返回 Integer.MIN_VALUE
     */
    public static int parseResponse(String frame) {
        if (frame == null) return Integer.MIN_VALUE;
        String clean = frame.replaceAll("[\\s\\t\\r\\f\\n]", "");
        // "010302" means slave 01, function 03, 2 data bytes; the four hex characters after it
        // hold the register value.
        if (clean.length() < 10 || !clean.startsWith("010302")) return Integer.MIN_VALUE;
        try {
            // For "010302001A..." the substring "001A" gives 26.
            return (int) Long.parseLong(clean.substring(6, 10), 16);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public static boolean isValidResponse(String frame) {
        return parseResponse(frame) != Integer.MIN_VALUE;
    }

    private static String toHex4(int value) {
        // Masking keeps 16 bits, so out-of-range input wraps: -1 becomes "FFFF".
        String s = Integer.toHexString(value & 0xFFFF).toUpperCase();
        StringBuilder sb = new StringBuilder();
        // Left-pads to four digits, so 0x1A becomes "001A".
        for (int i = s.length(); i < 4; i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    private static String crc16ModbusHex(String data) {
        int[] buffer = new int[data.length() / 2];
        for (int i = 0; i < data.length(); i += 2) {
            // Expects an even-length string of hex digit pairs, one per byte.
            buffer[i / 2] = Integer.parseInt(data.substring(i, i + 2), 16);
        }

        int crc = 0xFFFF;
        for (int aBuffer : buffer) {
            crc ^= aBuffer;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    // Reflected polynomial 0xA001 with initial value 0xFFFF is the standard
                    // CRC-16/MODBUS.
                    crc = (crc >> 1) ^ 0xA001;
                    crc = crc & 0xFFFF;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        String hex = Integer.toHexString(crc).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < 4; i++) sb.append('0');
        sb.append(hex);
        return sb.toString();
    }
}
