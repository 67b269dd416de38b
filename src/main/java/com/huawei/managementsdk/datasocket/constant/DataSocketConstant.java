/*
 * Holds the constants shared by the data-socket code: the JSON keys and values read when a link is
 * set up, integer flags and buffer sizes for log messages, command strings that mark each channel,
 * and the lengths used by the AES-GCM message crypto. DfxWrapper checks key and IV lengths against
 * SESSION_KEY_LENGTH and MSG_HEAD_IV_LENGTH from here. MsgCryptTool declares its own copies of the
 * IV, tag and key lengths, so changing a value here does not reach that class.
 */
package com.huawei.managementsdk.datasocket.constant;

/**
 * 保存各种常量
 *
 */
public class DataSocketConstant {
    /**
     * 建链时，PC端在Json中传递的服务端口key
     */
    public static final String SERVER_PORT = "port";

    /**
     * 建链时，PC端在Json中传递的建链方式
     */
    public static final String SOCKET_PROTOCOL = "protocol";

    /**
     * 建链时，PC端在Json中传递的log能力
     */
    public static final String SUPPORT_HIVIEW_ABILITY = "hiviewAbility";

    /**
     * TCP方式建链
     */
    public static final String TCP = "TCP";

    /**
     * 返回end为-1
     */
    public static final int LOG_DATA_END = -1;

    /**
     * 请求日志时标志位1
     */
    public static final int REQUEST_LOG_FLAG = 1;

    /**
     * 请求日志时标志位2
     */
    public static final int LOG_START_FLAG = 2;

    /**
     * 请求日志时标志位3
     */
    public static final int LOG_END_FLAG = 3;

    /**
     * 响应日志文件名称标志位
     */
    public static final int LOG_FILE_NAME_FLAG = 4;

    /**
     * 保存建链应答消息用buffer大小
     */
    public static final int MAX_BUF_SIZE = 128;

    /**
     * 保存日志消息用buffer大小
     */
    public static final int MAX_LOG_DATA_BUF_SIZE = 1024;

    /**
     * 数据开头四个字节
     */
    public static final int MSG_HEAD = 4;

    /**
     * 端口范围
     */
    public static final int SOCKET_PORT_RANGE = 30000;

    /**
     * 建链时默认端口
     */
    public static final int SOCKET_PORT_START = 30000;

    /**
     * 请求日志文件
     */
    public static final int LOG_FILE_TYPE = 0;

    /**
     * 请求事件文件
     */
    public static final int EVENT_FILE_TYPE = 1;

    /**
     * 日志端口下命令码
     * 该命令码用于标识日志推送数据通道
     */
    public static final String LOG_PORT_COMMAND = "3";

    /**
     * 事件端口下命令码
     * 该命令码用于标识事件推送数据通道
     */
    public static final String EVENT_PORT_COMMAND = "4";

    /**
     * 日志端口下命令码
     * 该命令码用于标识获取设备信息通道
     */
    public static final String META_DATA_PORT_COMMAND = "5";

    /**
     * 日志端口下命令码
     * 该命令码用于标识能力查询通道
     */
    public static final String SUPPORT_INFO_COMMAND = "6";

    /**
     * 文件分享控制通道命令字
     */
    public static final String FILE_SHARE_CONTROL_COMMAND = "7";

    /**
     * 文件分享数据通道命令字
     */
    public static final String FILE_SHARE_DATA_COMMAND = "8";

    /**
     * 文件分享通道能力查询命令字
     */
    public static final String COMMAND_FILE_CHANNEL_SUPPORT_INFO =  "9";

    /**
     * 消息头开头iv的长度
     */
    public static final int MSG_HEAD_IV_LENGTH = 12;

    /**
     * GCM加密校验码长度
     */
    public static final int GCM_TAG_LENGTH = 16;

    /**
     * AES秘钥长度
     */
    public static final int SESSION_KEY_LENGTH = 16;

    /**
     * bind出错重试时间
     */
    public static final int BIND_RETRY_TIME = 1000;

    /**
     * The private constructor stops instances from being made, because the class only carries
     * static values.
     */
    private DataSocketConstant() {
    }
}
