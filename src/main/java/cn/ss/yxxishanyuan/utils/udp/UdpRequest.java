/*
 * Builds one request frame for register access. The static builders check the address and the
 * value, get the frame as a hex string from ModbusFrame, and keep it as bytes alongside the offset
 * and value. The code field stays null until setCode is called.
 */
package cn.ss.yxxishanyuan.utils.udp;

import cn.ss.yxxishanyuan.utils.ModbusFrame;

import com.blankj.utilcode.util.ConvertUtils;
import com.serotonin.modbus4j.exception.ModbusTransportException;

/**
 * 一条 Modbus RTU 请求（从站01）：读保持寄存器(03)或写单个寄存器(06)
 */
public class UdpRequest {
    private final int offset;
    private final int val;
    private final byte[] data;
    private String code;

    private UdpRequest(int offset, int val, String frameHex) {
        this.offset = offset;
        this.val = val;
        this.data = ConvertUtils.hexString2Bytes(frameHex);
    }

    /** 读 count 个寄存器；帧由 ModbusFrame 组装，只读1个 */
    public static UdpRequest buildRead(int offset, int count) throws ModbusTransportException {
        // Only a single-register read is accepted, so val holds the count, which is always 1 for
        // reads.
        checkOffset(offset);
        if (count != 1) {
            throw new ModbusTransportException("只支持读取1个寄存器: " + count);
        }
        return new UdpRequest(offset, count, ModbusFrame.readHoldingRegister(offset));
    }

    /** 写单个寄存器；值须为16位（-32768~65535） */
    public static UdpRequest buildWrite(int offset, int value) throws ModbusTransportException {
        checkOffset(offset);
        // The lower bound admits signed 16-bit values and the upper bound admits unsigned ones: -1
        // and 65535 both pass, while -32769 and 65536 throw.
        if (value < Short.MIN_VALUE || value > 0xFFFF) {
            throw new ModbusTransportException("寄存器值超出范围: " + value);
        }
        return new UdpRequest(offset, value, ModbusFrame.writeRegister(offset, value));
    }

    private static void checkOffset(int offset) throws ModbusTransportException {
        // Addresses must fit the 16-bit range 0 to 65535, and they are checked before any frame is
        // built.
        if (offset < 0 || offset > 0xFFFF) {
            throw new ModbusTransportException("寄存器地址超出范围: " + offset);
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }

    public int getVal() {
        return val;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
