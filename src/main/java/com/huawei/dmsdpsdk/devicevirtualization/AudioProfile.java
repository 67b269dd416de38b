package com.huawei.dmsdpsdk.devicevirtualization;

/**
 * One microphone profile in AudioCapabilities, serialized by fastjson. A bean: its getters are the
 * JSON fields.
 */
public class AudioProfile {
}
