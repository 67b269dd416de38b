/*
 * Holds the head-unit connection and media settings that the SDK reads: identity strings,
 * transport support flags, screen and video geometry, encoder bitrate, dpi, fps, gop and codec,
 * audio tuning and mic profiles. Instances come only from the nested Builder. Its with-methods
 * check each value against a range and silently keep the default when the value falls outside it.
 * build() then copies every builder field into a new object, after which the update methods change
 * a subset of fields under the same checks and return this for chaining. Ints never set stay at -1
 * (mAdvPower at -1000), so readers must treat those as not configured.
 */
package com.huawei.hicarsdk;

import android.view.Surface;

import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.devicevirtualization.AudioProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CarConfig {
    private static final String TAG = "CarConfig";

    /**
     * Sentinel for an unset mAdvPower; -1 can't serve here because the accepted range -128..127
     * includes it.
     */
    private static final int ADV_POWER_INVALID = -1000;
    /**
     * Bitrate bounds are inclusive: 0x7A120 is 500,000 and 0x1312D00 is 20,000,000, so
     * updateDefaultBitrate(400000) changes nothing.
     */
    private static final int MIN_BITRATE = 0x7A120;
    private static final int MAX_BITRATE = 0x1312D00;
    private static final int ADV_POWER_MAX = 127;
    private static final int ADV_POWER_MIN = -128;
    private static final int DPI_MAX = 640;
    private static final int DPI_MIN = 120;
    private static final int FPS_MAX = 60;
    private static final int FPS_MIN = 20;
    private static final int GOP_MAX = 600;
    private static final int GOP_MIN = 30;
    /**
     * Only these two codec values pass withCodecType and updateCodecType; anything else, e.g. 3,
     * leaves the previous value.
     */
    private static final int CODEC_TYPE_H264 = 1;
    private static final int CODEC_TYPE_H265 = 2;
    private static final int AUDIO_DELAY_BUFFER_MAX = 40;
    private static final int AUDIO_DELAY_BUFFER_MIN = 5;
    /**
     * Used only as a lower bound: any non-negative flag is accepted and negatives are ignored.
     */
    private static final int DEFAULT_CODEC_CONFIGURE_FLAG = 0;

    private static final int POLICY_LENGTH = 3;

    private String mModelId;
    private String mBrMac;
    /**
     * The support flags are ints with three states: -1 when never set, otherwise 1 or 0 from the
     * boolean setters.
     */
    private int mSupportWireless;
    private int mSupportUsb;
    private int mSupportReconnect;
    private Surface mSurface;
    private CameraCustomDefine mCameraCustomDefine;
    private int mScreenWidth;
    private int mScreenHeight;
    private float mScreenSize;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mPhysicsWidth;
    private int mPhysicsHeight;
    private int mDefaultBitrate;
    private int mMaxBitrate;
    private int mMinBitrate;
    private int mDefaultAudioFormat;
    private int mAdvPower;
    private int mCodecType;
    private int mDpi;
    private int mFps;
    private int mGop;
    private int mCodecConfigureFlag;
    private int mAudioDelayBuffer;
    /**
     * Never null here, since the builder starts with an empty array and ignores null; the array is
     * copied on the way in, so callers can't change it afterwards.
     */
    private int[] mSupport5gChannels;
    /**
     * Kept as the caller's map reference, so later changes to that map are visible through this
     * config.
     */
    private Map<String, String> mInitialConfig;
    private HardwareInfo mHardwareInfo;
    private boolean mIsIgnoreAndroidCamera;
    private boolean isAllowMediaButton;
    private boolean isAbandonBeforeRequestAudioFocus;
    // 可以通过CarConfig保存和更新配置
    private Map<String, String> mAudioSourceConfig;
    /**
     * Same list object as the builder's, so every CarConfig built from one builder shares it.
     */
    private List<AudioProfile> mMicProfiles;

    /**
     * Copies each builder field; only the 5G channel array gets its own copy, while the maps, list
     * and other objects are shared by reference.
     */
    private CarConfig(Builder builder) {
        mModelId = builder.mModelId;
        mBrMac = builder.mBrMac;
        mSupportWireless = builder.mSupportWireless;
        mSupportUsb = builder.mSupportUsb;
        mSupportReconnect = builder.mSupportReconnect;
        mCameraCustomDefine = builder.mCameraCustomDefine;
        mSurface = builder.mSurface;
        mScreenWidth = builder.mScreenWidth;
        mScreenHeight = builder.mScreenHeight;
        mScreenSize = builder.mScreenSize;
        mVideoWidth = builder.mVideoWidth;
        mVideoHeight = builder.mVideoHeight;
        mPhysicsWidth = builder.mPhysicsWidth;
        mPhysicsHeight = builder.mPhysicsHeight;
        mDefaultBitrate = builder.mDefaultBitrate;
        mMaxBitrate = builder.mMaxBitrate;
        mMinBitrate = builder.mMinBitrate;
        mDefaultAudioFormat = builder.mDefaultAudioFormat;
        mAdvPower = builder.mAdvPower;
        mDpi = builder.mDpi;
        mFps = builder.mFps;
        mGop = builder.mGop;
        mCodecType = builder.mCodecType;
        mCodecConfigureFlag = builder.mCodecConfigureFlag;
        mAudioDelayBuffer = builder.mAudioDelayBuffer;
        mSupport5gChannels = Arrays.copyOf(builder.mSupport5gChannels, builder.mSupport5gChannels.length);
        mInitialConfig = builder.mInitialConfig;
        mHardwareInfo = builder.mHardwareInfo;
        mIsIgnoreAndroidCamera = builder.mIsIgnoreAndroidCamera;
        isAllowMediaButton = builder.isAllowMediaButton;
        isAbandonBeforeRequestAudioFocus  = builder.isAbandonBeforeRequestAudioFocus;
        mAudioSourceConfig = builder.mAudioSourceConfig;
        mMicProfiles = builder.mMicProfiles;
    }

    public String getModelId() {
        return mModelId;
    }

    public String getBrMac() {
        return mBrMac;
    }

    public Map<String, String> getInitialConfig() {
        return mInitialConfig;
    }

    public CameraCustomDefine getCameraCustomDefine() {
        return mCameraCustomDefine;
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Any nonzero value counts as true, so an unset -1 reads as supported; isSupportUsb works the
     * same way.
     */
    public boolean isSupportWireless() {
        return mSupportWireless != 0;
    }

    public boolean isSupportUsb() {
        return mSupportUsb != 0;
    }

    /**
     * Uses > 0, so unlike the two checks above an unset -1 reads as false.
     */
    public boolean isSupportReconnect() {
        return mSupportReconnect > 0;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public float getScreenSize() {
        return mScreenSize;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getPhysicsWidth() {
        return mPhysicsWidth;
    }

    public int getPhysicsHeight() {
        return mPhysicsHeight;
    }

    public int getDefaultBitrate() {
        return mDefaultBitrate;
    }

    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    public int getMinBitrate() {
        return mMinBitrate;
    }

    public int getDefaultAudioFormat() {
        return mDefaultAudioFormat;
    }

    public int getDpi() {
        return mDpi;
    }

    public int getFps() {
        return mFps;
    }

    public int getGop() {
        return mGop;
    }

    public int getCodecType() {
        return mCodecType;
    }

    public int getCodecConfigureFlag() {
        return mCodecConfigureFlag;
    }

    public int getAudioDelayBuffer() {
        return mAudioDelayBuffer;
    }

    public int getAdvPower() {
        return mAdvPower;
    }

    /**
     * Returns a string, not the array: {36, 149} gives "[36, 149]" and an empty array gives "[]".
     */
    public String getSupport5gChannels() {
        return Arrays.toString(mSupport5gChannels);
    }

    public HardwareInfo getHardwareInfo() {
        return mHardwareInfo;
    }

    public boolean isIgnoreAndroidCamera() {
        return mIsIgnoreAndroidCamera;
    }
    public boolean isAllowMediaButton(){return isAllowMediaButton;}
    /**
     * Reads the flag set by Builder.withIsAbandonAudioFocus.
     */
    public boolean isAbandonAudioFocus(){return isAbandonBeforeRequestAudioFocus;}
    public Map<String, String> getAudioSourceConfig() {return mAudioSourceConfig;}
    /**
     * Stored without checks; null is accepted and clears the value.
     */
    public CarConfig updateCameraCustomDefine(CameraCustomDefine cameraCustomDefine) {
        mCameraCustomDefine = cameraCustomDefine;
        return this;
    }

    public CarConfig updateSurface(Surface surface) {
        mSurface = surface;
        return this;
    }

    /**
     * Writes 1 or 0, so once this is called the unset state -1 can't come back.
     */
    public CarConfig updateSupportWireless(boolean isSupportWireless) {
        mSupportWireless = isSupportWireless ? 1 : 0;
        return this;
    }

    public CarConfig updateSupportUsb(boolean isSupportUsb) {
        mSupportUsb = isSupportUsb ? 1 : 0;
        return this;
    }

    public CarConfig updateSupportReconnect(boolean isSupportReconnect) {
        mSupportReconnect = isSupportReconnect ? 1 : 0;
        return this;
    }

    /**
     * Non-positive widths are ignored with no signal to the caller; e.g. updateVideoWidth(0) keeps
     * the previous width, and updateVideoHeight follows the same rule.
     */
    public CarConfig updateVideoWidth(int videoWidth) {
        if (videoWidth > 0) {
            mVideoWidth = videoWidth;
        }
        return this;
    }

    public CarConfig updateVideoHeight(int videoHeight) {
        if (videoHeight > 0) {
            mVideoHeight = videoHeight;
        }
        return this;
    }

    /**
     * Same inclusive 500,000..20,000,000 window as the builder; max and min bitrate have no update
     * method.
     */
    public CarConfig updateDefaultBitrate(int defaultBitrate) {
        if (defaultBitrate >= MIN_BITRATE && defaultBitrate <= MAX_BITRATE) {
            mDefaultBitrate = defaultBitrate;
        }
        return this;
    }

    /**
     * Accepts -128..127 inclusive, so the -1000 unset value can only come from the builder
     * default.
     */
    public CarConfig updateAdvPower(int advPower) {
        if (advPower >= ADV_POWER_MIN && advPower <= ADV_POWER_MAX) {
            mAdvPower = advPower;
        }
        return this;
    }

    /**
     * Accepts 120..640 inclusive; e.g. 160 is kept and 100 is ignored.
     */
    public CarConfig updateDpi(int dpi) {
        if (dpi >= DPI_MIN && dpi <= DPI_MAX) {
            mDpi = dpi;
        }
        return this;
    }

    /**
     * Accepts 20..60 inclusive; e.g. 30 is kept and 120 is ignored.
     */
    public CarConfig updateFps(int fps) {
        if (fps >= FPS_MIN && fps <= FPS_MAX) {
            mFps = fps;
        }
        return this;
    }

    /**
     * Accepts 30..600 inclusive.
     */
    public CarConfig updateGop(int gop) {
        if (gop >= GOP_MIN && gop <= GOP_MAX) {
            mGop = gop;
        }
        return this;
    }

    public CarConfig updateCodecType(int codecType) {
        if (codecType == CODEC_TYPE_H264 || codecType == CODEC_TYPE_H265) {
            mCodecType = codecType;
        }
        return this;
    }

    public CarConfig updateCodecConfigureFlag(int codecConfigureFlag) {
        if (codecConfigureFlag >= DEFAULT_CODEC_CONFIGURE_FLAG) {
            mCodecConfigureFlag = codecConfigureFlag;
        }
        return this;
    }

    /**
     * Accepts 5..40 inclusive; e.g. 4 or 41 leave the old value.
     */
    public CarConfig updateAudioDelayBuffer(int delayBuffer) {
        if (delayBuffer >= AUDIO_DELAY_BUFFER_MIN && delayBuffer <= AUDIO_DELAY_BUFFER_MAX) {
            mAudioDelayBuffer = delayBuffer;
        }
        return this;
    }

    /**
     * Null is ignored and a non-null array is copied, matching the builder.
     */
    public CarConfig update5gChannels(int[] support5gChannels) {
        if (support5gChannels != null) {
            mSupport5gChannels = Arrays.copyOf(support5gChannels, support5gChannels.length);
        }
        return this;
    }

    /**
     * Returns the shared list itself, so changes made through it affect the builder and any other
     * config built from it.
     */
    public List<AudioProfile> getMicProfiles() {
        return mMicProfiles;
    }
    /**
     * No validation; null is stored as is.
     */
    public CarConfig updateAudioSourceConfig(Map<String, String> audioSourceConfig) {
        mAudioSourceConfig = audioSourceConfig;
        return this;
    }
    @Override
    public String toString() {
        // Leaves out mBrMac, the surface, camera definition, maps, hardware info, mic profiles,
        // mAudioDelayBuffer and the three boolean flags; the channel array is printed via
        // Arrays.toString.
        return "CarConfig{"
                + "mModelId='"
                + mModelId
                + '\''
                + ", mSupportWireless="
                + mSupportWireless
                + ", mSupportUsb="
                + mSupportUsb
                + ", mSupportReconnect="
                + mSupportReconnect
                + ", mScreenWidth="
                + mScreenWidth
                + ", mScreenHeight="
                + mScreenHeight
                + ", mScreenSize="
                + mScreenSize
                + ", mVideoWidth="
                + mVideoWidth
                + ", mVideoHeight="
                + mVideoHeight
                + ", mPhysicsWidth="
                + mPhysicsWidth
                + ", mPhysicsHeight="
                + mPhysicsHeight
                + ", mDefaultBitrate="
                + mDefaultBitrate
                + ", mMaxBitrate="
                + mMaxBitrate
                + ", mMinBitrate="
                + mMinBitrate
                + ", mDpi="
                + mDpi
                + ", mFps="
                + mFps
                + ", mGop="
                + mGop
                + ", mCodecType="
                + mCodecType
                + ", mCodecConfigureFlag="
                + mCodecConfigureFlag
                + ", mDefaultAudioFormat="
                + mDefaultAudioFormat
                + ", mAdvPower="
                + mAdvPower
                + ", mSupport5gChannel="
                + Arrays.toString(mSupport5gChannels)
                + '}';
    }

    /**
     * 构建 CarConfig 对象
     */
    public static class Builder {
        /**
         * Marks an int field the caller never set; every int setter rejects -1 except
         * withAdvPower, which is why mAdvPower uses its own sentinel.
         */
        private static final int INVALID_VALUE = -1;
        /**
         * Model ids or MACs longer than this are ignored rather than truncated.
         */
        private static final int MAX_STRING_LEN = 256;
        /**
         * Only the starting capacity of mMicProfiles; the list still grows past it.
         */
        private static final int DEFAULT_CAPACITY = 10;

        private String mModelId;
        private String mBrMac;
        private int mSupportWireless = INVALID_VALUE;
        private int mSupportUsb = INVALID_VALUE;
        private int mSupportReconnect = INVALID_VALUE;
        private CameraCustomDefine mCameraCustomDefine = null;
        private Surface mSurface = null;
        private int mScreenWidth = INVALID_VALUE;
        private int mScreenHeight = INVALID_VALUE;
        private float mScreenSize = 0.0F;
        private int mVideoWidth = INVALID_VALUE;
        private int mVideoHeight = INVALID_VALUE;
        private int mPhysicsWidth = INVALID_VALUE;
        private int mPhysicsHeight = INVALID_VALUE;
        private int mDefaultBitrate = INVALID_VALUE;
        private int mMaxBitrate = INVALID_VALUE;
        private int mMinBitrate = INVALID_VALUE;
        private int mDefaultAudioFormat = INVALID_VALUE;
        private int mAdvPower = ADV_POWER_INVALID;
        private int mCodecType = INVALID_VALUE;
        private int mDpi = INVALID_VALUE;
        private int mFps = INVALID_VALUE;
        private int mGop = INVALID_VALUE;
        private int mCodecConfigureFlag = INVALID_VALUE;
        private int mAudioDelayBuffer = INVALID_VALUE;
        /**
         * Starts empty so the CarConfig constructor can copy it without a null check.
         */
        private int[] mSupport5gChannels = new int[0];
        private Map<String, String> mInitialConfig = null;
        private HardwareInfo mHardwareInfo = null;
        private boolean mIsIgnoreAndroidCamera = false;
        private boolean isAllowMediaButton = false;
        private boolean isAbandonBeforeRequestAudioFocus = false;
        // 可以通过CarConfig保存和更新配置
        private Map<String, String> mAudioSourceConfig = null;
        /**
         * One list per builder; withMicProfiles appends rather than replaces, so two calls with 2
         * and 3 profiles leave 5.
         */
        private List<AudioProfile> mMicProfiles = new ArrayList<>(DEFAULT_CAPACITY);

        /**
         * Null or over-256-char ids are ignored; accepted ids are uppercased with Locale.ENGLISH
         * so the result doesn't depend on the device locale, e.g. "0a1b2c3d" becomes "0A1B2C3D".
         */
        public Builder withModeId(String modelId) {
            if (modelId != null && modelId.length() <= MAX_STRING_LEN) {
                mModelId = modelId.toUpperCase(Locale.ENGLISH);
            }
            return this;
        }

        /**
         * Uppercasing matters because DeviceId.isBrMacValid matches only uppercase letters; e.g.
         * "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
         */
        public Builder withBrMac(String brMac) {
            if (brMac != null && brMac.length() <= MAX_STRING_LEN) {
                mBrMac = brMac.toUpperCase(Locale.ENGLISH);
            }
            return this;
        }

        public Builder withCameraCustomDefine(CameraCustomDefine cameraCustomDefine) {
            mCameraCustomDefine = cameraCustomDefine;
            return this;
        }

        public Builder withSurface(Surface surface) {
            mSurface = surface;
            return this;
        }

        /**
         * Encodes the boolean as 1 or 0, replacing the -1 unset value.
         */
        public Builder withSupportWireless(boolean isSupportWireless) {
            mSupportWireless = isSupportWireless ? 1 : 0;
            return this;
        }

        public Builder withSupportUsb(boolean isSupportUsb) {
            mSupportUsb = isSupportUsb ? 1 : 0;
            return this;
        }

        public Builder withSupportReconnect(boolean isSupportReconnect) {
            mSupportReconnect = isSupportReconnect ? 1 : 0;
            return this;
        }

        public Builder withScreenWidth(int screenWidth) {
            if (screenWidth > 0) {
                mScreenWidth = screenWidth;
            }
            return this;
        }

        public Builder withScreenHeight(int screenHeight) {
            if (screenHeight > 0) {
                mScreenHeight = screenHeight;
            }
            return this;
        }

        /**
         * Zero, negative values and NaN are all rejected, since NaN > 0.0F is false.
         */
        public Builder withScreenSize(float screenSize) {
            if (screenSize > 0.0F) {
                mScreenSize = screenSize;
            }
            return this;
        }

        public Builder withVideoWidth(int videoWidth) {
            if (videoWidth > 0) {
                mVideoWidth = videoWidth;
            }
            return this;
        }

        public Builder withVideoHeight(int videoHeight) {
            if (videoHeight > 0) {
                mVideoHeight = videoHeight;
            }
            return this;
        }

        /**
         * Physical width and height, like the screen and video sizes, accept only positive values.
         */
        public Builder withPhysicsWidth(int physicsWidth) {
            if (physicsWidth > 0) {
                mPhysicsWidth = physicsWidth;
            }
            return this;
        }

        public Builder withPhysicsHeight(int physicsHeight) {
            if (physicsHeight > 0) {
                mPhysicsHeight = physicsHeight;
            }
            return this;
        }

        /**
         * The default bitrate is kept only within 500,000..20,000,000 inclusive.
         */
        public Builder withDefaultBitrate(int defaultBitrate) {
            if (defaultBitrate >= MIN_BITRATE && defaultBitrate <= MAX_BITRATE) {
                mDefaultBitrate = defaultBitrate;
            }
            return this;
        }

        public Builder withMaxBitrate(int maxBitrate) {
            if (maxBitrate <= MAX_BITRATE && maxBitrate >= MIN_BITRATE) {
                mMaxBitrate = maxBitrate;
            }
            return this;
        }

        /**
         * Only a lower bound applies here, so any value of 500,000 or more is kept, even one above
         * MAX_BITRATE or the chosen max bitrate.
         */
        public Builder withMinBitrate(int minBitrate) {
            if (minBitrate >= MIN_BITRATE) {
                mMinBitrate = minBitrate;
            }
            return this;
        }

        /**
         * Only 0 and 1 are accepted; any other format leaves -1.
         */
        public Builder withDefaultAudioFormat(int defaultAudioFormat) {
            if (defaultAudioFormat == 0
                    || defaultAudioFormat == 1) {
                mDefaultAudioFormat = defaultAudioFormat;
            }
            return this;
        }

        /**
         * Any value in -128..127 replaces the -1000 sentinel.
         */
        public Builder withAdvPower(int advPower) {
            if (advPower >= ADV_POWER_MIN && advPower <= ADV_POWER_MAX) {
                mAdvPower = advPower;
            }
            return this;
        }

        public Builder withDpi(int dpi) {
            if (dpi >= DPI_MIN && dpi <= DPI_MAX) {
                mDpi = dpi;
            }
            return this;
        }

        public Builder withFps(int fps) {
            if (fps >= FPS_MIN && fps <= FPS_MAX) {
                mFps = fps;
            }
            return this;
        }

        public Builder withGop(int gop) {
            if (gop >= GOP_MIN && gop <= GOP_MAX) {
                mGop = gop;
            }
            return this;
        }

        public Builder withCodecType(int codecType) {
            if (codecType == CODEC_TYPE_H264 || codecType == CODEC_TYPE_H265) {
                mCodecType = codecType;
            }
            return this;
        }

        /**
         * Negative flags are ignored; 0 and above are kept.
         */
        public Builder withCodecConfigureFlag(int codecConfigureFlag) {
            if (codecConfigureFlag >= DEFAULT_CODEC_CONFIGURE_FLAG) {
                mCodecConfigureFlag = codecConfigureFlag;
            }
            return this;
        }

        /**
         * Accepts 5..40 inclusive, the same range as updateAudioDelayBuffer.
         */
        public Builder withAudioDelayBuffer(int delayBuffer) {
            if (delayBuffer >= AUDIO_DELAY_BUFFER_MIN && delayBuffer <= AUDIO_DELAY_BUFFER_MAX) {
                mAudioDelayBuffer = delayBuffer;
            }
            return this;
        }

        /**
         * Null is ignored; otherwise the array is copied, so later edits by the caller don't reach
         * the builder.
         */
        public Builder withSupport5gChannels(int[] support5gChannels) {
            if (support5gChannels != null) {
                mSupport5gChannels = Arrays.copyOf(support5gChannels, support5gChannels.length);
            }
            return this;
        }

        /**
         * Stored by reference without a copy, and null is allowed.
         */
        public Builder withInitialConfig(Map<String, String> initialInfo) {
            mInitialConfig = initialInfo;
            return this;
        }

        public Builder withHardwareInfo(HardwareInfo info) {
            mHardwareInfo = info;
            return this;
        }

        public Builder withIgnoreAndroidCamera(boolean isIgnoreAndroidCamera) {
            mIsIgnoreAndroidCamera = isIgnoreAndroidCamera;
            return this;
        }
        public Builder withIsAllowMediaButton(boolean isAllow){
            isAllowMediaButton = isAllow;
            return this;
        }
        public Builder withIsAbandonAudioFocus(boolean isAbandon){
            isAbandonBeforeRequestAudioFocus = isAbandon;
            return this;
        }

        public Builder withAudioSourceConfig(Map<String, String> audioSourceConfig){
            mAudioSourceConfig = audioSourceConfig;
            return this;
        }

        /**
         * set microphone audio profiles
         *
         * @param micProfiles microphone audio profile list
         * @return Builder obj
         */
        public Builder withMicProfiles(List<AudioProfile> micProfiles) {
            // Appends to the existing list; passing null makes addAll throw NullPointerException.
            mMicProfiles.addAll(micProfiles);
            return this;
        }

        /**
         * Each call makes a new CarConfig. Configs from the same builder share its maps, mic list
         * and objects, but each gets its own channel array copy.
         */
        public CarConfig build() {
            return new CarConfig(this);
        }
    }
}
