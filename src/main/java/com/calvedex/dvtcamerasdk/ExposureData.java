/*
 * Carries exposure results from the CamApi exposure calls: a range as Max and MIn, the current
 * exposure and gain values, and a status code. The same type is returned by the manual
 * current-value and range calls and the auto range call. Fields are reached only through plain
 * getters and setters, and toString prints all five.
 */
package com.calvedex.dvtcamerasdk;

public class ExposureData {
    private int Max;//范围最大值

    private int MIn;//范围最小值

    private int ExposureValue;//曝光时间

    private int GainValue;//增益值

    private int code;//结果状态

    public int getMax() {
        return Max;
    }

    public void setMax(int max) {
        Max = max;
    }

    public int getMIn() {
        return MIn;
    }

    public void setMIn(int MIn) {
        this.MIn = MIn;
    }

    public int getExposureValue() {
        return ExposureValue;
    }

    public void setExposureValue(int exposureValue) {
        ExposureValue = exposureValue;
    }

    public int getGainValue() {
        return GainValue;
    }

    public void setGainValue(int gainValue) {
        GainValue = gainValue;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "ExposureData{" +
                "Max=" + Max +
                ", MIn=" + MIn +
                ", ExposureValue=" + ExposureValue +
                ", GainValue=" + GainValue +
                ", code=" + code +
                '}';
    }
}
