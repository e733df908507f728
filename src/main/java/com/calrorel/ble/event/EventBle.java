/*
 * Wraps a string-keyed map as the payload of an event object. The map reference is stored as
 * given, not copied.
 */
package com.calrorel.ble.event;

import java.util.HashMap;

public class EventBle {
    HashMap<String,Object> curDev;

    public EventBle(HashMap<String, Object> curDev) {
        this.curDev = curDev;
    }

    public HashMap<String, Object> getCurDev() {
        return curDev;
    }

    public void setCurDev(HashMap<String, Object> curDev) {
        this.curDev = curDev;
    }


}
