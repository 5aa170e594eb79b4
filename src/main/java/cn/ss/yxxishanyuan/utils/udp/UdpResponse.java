/*
 * Holds what one UDP exchange sent and received: the request's bytes, offset, value and code, the
 * raw reply bytes, and the decoded result. Every field is filled through its setter; only result
 * can be read back, and it reads as 0 if never set.
 */
package cn.ss.yxxishanyuan.utils.udp;

/**
 * 一次 UDP 收发的结果：所发请求与收到的16位结果
 */
public class UdpResponse {
    private byte[] sendData;
    private int sendOffset;
    private int sendVal;
    private String code;
    private byte[] resultData;
    private int result;

    public void setSendData(byte[] sendData) {
        this.sendData = sendData;
    }

    public void setSendOffset(int sendOffset) {
        this.sendOffset = sendOffset;
    }

    public void setSendVal(int sendVal) {
        this.sendVal = sendVal;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setResultData(byte[] resultData) {
        this.resultData = resultData;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
