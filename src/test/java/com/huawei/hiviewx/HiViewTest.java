/*
 * Checks that HiLog lines, HiView events and HiTrace ids reach the bound service object mService,
 * and that HiView can serve the log lines back as an upload file. setUp registers mService with
 * Robolectric so that binding the service intent hands it back. Nothing is delivered until the
 * main looper is idled, and log lines then arrive in mService.mLogs as "priority/tag: message".
 * tearDown calls HiView.onDestroy and clears the trace id, so static state does not carry from one
 * test into the next.
 */
package com.huawei.hiviewx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.huawei.authagent.service.dfx.DfxWrapper;
import com.huawei.hicarsdk.hiview.DfxLogCallbackImpl;
import com.huawei.hiviewlite.HiViewLiteStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HiViewTest {
    /**
     * One label shared by every test, so each expected log line carries the tag "tag".
     */
    private static final HiLogLabel LABEL = new HiLogLabel(HiLog.LOG_CORE, HiLog.DOMAIN_MIN, "tag");

    private final Application mApp = RuntimeEnvironment.getApplication();

    private HiViewLiteStandIn mService;

    @Before
    public void setUp() {
        mService = new HiViewLiteStandIn(mApp);
        // Robolectric answers a bindService only for an intent equal to this one, so the action
        // and package must match what HiView binds with.
        Intent intent = new Intent("com.huawei.intent.action.HIVIEW_LITE_SERVICE").setPackage("com.huawei.hiviewlite");
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.huawei.hiviewlite", "com.huawei.hiviewlite.HiViewLiteService"), mService);
    }

    @After
    public void tearDown() {
        HiView.onDestroy();
        HiTrace.clearId();
    }

    private static void idle() {
        // Runs the work queued on the main looper, which is where queued log lines and events are
        // delivered to mService.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastLog() {
        // Throws if no log line has arrived yet, so call it only after idle().
        return mService.mLogs.get(mService.mLogs.size() - 1);
    }

    @Test
    public void logsEventsTraceAndUploadFileReachHiViewLiteService() throws Exception {
        HiView.onCreate(mApp);
        // Called before any idle, so this log line and the event that follows are only queued; the
        // assertion after them confirms nothing arrived early.
        HiLog.info(LABEL, "%{public}s", "queued");
        HiView.report(new HiEvent(906001001).putInt("ERRORTYPE", 2));
        assertTrue(mService.mLogs.isEmpty());
        idle();
        assertTrue(HiView.isForceUseHiviewX());
        // Info is written with priority 4, matching android.util.Log; error and warn appear below
        // as 6 and 5.
        assertEquals(List.of("4/tag: queued"), mService.mLogs);
        assertEquals(1, mService.mEvents.size());
        JSONObject event = new JSONObject(mService.mEvents.get(0));
        assertEquals(906001001, event.getInt("eventId"));
        assertEquals(2, event.getInt("ERRORTYPE"));

        // The 24 bytes are three big-endian longs, 0x1f, 2 and 0, and they are printed as "[1f, 2,
        // 0]" in front of the message.
        HiTrace.setId(new HiTraceId(ByteBuffer.allocate(24).putLong(0x1f).putLong(2).putLong(0).array()));
        HiLog.error(LABEL, "%{public}s", "x");
        assertEquals("6/tag: [1f, 2, 0] x", lastLog());

        // The upload file holds every line delivered so far, each ending in a newline and kept in
        // order.
        Uri uri = HiView.getUploadFile(0);
        assertEquals("content", uri.getScheme());
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            assertEquals("4/tag: queued\n6/tag: [1f, 2, 0] x\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void phoneTraceIdSetsPrefixAndMalformedBytesGiveInvalidId() {
        HiView.onCreate(mApp);
        idle();
        DfxWrapper dfx = DfxWrapper.getInstance();
        dfx.setDfxCallbackMethods(new DfxLogCallbackImpl());
        // A 48-digit hex id split by spaces into three parts still parses, giving chain id 0x1f;
        // the log line comes from DfxLogCallbackImpl under the tag hicarsdk.
        dfx.traceBegin("000000000000001f 0000000000000002 0000000000000003");
        assertEquals(0x1f, HiTrace.getId().getChainId());
        assertTrue(lastLog().startsWith("4/hicarsdk: [1f, 2, 3] "));

        // Too short, two hex digits too long, and right length but not hex.
        String[] malformed = {"0a1", "000000000000001f00000000000000020000000000000003ff", "zz".repeat(24)};
        for (String traceId : malformed) {
            // A valid id is set first each time, so an invalid id afterwards shows that the bad
            // input reset it rather than being ignored.
            dfx.traceBegin("000000000000001f00000000000000020000000000000003");
            dfx.traceBegin(traceId);
            assertFalse(traceId, HiTrace.getId().isValid());
        }
        dfx.traceBegin("000000000000001f00000000000000020000000000000003");
        dfx.clearTraceId();
        assertFalse(HiTrace.getId().isValid());
        HiLog.warn(LABEL, "%{public}s", "plain");
        assertEquals("5/tag: plain", lastLog());
    }

    @Test
    public void hiViewBearsUseBeforeCreateTwiceAndAfterDestroy() {
        // Before onCreate there is no upload file, yet the log line just below is still kept and
        // delivered after the later onCreate.
        assertNull(HiView.getUploadFile(0));
        HiLog.info(LABEL, "%{public}s", "early");
        HiView.onCreate(null);
        assertNull(HiView.getContext());
        HiView.onCreate(mApp);
        // The second onCreate does not bind again; exactly one service connection is asserted
        // below.
        HiView.onCreate(mApp);
        HiLog.info(LABEL, "%{public}s", "late");
        idle();
        assertEquals(List.of("4/tag: early", "4/tag: late"), mService.mLogs);
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());

        HiView.onDestroy();
        // Destroying twice is allowed and leaves no bound connection.
        HiView.onDestroy();
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        HiLog.info(LABEL, "%{public}s", "after");
        HiView.report(new HiEvent(906001001).putInt("ERRORTYPE", 1));
        assertNull(HiView.getUploadFile(0));
        idle();
        // The log line and the event sent after destroy are held back, not dropped; they reach
        // mService after the next onCreate, as the final assertions show.
        assertEquals(2, mService.mLogs.size());

        HiView.onCreate(mApp);
        HiLog.info(LABEL, "%{public}s", "again");
        idle();
        assertEquals(List.of("4/tag: early", "4/tag: late", "4/tag: after", "4/tag: again"), mService.mLogs);
        assertEquals(1, mService.mEvents.size());
    }
}
