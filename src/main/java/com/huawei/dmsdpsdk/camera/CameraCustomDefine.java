package com.huawei.dmsdpsdk.camera;

/**
 * The car's camera customization, sent to the DMSDP service as fastjson JSON (device info property
 * 2015). A bean: its getters are the JSON fields.
 */
public class CameraCustomDefine {
}
