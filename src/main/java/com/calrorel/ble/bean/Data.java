package com.calrorel.ble.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "data")
public class Data {
    /**
     * The id is generated by the database on insert, so a value set before saving is not what ends
     * up stored.
     */
    @Column(name = "id",isId = true,autoGen = true)
    int id;
    @Column(name = "value_c")
    float value_c;
    @Column(name = "value_f")
    float value_f;
    @Column(name = "mac_value")
    String mac_value;
    @Column(name = "time")
    String time;
    @Column(name = "net_up")
    int net_up;
    @Column(name = "low_high")
    String low_high;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The float field is widened to double here and in getValue_f, while the setters take float,
     * so the float's rounding shows in the double that is returned.
     */
    public double getValue_c() {
        return value_c;
    }

    public void setValue_c(float value_c) {
        this.value_c = value_c;
    }

    public double getValue_f() {
        return value_f;
    }

    public void setValue_f(float value_f) {
        this.value_f = value_f;
    }

    public String getMac_value() {
        return mac_value;
    }

    public void setMac_value(String mac_value) {
        this.mac_value = mac_value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setNet_up(int net_up) {
        this.net_up = net_up;
    }

    public int getNet_up() {
        return net_up;
    }

    public String getLow_high() {
        return low_high;
    }

    public void setLow_high(String low_high) {
        this.low_high = low_high;
    }

    /**
     * Lists every column, with string values in quotes, for logging.
     */
    @Override
    public String toString() {
        return "Data{" +
                "id=" + id +
                ", value_c=" + value_c +
                ", value_f=" + value_f +
                ", mac_value='" + mac_value + '\'' +
                ", time='" + time + '\'' +
                ", net_up=" + net_up +
                ", low_high='" + low_high + '\'' +
                '}';
    }
}
