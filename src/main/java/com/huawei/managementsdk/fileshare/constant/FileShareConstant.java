/*
 * Integer codes and limits for file sharing between phone and car. The groups reuse small numbers:
 * request results are 0–7 and user operations are 1–5, so a value has meaning only within its own
 * group. Action codes are 101–112 for phone-to-car events, 201–212 for car-to-phone events and 301
 * for a single file received. Each buffer or block is 60 × 1024 = 61440 bytes, at most 2 files go
 * in one share, and the file size limit is 500L × 1024 × 1024 = 524288000 bytes. The L suffix
 * keeps that product in long arithmetic. File type codes -1, 0 and 1 are the values FileInfoBean
 * stores.
 */
package com.huawei.managementsdk.fileshare.constant;

/**
 * 文件分享的常量
 */
public class FileShareConstant {
    /**
     * 手机同步到车机请求成功
     */
    public static final int CAR_TO_PHONE_REQUEST_SUCCESS = 0;

    /**
     * 手机同步到车机请求失败， HiCar未连接。
     */
    public static final int CAR_TO_PHONE_REQUEST_FAILURE_HICAR_DISCONNECT = 1;

    /**
     * 手机同步到车机请求失败， 手机不支持，或者未授权文件分享功能。
     */
    public static final int CAR_TO_PHONE_REQUEST_FAILURE_PHONE_NOT_SUPPORT = 2;

    /**
     * 手机同步到车机请求失败， 文件格式不支持。
     */
    public static final int CAR_TO_PHONE_REQUEST_FAILURE_FILE_NOT_SUPPORT = 3;

    /**
     * 手机同步到车机请求失败， 文件数量超过限制, 车机支持最多2个文件。
     */
    public static final int CAR_TO_PHONE_REQUEST_FAILURE_FILE_NUMBER_LIMIT = 4;

    /**
     * 手机同步到车机请求失败， 文件大小超过限制。
     */
    public static final int CAR_TO_PHONE_REQUEST_FAILURE_FILE_SIZE_LIMIT = 5;

    /**
     * 手机同步到车机请求失败， 文件分享功能正忙, 目前手机仅支持一个请求。
     */
    public static final int CAR_TO_PHONE_REQUEST_FAILURE_BUSY = 6;

    /**
     * 手机同步到车机请求失败， 参数错误。
     */
    public static final int CAR_TO_PHONE_REQUEST_ARGUMENT_ERROR = 7;

    /**
     * 用户接受本次请求
     */
    public static final int USER_OPERATION_ACCEPT = 1;

    /**
     * 用户拒绝本次请求， 手机存储空间不足
     */
    public static final int USER_OPERATION_LOW_STORAGE_REJECT = 2;

    /**
     * 用户拒绝本次请求
     */
    public static final int USER_OPERATION_REJECT = 3;

    /**
     * 发送过程中取消文件发送
     */
    public static final int USER_OPERATION_SEND_CANCEL = 4;

    /**
     * 接收过程中取消文件发送
     */
    public static final int USER_OPERATION_RECEIVE_CANCEL = 5;

    /**
     * 外部调用者案例:手机向车机发送文件分享请求
     */
    public static final int ACTION_PHONE_SEND_FILE_REQUEST = 101;

    /**
     * 外部调用者案例:车机接受手机侧分享请求
     */
    public static final int ACTION_PHONE_TO_CAR_REQUEST_ACCEPT = 102;

    /**
     * 外部调用者案例:车机因存储空间不足拒绝手机侧分享请求
     */
    public static final int ACTION_PHONE_TO_CAR_REQUEST_LOW_STORAGE_REJECT = 103;

    /**
     * 外部调用者案例:车机因用户选择拒绝手机侧分享请求
     */
    public static final int ACTION_PHONE_TO_CAR_REQUEST_USER_REJECT = 104;

    /**
     * 外部调用者案例:手机请求超时，车机未进行相应
     */
    public static final int ACTION_PHONE_REQUEST_TIME_OUT = 105;

    /**
     * 外部调用者案例:手机开始发送文件
     */
    public static final int ACTION_PHONE_SEND_START = 106;

    /**
     * 外部调用者案例:手机发送端取消本次文件发送
     */
    public static final int ACTION_PHONE_SEND_CANCEL = 107;

    /**
     * 外部调用者案例: 手机通知车机主动取消接收
     */
    public static final int ACTION_PHONE_TO_CAR_CANCEL_RECEIVE = 108;

    /**
     * 外部调用者案例:手机进行文件发送进度
     */
    public static final int ACTION_PHONE_TO_CAR_PROGRESS = 109;

    /**
     * 外部调用者案例:手机进行文件发送速度
     */
    public static final int ACTION_PHONE_TO_CAR_SPEED = 110;

    /**
     * 外部调用者案例: 手机文件发送完成, 成功
     */
    public static final int ACTION_PHONE_SEND_FILE_SUCCESS = 111;

    /**
     * 外部调用者案例: 手机文件发送完成, 失败
     */
    public static final int ACTION_PHONE_TO_CAR_FAILURE = 112;

    /**
     * 外部调用者案例:车机向手机发送文件分享请求
     */
    public static final int ACTION_CAR_SEND_FILE_REQUEST = 201;

    /**
     * 外部调用者案例:手机侧接受车机发送请求
     */
    public static final int ACTION_CAR_TO_PHONE_REQUEST_ACCEPT = 202;

    /**
     * 外部调用者案例: 手机侧因存储不足,拒绝车机分享请求
     */
    public static final int ACTION_CAR_TO_PHONE_LOW_STORAGE_REJECT = 203;

    /**
     * 外部调用者案例:手机侧由于用户选择，拒绝车机分享请求
     */
    public static final int ACTION_CAR_TO_PHONE_USER_REJECT = 204;

    /**
     * 外部调用者案例:车机请求超时，手机未进行相应
     */
    public static final int ACTION_CAR_REQUEST_TIME_OUT = 205;

    /**
     * 外部调用者案例:车机开始发送文件
     */
    public static final int ACTION_CAR_SEND_START = 206;

    /**
     * 外部调用者案例:车机发送端取消本次文件发送
     */
    public static final int ACTION_CAR_SEND_CANCEL = 207;

    /**
     * 外部调用者案例:车机主动取消接收
     */
    public static final int ACTION_CAR_TO_PHONE_CANCEL_RECEIVE = 208;

    /**
     * 外部调用者案例:车机进行文件发送进度
     */
    public static final int ACTION_CAR_TO_PHONE_PROGRESS = 209;

    /**
     * 外部调用者案例:车机进行文件发送速度
     */
    public static final int ACTION_CAR_TO_PHONE_SPEED = 210;

    /**
     * 外部调用者案例: 车机文件发送完成, 成功
     */
    public static final int ACTION_CAR_SEND_FILE_SUCCESS = 211;

    /**
     * 外部调用者案例: 文件发送完成, 失败
     */
    public static final int FILE_SHARE_CAR_TO_PHONE_FAILURE = 212;

    /**
     * 发送方本次任务完成，增量更新周期视图
     */
    public static final int ACTION_RCV_SINGLE_FILE_COMPLETE = 301;

    /**
     * 数据接收一次最大的大小, 单位byte.
     */
    public static final int MAX_FILE_SHARE_DATA_BUF_SIZE = 60 * FileShareConstant.KB;

    /**
     * 端场合，数据发送接收完成的结束标识
     */
    public static final int FILE_SHARE_DATA_END = -1;

    /**
     * 文件分享一次支持最大的文件数量.
     */
    public static final int FILE_SHARE_SEND_MAX_FILE_NUMBER = 2;

    /**
     * 文件分享一次支持最大的文件大小，单位: byte.
     */
    public static final long FILE_SHARE_SEND_MAX_FILE_SIZE = 500L * FileShareConstant.KB * FileShareConstant.KB;

    /**
     * 文件分享一个块最大长度.
     */
    public static final int FILE_SHARE_BLOCK_MAX_SIZE = 60 * FileShareConstant.KB;

    /**
     * json对象殷制文件类型:无效类型
     */
    public static final int SEND_FILE_INVALID_TYPE = -1;

    /**
     * json对象殷制文件类型: 图片
     */
    public static final int SEND_FILE_PIC_TYPE = 0;

    /**
     * json对象殷制文件类型: 视频。
     */
    public static final int SEND_FILE_VIDEO_TYPE = 1;

    /**
     * 文件分享控制dataType
     */
    public static final int DATA_TYPE_FILE_SHARE_CONTROL_DATA = 0x216;

    /**
     * 毫秒到秒的换算
     */
    public static final long SPEED_MS_TO_S = 1000L;

    /**
     * 一百
     */
    public static final int PERCENTAGE = 100;

    /**
     * 定义KB
     */
    public static final int KB = 1024;

    /**
     * 定义1路文件分享服务处于闲置状态
     */
    public static final int FILE_SHARE_RUNNING_STATUS_IDLE = 0;

    /**
     * 定义1路文件分享执行时手机处于接收状态
     */
    public static final int FILE_SHARE_RUNNING_STATUS_RECEIVING = 1;

    /**
     * 定义1路文件分享执行时手机处于发送状态
     */
    public static final int FILE_SHARE_RUNNING_STATUS_SENDING = 2;

    /**
     * Only the private constructor exists and every member is static, so the class is never
     * instantiated.
     */
    private FileShareConstant() {

    }
}
