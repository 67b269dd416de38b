/*
 * AES-GCM used through the DataCryptCallbackMethods interface. encryptData lets the provider pick
 * a random IV and returns it joined in front of the ciphertext and tag. decryptData takes the IV
 * separately and checks the 128-bit tag. Failures are caught and reported as an empty array from
 * encrypt or null from decrypt, never as an exception.
 */
package com.huawei.authagent.service.common.crypto;

import com.huawei.authagent.callback.DataCryptCallbackMethods;
import com.huawei.authagent.service.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under the 16-byte session key, as managementsdk's DfxWrapper and MsgCryptTool use it:
 * encryptData(plain, key) gives a 12-byte IV followed by ciphertext and tag, and
 * decryptData(ciphertext with tag, iv, key) gives the plain text back. KeystoreDecryptor decrypts
 * the trusted device list with it too, under its 32-byte key.
 */
public class DataCryptMethodsImpl implements DataCryptCallbackMethods {
    /**
     * Package-visible so KeystoreEncryptor encrypts with the same transformation.
     */
    static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final String TAG = "DataCryptMethodsImpl ";

    /**
     * A 16-byte tag, which doFinal appends to the ciphertext; decryption must use the same length.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;

    /**
     * Encrypts the data under the session key.
     *
     * @param plainTxtByte data to encrypt
     * @param keyByte 16-byte session key
     * @return iv followed by ciphertext and tag, or an empty array on failure
     */
    @Override
    public byte[] encryptData(byte[] plainTxtByte, byte[] keyByte) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider draws a random one that getIV then returns. A null
            // or empty key makes SecretKeySpec throw IllegalArgumentException, and a key of a
            // length AES rejects fails init; both are caught below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyByte, "AES"));
            byte[] iv = cipher.getIV();
            byte[] cipherData = cipher.doFinal(plainTxtByte);
            // For example, 5 plain bytes with a 12-byte IV give 12 + 5 + 16 = 33 bytes.
            byte[] result = new byte[iv.length + cipherData.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(cipherData, 0, result, iv.length, cipherData.length);
            return result;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.e(TAG, "encryptData error");
            return new byte[0];
        }
    }

    /**
     * Decrypts data made by encryptData, with its iv split off.
     *
     * @param cipherData ciphertext followed by the tag
     * @param ivData 12-byte iv
     * @param keyByte 16-byte session key
     * @return the UTF-8 plain text, or null on failure
     */
    @Override
    public String decryptData(byte[] cipherData, byte[] ivData, byte[] keyByte) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyByte, "AES"),
                new GCMParameterSpec(GCM_TAG_LENGTH_BITS, ivData));
            // A wrong key, IV or altered data fails the tag check inside doFinal with a
            // GeneralSecurityException, so the result is null rather than wrong text.
            return new String(cipher.doFinal(cipherData), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.e(TAG, "decryptData error");
            return null;
        }
    }
}
