/*
 * Holds the BLE service and write-characteristic UUIDs used when sending device commands, the HTTP
 * endpoints with their JSON content type, and a flag for scanning all devices.
 */
package com.calrorel.ble.util;

public class Constant {
    public static final String uuid_service = "0000ffc6-0000-1000-8000-00805f9b34fb";//服务UUID
    public static final String uuid_characteristic_write = "0000ffeb-0000-1000-8000-00805f9b34fb";//写的特征

    /**
     * 服务器地址；系统属性 bletm.server 可指向另一台服务器（如 http://127.0.0.1:20001）
     */
    public static final String server = System.getProperty("bletm.server", "http://203.0.113.10:20001");
    /**
     * Both paths are concatenated once when the class loads, so the bletm.server system property
     * only takes effect if it is set before Constant is first used.
     */
    public static final String loginMacPath = server + "/api/v1/user/mac_login";
    public static final String updatePath = server + "/api/v1/tm/update_picks";
    public static final String contentType = "application/json";

    /**
     * 打开手机中所有蓝牙的mac地址
     */
    public static final boolean scan_all_device = false;	//不打开

}
