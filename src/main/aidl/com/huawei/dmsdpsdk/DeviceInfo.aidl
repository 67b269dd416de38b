package com.huawei.dmsdpsdk;

parcelable DeviceInfo;
