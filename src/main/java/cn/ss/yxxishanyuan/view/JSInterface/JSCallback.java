/*
 * Contract through which JSMain hands page calls to the native side.
 */
package cn.ss.yxxishanyuan.view.JSInterface;

/**
 * 网页调用原生的回调
 */
public interface JSCallback {
    /** 网页命令：name 为命令名，args 为参数 */
    void accept(String name, String args);

    boolean canPollPlc();

    boolean trySendPlcRead(String cmd);
}
