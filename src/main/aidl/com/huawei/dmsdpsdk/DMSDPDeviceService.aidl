package com.huawei.dmsdpsdk;

parcelable DMSDPDeviceService;
