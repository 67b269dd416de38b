package com.huawei.managementsdk.launcher;

/**
 * 应用管理业务传递数据的发送类
 *
 */
public interface ICarDataSendExecutor {
    /**
     * 发送数据
     *
     * @param pack 类型
     * @param dataBytes  数据
     * @return int
     */
    int sendCarData(int pack, byte[] dataBytes);
}
