/*
 * Supplies upload file URIs to the management SDK by passing the requested type straight to
 * HiView.getUploadFile.
 */
package com.huawei.hicarsdk.hiview;

import android.net.Uri;

import com.huawei.hiviewx.HiView;
import com.huawei.managementsdk.callback.DfxFileCallbackMethods;

public class DfxFileCallbackImpl implements DfxFileCallbackMethods {
    public DfxFileCallbackImpl() {
    }

    @Override
    public Uri getUploadFile(int type) {
        return HiView.getUploadFile(type);
    }
}
