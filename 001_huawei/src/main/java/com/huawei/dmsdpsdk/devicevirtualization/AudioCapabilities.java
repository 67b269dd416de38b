package com.huawei.dmsdpsdk.devicevirtualization;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The car's audio capabilities sent to the DMSDP service as fastjson JSON: extend info by key
 * (never null) and microphone profiles.
 */
public class AudioCapabilities {
    private Map<String, String> mExtendInfo = new HashMap<>();

    private List<AudioProfile> mProfiles;

    public Map<String, String> getExtendInfo() {
        return mExtendInfo;
    }

    public void setExtendInfo(Map<String, String> extendInfo) {
        mExtendInfo = extendInfo;
    }

    public List<AudioProfile> getProfiles() {
        return mProfiles;
    }

    public void setProfiles(List<AudioProfile> profiles) {
        mProfiles = profiles;
    }

    /**
     * @return the JSON fastjson writes for this object
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
