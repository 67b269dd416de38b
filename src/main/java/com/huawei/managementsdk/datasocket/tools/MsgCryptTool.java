/*
 * Encrypts outgoing payloads and decrypts incoming ones with AES-GCM, under a 16-byte session key
 * copied in by the constructor. On Android M and later it uses javax.crypto, with an IV chosen by
 * the cipher and a 128-bit tag. Below M it calls DfxWrapper's library methods instead. packMsgData
 * produces a 12-byte IV followed by the ciphertext and tag, and unPackMsgData splits off the first
 * 12 bytes as the IV and decrypts the rest. The IVs live in instance fields, so calls on one
 * instance share them. Failures come back as null from packMsgData and as an empty array from
 * unPackMsgData.
 */
package com.huawei.managementsdk.datasocket.tools;

import android.os.Build;

import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 存储消息加解密数据
 *
 */
public class MsgCryptTool {
    private static final String TAG = "MsgCryptUtils ";

    private static final int SESSION_KEY_LENGTH = 16;

    private static final int MSG_HEAD_IV_LENGTH = 12;

    private static final int GCM_TAG_LENGTH = 16;

    /**
     * GCMParameterSpec takes the tag length in bits: 16 bytes times 8 gives 128.
     */
    private static final int GCM_TAG_LENGTH_BITS = GCM_TAG_LENGTH * 8;

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final String AES = "AES";

    private static final String GCM = "GCM";

    private static final String NO_PADDING = "NoPadding";

    /**
     * The key is copied in. If its length is not 16, mSessionKey and mSecretKeySpec stay null.
     */
    private byte[] mSessionKey;

    /**
     * Holds the IV from the latest unPackMsgData call. decrypt reads it, and each unpack
     * overwrites it.
     */
    private byte[] mMsgIvs;

    /**
     * Holds the IV the cipher chose in the latest encrypt on M and later. On the fallback path it
     * stays null, and packMsgData then sends the data with no prefix.
     */
    private byte[] mLocalIvs;

    /**
     * The OS version is read once per instance, so every call on one instance takes the same
     * crypto path.
     */
    private int mOsVersion = Build.VERSION.SDK_INT;

    private SecretKeySpec mSecretKeySpec;

    public MsgCryptTool(byte[] sessionKey) {
        if (sessionKey != null && sessionKey.length == SESSION_KEY_LENGTH) {
            mSessionKey = new byte[SESSION_KEY_LENGTH];
            System.arraycopy(sessionKey, 0, mSessionKey, 0, SESSION_KEY_LENGTH);
            mSecretKeySpec = new SecretKeySpec(mSessionKey, AES);
        }
        LogUtils.i(TAG, "os version = " + mOsVersion);
    }

    /**
     * 加密
     *
     * @param src  源数据
     * @return byte[]
     */
    private byte[] encrypt(byte[] src) {
        // mSessionKey is null whenever the constructor got a key that was not 16 bytes, so every
        // call on that instance fails here.
        if (src == null || mSessionKey == null) {
            LogUtils.w(TAG, "data or session is null");
            // Failures return an empty array, which packMsgData treats as failure.
            return new byte[0];
        }
        LogUtils.i(TAG, "new package");

        byte[] encryptMsg = null;
        Cipher cipher;
        if (mOsVersion >= Build.VERSION_CODES.M) {
            try {
                cipher = Cipher.getInstance(TRANSFORMATION);
                // No IV is passed in, so the provider makes a fresh one for each call, and it is
                // read back just below.
                cipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec);

                // 保存随机生成的iv
                mLocalIvs = cipher.getIV();

                // The output is the ciphertext followed by the 16-byte tag; for example a 20-byte
                // src gives 36 bytes.
                encryptMsg = cipher.doFinal(src);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException exp) {
                LogUtils.e(TAG, "encrypt error");
                return new byte[0];
            }
        } else {
            encryptMsg = DfxWrapper.encryptData(src, mSessionKey);
        }

        return encryptMsg;
    }

    /**
     * 解密
     *
     * @param msg msg
     * @return byte[]
     */
    private byte[] decrypt(byte[] msg) {
        // mMsgIvs is set only by unPackMsgData, so calling decrypt before any unpack returns an
        // empty array.
        if (msg == null || mSessionKey == null || mMsgIvs == null) {
            LogUtils.w(TAG, "data or session or iv is null");
            return new byte[0];
        }

        byte[] decryptCommandData = null;
        Cipher cipher;
        if (mOsVersion >= Build.VERSION_CODES.M) {
            try {

                cipher = Cipher.getInstance(TRANSFORMATION);
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, mMsgIvs);
                cipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, gcmParameterSpec);

                // doFinal checks the tag first. A wrong key or altered data throws
                // AEADBadTagException, a BadPaddingException subclass, which the catch below
                // handles.
                decryptCommandData = cipher.doFinal(msg);

            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException | BadPaddingException
                | IllegalBlockSizeException exp) {
                LogUtils.e(TAG, "decrypt error");
                return new byte[0];
            }
        } else {
            decryptCommandData = DfxWrapper.decryptData(msg, mMsgIvs, mSessionKey);
        }

        return decryptCommandData;
    }

    /**
     * 打包消息
     *
     * @param data data
     * @return byte[], null when encryption fails
     */
    public byte[] packMsgData(byte[] data) {
        byte[] cryptData = encrypt(data);
        // An empty array from either encrypt path is read as failure, so the caller gets null.
        if (cryptData == null || cryptData.length == 0) {
            LogUtils.w(TAG, "crypt data is null");
            return null;
        }

        LogUtils.i(TAG, "pack mgs data length = " + cryptData.length);

        if (mLocalIvs == null) {
            LogUtils.i(TAG, "iv is in data");
            return cryptData;
        }

        // For example, 36 bytes of ciphertext and tag give a 48-byte message with the IV in bytes
        // 0 to 11.
        byte[] cryptMsg = new byte[cryptData.length + MSG_HEAD_IV_LENGTH];
        System.arraycopy(mLocalIvs, 0, cryptMsg, 0, MSG_HEAD_IV_LENGTH);
        System.arraycopy(cryptData, 0, cryptMsg, MSG_HEAD_IV_LENGTH, cryptData.length);
        return cryptMsg;
    }

    /**
     * 解包消息
     *
     * @param msg msg
     * @return byte[]
     */
    public byte[] unPackMsgData(byte[] msg) {
        // The minimum is 28 bytes: a 12-byte IV plus a 16-byte tag, which is the size of an empty
        // encrypted plaintext.
        final int minLen = MSG_HEAD_IV_LENGTH + GCM_TAG_LENGTH;
        if (msg == null || msg.length < minLen) {
            LogUtils.w(TAG, "msg is not enough");
            return new byte[0];
        }

        byte[] iv = new byte[MSG_HEAD_IV_LENGTH];
        // The content keeps the trailing tag, because doFinal in decrypt needs it for the check.
        byte[] content = new byte[msg.length - MSG_HEAD_IV_LENGTH];

        System.arraycopy(msg, 0, iv, 0, MSG_HEAD_IV_LENGTH);
        System.arraycopy(msg, MSG_HEAD_IV_LENGTH, content, 0, msg.length - MSG_HEAD_IV_LENGTH);
        // The IV is stored in a field rather than passed along, because decrypt reads it from
        // mMsgIvs.
        mMsgIvs = iv;
        return decrypt(content);
    }
}
