package com.huawei.authagent.callback;

/**
 * 加密服务接口
 *
 */
public interface DataCryptCallbackMethods {

    /**
     * 加密接口
     * @param plainTxtByte 要加密的数据
     * @param keyByte 密钥
     *
     * @return encrypt cipher data
     */
    byte[] encryptData(byte[] plainTxtByte, byte[] keyByte);

    /**
     * 解密接口
     * @param cipherData 加密的数据
     * @param ivData 初始向量
     * @param keyByte 密钥
     *
     * @return decrypt plain data
     */
    String decryptData(byte[] cipherData, byte[] ivData, byte[] keyByte);
}
