/*
 * Rebuilds the key that KeystoreEncryptor used and decrypts with it, in the order setKeySalt,
 * generateKey, decryptData. Both classes derive through KeystoreEncryptor.deriveKey, so the same
 * salt always gives the same key. Without a salt, or without generateKey, the key stays null and
 * decryptData returns null.
 */
package com.huawei.authagent.service.common.crypto;

import com.huawei.authagent.service.utils.LogUtils;

import javax.crypto.SecretKey;

/**
 * Decrypts what KeystoreEncryptor wrote, with the key rebuilt from the stored salt. An empty salt
 * (a record with an IV only) gives no key, so its data cannot be decrypted.
 */
public class KeystoreDecryptor {
    private static final String TAG = "KeystoreDecryptor ";

    private byte[] mKeySalt;

    private SecretKey mSecretKey;

    public void setKeySalt(byte[] keySalt) {
        mKeySalt = keySalt;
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
        if (mSecretKey == null) {
            LogUtils.w(TAG, "decrypt key is null");
            return null;
        }
        // The derived key bytes go to DataCryptMethodsImpl, so the tag check and the
        // null-on-failure rule are the same as for session data.
        return new DataCryptMethodsImpl().decryptData(cipherData, iv, mSecretKey.getEncoded());
    }
}
