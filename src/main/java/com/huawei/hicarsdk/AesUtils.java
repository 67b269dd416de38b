/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and passes ciphertext
 * around as unwrapped Base64. initSecretKey must run first: it builds the static key shared by
 * both methods from the first 16 characters of the car config's BrMac. Until that succeeds,
 * encrypt and decrypt both return the empty string. Any cipher exception is logged and also yields
 * the empty string.
 */
package com.huawei.hicarsdk;

import android.text.TextUtils;
import android.util.Base64;

import com.huawei.hicarsdk.hiview.HwLog;
import com.huawei.managementsdk.common.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Aes utils
 *
 */
class AesUtils {
    public static final String EMPTY_STRING = "";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Sixteen single-byte characters encode to 16 bytes, which makes an AES-128 key.
     */
    private static final int SESSION_KEY_LENGTH = 16;

    private static final String TAG = "AesUtils";

    /**
     * Replaced on each successful initSecretKey call, so ciphertext made earlier decrypts only
     * while the BrMac prefix stays the same.
     */
    private static SecretKeySpec sKeySpec;

    private AesUtils() {
    }

    /**
     * Init secret key
     */
    protected static void initSecretKey() {
        // use the leading characters of BrMac as the encrypt key
        CarConfig carConfig = DmsdpAdapter.getInstance().getCarConfig();
        if (carConfig == null) {
            HwLog.warn(TAG, "initSecretKey carConfig is null");
            return;
        }
        String brMac = carConfig.getBrMac();
        if (TextUtils.isEmpty(brMac)) {
            HwLog.warn(TAG, "initSecretKey brMac is null");
            return;
        }
        // BrMac needs at least 16 characters. A shorter value makes substring throw
        // StringIndexOutOfBoundsException and leaves the previous key in place.
        byte[] key = carConfig.getBrMac().substring(0, SESSION_KEY_LENGTH).getBytes(StandardCharsets.UTF_8);
        sKeySpec = new SecretKeySpec(key, "AES");
    }

    /**
     * Encrypt target string
     *
     * @param targetStr String need to be encrypted
     * @return encryptedStr
     */
    protected static String encrypt(String targetStr) {
        if (sKeySpec == null) {
            return EMPTY_STRING;
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);

            byte[] encrypted = cipher.doFinal(targetStr.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line, and decrypt must decode it with the same flag.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException exception) {
            LogUtils.e(TAG, "encrypt failed");
        }
        return EMPTY_STRING;
    }

    /**
     * Decrypt target string
     *
     * @param encryptedStr String need to be decrypted
     * @return String after decrypted
     */
    protected static String decrypt(String encryptedStr) {
        if (sKeySpec == null) {
            return EMPTY_STRING;
        }

        // Decoding runs outside the try, so malformed Base64 raises IllegalArgumentException to
        // the caller instead of returning empty.
        byte[] encrypted = Base64.decode(encryptedStr, Base64.NO_WRAP);

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec);

            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException exception) {
            LogUtils.e(TAG, "decrypt failed");
        }
        return EMPTY_STRING;
    }
}
