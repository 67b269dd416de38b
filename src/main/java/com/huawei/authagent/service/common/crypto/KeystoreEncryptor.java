/*
 * Encrypts with a key derived by PBKDF2 from a random salt and the package-name constant as the
 * password, so the salt alone is enough to derive the key again. Callers run generateKey, then
 * encrypt, then store getKeySalt and getIv beside the ciphertext for KeystoreDecryptor. Before
 * generateKey the salt and IV are empty arrays and encrypt returns null.
 */
package com.huawei.authagent.service.common.crypto;

import com.huawei.authagent.service.constant.ConstantDevicePair;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the trusted device list with AES-GCM. Each generateKey draws a new 16-byte salt and
 * derives the key from it (PBKDF2), so a later start can rebuild the key from the stored salt
 * alone; the 12-byte IV of the last encrypt is stored beside it.
 */
public class KeystoreEncryptor {
    private static final String TAG = "KeystoreEncryptor ";

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";

    /**
     * KeystoreDecryptor derives through this same method, so changing the count or algorithm makes
     * earlier stored data undecryptable.
     */
    private static final int ITERATION_COUNT = 10000;

    private static final int SALT_LENGTH = 16;

    private SecretKey mSecretKey;

    /**
     * Empty until generateKey; a stored empty salt makes deriveKey return null on the decrypt
     * side.
     */
    private byte[] mKeySalt = new byte[0];

    /**
     * Replaced only by a successful encrypt; empty before the first one.
     */
    private byte[] mIv = new byte[0];

    /**
     * Derives the AES key from a salt.
     *
     * @param salt stored salt
     * @return the key, or null for an empty salt or on failure
     */
    static SecretKey deriveKey(byte[] salt) {
        if (salt == null || salt.length == 0) {
            LogUtils.w(TAG, "salt is empty");
            return null;
        }
        try {
            // The requested length is in bits, so a KEY_LENGTH of 32 bytes asks PBKDF2 for 256
            // bits.
            PBEKeySpec keySpec = new PBEKeySpec(ConstantDevicePair.PACKAGE_NAME.toCharArray(), salt,
                ITERATION_COUNT, CommonUtil.KEY_LENGTH * Byte.SIZE);
            byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            LogUtils.e(TAG, "derive key error");
            return null;
        }
    }

    /**
     * Draws a new salt and derives a new key from it.
     */
    public void generateKey() {
        // Every call draws a fresh salt, so data encrypted after it needs the new salt stored; the
        // old salt gives the old key.
        mKeySalt = CommonUtil.getTargetLengthRandomBytes(SALT_LENGTH);
        mSecretKey = deriveKey(mKeySalt);
    }

    /**
     * Encrypts with the key of the last generateKey and a new IV.
     *
     * @param plainData data to encrypt
     * @return ciphertext with tag, or null on failure
     */
    public byte[] encrypt(byte[] plainData) {
        if (mSecretKey == null) {
            LogUtils.w(TAG, "encrypt key is null");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(DataCryptMethodsImpl.TRANSFORMATION);
            // No IV is given, so each encrypt gets a random IV from the provider.
            cipher.init(Cipher.ENCRYPT_MODE, mSecretKey);
            byte[] cipherData = cipher.doFinal(plainData);
            // Read only after doFinal succeeds, so a failed encrypt keeps the previous IV.
            mIv = cipher.getIV();
            return cipherData;
        } catch (GeneralSecurityException e) {
            LogUtils.e(TAG, "encrypt error");
            return null;
        }
    }

    /**
     * Returns the field itself, not a copy.
     */
    public byte[] getKeySalt() {
        return mKeySalt;
    }

    public byte[] getIv() {
        return mIv;
    }
}
