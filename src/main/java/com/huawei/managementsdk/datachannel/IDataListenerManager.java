package com.huawei.managementsdk.datachannel;

import com.huawei.dmsdpsdk.DataListener;

/**
 * 生产数据Listener manager
 *
 *
 */
public interface IDataListenerManager {
    /**
     * 生产DataListener。
     *
     * @return DataListener
     */
    DataListener produceDataListener();
}
