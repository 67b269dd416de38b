package com.huawei.managementsdk.callback;

import android.net.Uri;

/**
 * Management Api Callback Methods
 *
 */
public interface DfxFileCallbackMethods {
    /**
     * Get Upload File Path
     *
     * @param type upload type
     * @return upload uri
     */
    Uri getUploadFile(int type);
}
