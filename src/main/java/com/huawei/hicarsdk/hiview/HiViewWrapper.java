/*
 * Static pass-through that forwards lifecycle start, with its Context, and teardown to HiView.
 */
package com.huawei.hicarsdk.hiview;

import android.content.Context;

import com.huawei.hiviewx.HiView;

public class HiViewWrapper {
    private HiViewWrapper() {

    }

    public static void onCreate(Context context) {
        HiView.onCreate(context);
    }

    public static void onDestroy() {
        HiView.onDestroy();
    }
}
