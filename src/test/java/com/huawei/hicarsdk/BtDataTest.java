package com.huawei.hicarsdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtDataTest {
    @Test
    public void jsonCarriesTypeAndContentAndNeverNull() throws Exception {
        JSONObject json = new JSONObject(new BtData(BtData.CMD_TYPE, BtData.SHOW_START_PAGE_CMD).toJsonString());
        assertEquals(1, json.getInt(BtData.KEY_DATA_TYPE));
        assertEquals("showStartPage", json.getString(BtData.KEY_DATA_CONTENT));
        assertEquals("", new JSONObject(new BtData(2, null).toJsonString()).getString(BtData.KEY_DATA_CONTENT));
    }
}
