/*
 * Names the compression of region images in a partial-refresh frame, each constant carrying its
 * numeric code for the frame header.
 */
package com.huawei.dmsdpsdk.partialrefresh.constant;

/**
 * 局部刷新帧中区域图像的压缩类型
 */
public enum RefreshCompressType {
    JPEG(1);

    private final int code;

    RefreshCompressType(int code) {
        this.code = code;
    }

    /**
     * 获取帧头中的类型编码
     *
     * @return 类型编码
     */
    public int getCode() {
        return code;
    }
}
