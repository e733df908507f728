package com.calrorel.ble.bean;

/**
 * One row of the day's list of readings in its band: the row's serial, the reading and its HH:mm.
 */
public class HighTemp {
    int id;
    float temp;
    String time;

    public HighTemp(int id, float temp, String time) {
        this.id = id;
        this.temp = temp;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public float getTemp() {
        return temp;
    }

    public String getTime() {
        return time;
    }
}
