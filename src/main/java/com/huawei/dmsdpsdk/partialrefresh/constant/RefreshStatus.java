/*
 * Lists the partial-refresh service states, each tied to an integer value, and maps an integer
 * back to its state.
 */
package com.huawei.dmsdpsdk.partialrefresh.constant;

/**
 * 局部刷新服务状态
 */
public enum RefreshStatus {
    STATUS_STOP(0),
    STATUS_START(1),
    STATUS_PAUSE(2),
    STATUS_WAIT_BASE(3);

    private final int status;

    RefreshStatus(int status) {
        this.status = status;
    }

    /**
     * 获取状态值
     *
     * @return 状态值
     */
    public int getStatus() {
        return status;
    }

    /**
     * 由状态值获取状态，未知值视为停止
     *
     * @param status 状态值
     * @return {@link RefreshStatus}
     */
    public static RefreshStatus getStatus(int status) {
        for (RefreshStatus refreshStatus : values()) {
            if (refreshStatus.status == status) {
                return refreshStatus;
            }
        }
        // Any value without a matching constant, for example 7 or -1, falls back to STATUS_STOP
        // rather than returning null.
        return STATUS_STOP;
    }
}
