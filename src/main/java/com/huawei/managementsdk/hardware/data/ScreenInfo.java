package com.huawei.managementsdk.hardware.data;

/**
 * Hold screen info.
 */
public class ScreenInfo {

    /**
     * screen size is the length of the diagonal of the screen.
     */
    private String mScreenSizeStr;

    /**
     * a collection of attributes that describes the logical dimensions of the screen.
     */
    private String mScreenResolution;

    /**
     * Plain strings, not parsed. They stay null until set, and the manager then falls back to
     * supplied hardware values.
     */
    public String getScreenSizeStr() {
        return mScreenSizeStr;
    }

    public void setScreenSizeStr(String mScreenSizeStr) {
        this.mScreenSizeStr = mScreenSizeStr;
    }

    public String getScreenResolution() {
        return mScreenResolution;
    }

    public void setScreenResolution(String mScreenResolution) {
        this.mScreenResolution = mScreenResolution;
    }
}
