// Stand-in for modbus4j (not served here): the exception class alone.
package com.serotonin.modbus4j.exception;

public class ModbusTransportException extends Exception {
    public ModbusTransportException(String message) {
        super(message);
    }
}
