/*
 * A fastjson bean holding a map of extra info and a list of microphone profiles. toString
 * serializes it through its getters into the JSON sent to the service. The map starts empty, while
 * the profile list is null until setProfiles.
 */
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

    /**
     * @return extend info
     */
    public Map<String, String> getExtendInfo() {
        return mExtendInfo;
    }

    /**
     * @param extendInfo extend info
     */
    public void setExtendInfo(Map<String, String> extendInfo) {
        mExtendInfo = extendInfo;
    }

    /**
     * @return profiles
     */
    public List<AudioProfile> getProfiles() {
        return mProfiles;
    }

    /**
     * @param profiles profiles
     */
    public void setProfiles(List<AudioProfile> profiles) {
        mProfiles = profiles;
    }

    /**
     * @return the JSON fastjson writes for this object
     */
    @Override
    public String toString() {
        // fastjson leaves out null values by default, so "profiles" is missing from the JSON until
        // setProfiles gives a list.
        return JSON.toJSONString(this);
    }
}
