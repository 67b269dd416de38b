package com.huawei.hicarsdk;

/**
 * HiCarSdk 回调接口
 */
public interface CarListener {
    /**
     * 设备连接 或 断开 时触发
     *
     * @param deviceId 设备ID
     * @param eventType 事件类型
     * @param errorCode 错误码
     */
    void onDeviceChange(String deviceId, int eventType, int errorCode);

    /**
     * 设备连接服务连接 或 断开服务连接 时触发
     *
     * @param deviceId 设备ID
     * @param serviceState 设备连接服务状态
     */
    void onDeviceServiceChange(String deviceId, int serviceState);

    /**
     * 透传数据收发
     *
     * @param deviceId 设备ID
     * @param id 应用订阅ID
     * @param data 透传数据
     */
    void onDataReceive(String deviceId, int id, byte[] data);

    /**
     * 获取配对码，在配对过程中触发
     *
     * @param pinCode 唯一码
     */
    void onPinCode(String pinCode);

    /**
     * 读取安全文件大小
     *
     * @param identify 文件标识信息
     * @return 文件大小
     */
    long getSecureFileSize(String identify);

    /**
     * 读取安全文件
     *
     * @param identify 安全文件唯一标识
     * @return 安全文件数据
     */
    byte[] readSecureFile(String identify);

    /**
     * 写入安全文件
     *
     * @param identify 安全文件唯一标识
     * @param data 安全文件数据
     * @return True 写入成功, False 写入失败
     */
    boolean writeSecureFile(String identify, byte[] data);

    /**
     * 删除安全文件
     *
     * @param identify 安全文件唯一标识
     * @return True 删除成功, False 删除失败
     */
    boolean removeSecureFile(String identify);

    /**
     * 显示HiCar启动页
     */
    void onShowStartPage();

    /**
     * 时间同步
     * @param assistTime 时间戳
     */
    void syncPhoneTime(long assistTime);

}
