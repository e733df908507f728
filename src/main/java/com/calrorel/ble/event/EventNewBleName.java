/*
 * Carries one new name string as a public field.
 */
package com.calrorel.ble.event;

public class EventNewBleName {
    public String name;

    public EventNewBleName(String name) {
        this.name = name;
    }
}
