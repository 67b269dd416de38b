package com.huawei.dmsdpsdk.partialrefresh.processor;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 帧数据处理回调接口
 */
public interface RefreshProcessor {
    /**
     * 获取窗口宽
     *
     * @return 窗口宽
     */
    int getWindowWidth();

    /**
     * 获取窗口高
     *
     * @return 窗口高
     */
    int getWindowHeight();

    /**
     * 获取视频宽
     *
     * @return 视频宽
     */
    int getVideoWidth();

    /**
     * 获取视频高
     *
     * @return 视频高
     */
    int getVideoHeight();

    /**
     * 将部分区域的位图合入画面
     *
     * @param bitmap 窗口部分区域的位图
     * @param srcRect 该区域在视频中的位置
     */
    void assemble(Bitmap bitmap, Rect srcRect);

    /**
     * 刷新窗口中的指定区域
     *
     * @param dstRect 缩放到窗口后的区域
     */
    void invalidateRect(Rect dstRect);

    /**
     * 清除缓存帧
     */
    void clear();
}
