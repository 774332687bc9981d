/*
 * Holds one camera's description as returned by CamApi.DVTCamGetCamInfo: a device ID string, a
 * name and three short identifiers, each with a plain getter and setter. DvtCameraBridge reads
 * only the device ID, which it later passes to DVTCamOpen. toString prints all five fields for
 * logging.
 */
package com.calvedex.dvtcamerasdk;

public class CamInfo {
    private String sDevID;
    private String sName;
    private short vendor;
    private short product;
    private short release;

    public String getsDevID() {
        return sDevID;
    }

    public void setsDevID(String sDevID) {
        this.sDevID = sDevID;
    }

    public String getsName() {
        return sName;
    }

    public void setsName(String sName) {
        this.sName = sName;
    }

    public short getVendor() {
        return vendor;
    }

    public void setVendor(short vendor) {
        this.vendor = vendor;
    }

    public short getProduct() {
        return product;
    }

    public void setProduct(short product) {
        this.product = product;
    }

    public short getRelease() {
        return release;
    }

    public void setRelease(short release) {
        this.release = release;
    }

    @Override
    public String toString() {
        return "CamInfo{" +
                "sDevID='" + sDevID + '\'' +
                ", sName='" + sName + '\'' +
                ", vendor=" + vendor +
                ", product=" + product +
                ", release=" + release +
                '}';
    }
}
