/*
 * Carries no data; its type alone is what it conveys.
 */
package com.calrorel.ble.event;

public class StartTryConnectThreadEvent {
    //开始重新连接线程
    public StartTryConnectThreadEvent() {
    }
}
