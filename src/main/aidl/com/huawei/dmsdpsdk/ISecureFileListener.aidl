package com.huawei.dmsdpsdk;

/**
 * Secure file storage the DMSDP service uses through the app.
 */
interface ISecureFileListener {
    long getSecureFileSize(String identify);

    byte[] readSecureFile(String identify);

    boolean writeSecureFile(String identify, in byte[] data);

    boolean removeSecureFile(String identify);
}
