/*
 * Bean that fastjson fills from appList entries, the JSONField names on each getter and setter
 * mapping the short JSON keys onto the m-prefixed fields.
 */
package com.huawei.managementsdk.launcher;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * App info of the linked phone: name, package, icon bytes (base64 in JSON) and type.
 */
public class AppInfoBean {
    /**
     * Each default stands when an entry omits its key, so a missing name reads as "" rather than
     * null.
     */
    private String mName = "";

    private String mPkgName = "";

    /**
     * A missing icon stays a zero-length array; a present one is the base64 string decoded to
     * bytes.
     */
    private byte[] mIcon = new byte[0];

    /**
     * 0 when the entry has no type.
     */
    private int mType;

    /**
     * get app name
     *
     * @return app name
     */
    @JSONField(name = "name")
    public String getName() {
        return mName;
    }

    /**
     * set app name
     *
     * @param name app name
     */
    @JSONField(name = "name")
    public void setName(String name) {
        mName = name;
    }

    /**
     * get package name
     *
     * @return package name
     */
    @JSONField(name = "pkgName")
    public String getPkgName() {
        return mPkgName;
    }

    /**
     * set package name
     *
     * @param pkgName package name
     */
    @JSONField(name = "pkgName")
    public void setPkgName(String pkgName) {
        mPkgName = pkgName;
    }

    /**
     * get icon bytes
     *
     * @return icon bytes
     */
    @JSONField(name = "icon")
    public byte[] getIcon() {
        return mIcon;
    }

    /**
     * set icon bytes
     *
     * @param icon icon bytes
     */
    @JSONField(name = "icon")
    public void setIcon(byte[] icon) {
        // Stores the array given without copying, so later changes to it show in the bean.
        mIcon = icon;
    }

    /**
     * get app type
     *
     * @return app type
     */
    @JSONField(name = "type")
    public int getType() {
        return mType;
    }

    /**
     * set app type
     *
     * @param type app type
     */
    @JSONField(name = "type")
    public void setType(int type) {
        mType = type;
    }
}
