/*
 * Adds nothing; only its distinct type sets these rows apart from NormalTemp rows.
 */
package com.calrorel.ble.bean;

/**
 * One row of the day's list of readings in its band, as NormalTemp.
 */
public class HighTemp extends NormalTemp {

    public HighTemp(int id, float temp, String time) {
        super(id, temp, time);
    }
}
