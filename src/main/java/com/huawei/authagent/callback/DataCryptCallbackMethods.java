package com.huawei.authagent.callback;

/**
 * 加密服务接口
 *
 */
public interface DataCryptCallbackMethods {

    /**
     * 加密接口
     * @param aadByte 辅助校验data
     * @param plainTxtByte 要加密的数据
     *
     * @return encrypt cipher data
     */
    byte[] encryptData(byte[] aadByte, byte[] plainTxtByte);

    /**
     * 解密接口
     * @param cipherData 加密的数据
     * @param macData    校验数据
     * @param reserveData 保留字段
     *
     * @return decrypt plain data
     */
    String decryptData(byte[] cipherData, byte[] macData, byte[] reserveData);
}
