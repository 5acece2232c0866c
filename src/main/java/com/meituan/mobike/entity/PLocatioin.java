/*
 * Plain coordinate holder that LocationHandler serializes with Gson, so its public field names
 * become the JSON keys sent to the page.
 */
package com.meituan.mobike.entity;

public class PLocatioin {

    public double longitude;
    public double latitude;
    /**
     * Defaults to the WGS84 datum unless the four-argument constructor overrides it.
     */
    public String type = "WGS84";
    public String cityCode = "";

    public PLocatioin() {
    }

    public PLocatioin(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public PLocatioin(double longitude, double latitude, String type, String cityCode) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.type = type;
        this.cityCode = cityCode;
    }
}
