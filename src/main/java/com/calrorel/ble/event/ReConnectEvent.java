/*
 * Carries no data; its type alone is what it conveys.
 */
package com.calrorel.ble.event;

public class ReConnectEvent {
    //重连
    public ReConnectEvent() {
    }
}
