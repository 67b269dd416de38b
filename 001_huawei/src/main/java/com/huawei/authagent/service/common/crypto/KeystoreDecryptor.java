package com.huawei.authagent.service.common.crypto;

import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts what KeystoreEncryptor wrote, with the key rebuilt from the stored salt. An empty salt
 * (a record with an IV only) gives no key, so its data cannot be decrypted.
 */
public class KeystoreDecryptor {
    private static final String TAG = "KeystoreDecryptor ";

    private byte[] mKeySalt = new byte[0];

    private SecretKey mSecretKey;

    public void setKeySalt(byte[] keySalt) {
        mKeySalt = keySalt == null ? new byte[0] : keySalt.clone();
    }

    /**
     * Derives the key from the salt set before.
     */
    public void generateKey() {
        mSecretKey = KeystoreEncryptor.deriveKey(mKeySalt);
    }

    /**
     * Decrypts data with the key of the last generateKey.
     *
     * @param cipherData ciphertext with tag
     * @param iv IV used to encrypt it
     * @return the UTF-8 text, or null on failure
     */
    public String decryptData(byte[] cipherData, byte[] iv) {
        if (mSecretKey == null || cipherData == null || iv == null) {
            LogUtils.w(TAG, "decrypt key or data is null");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(KeystoreEncryptor.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mSecretKey,
                new GCMParameterSpec(KeystoreEncryptor.GCM_TAG_LENGTH_BITS, iv));
            return CommonUtil.bytesToString(cipher.doFinal(cipherData));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.e(TAG, "decrypt error");
            return null;
        }
    }
}
