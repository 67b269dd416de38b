/*
 * Turns received partial-refresh frame data into region updates on a caller-supplied
 * RefreshProcessor, paced against a base time. Incoming bytes are decoded in onDataReceived and
 * queued by play time. A single draw thread sleeps on drawSyncCond until new data, a base-time
 * change or a delayed handler message wakes it, then works through queued frames in play-time
 * order until it meets one with a newer base. Processor replacement runs on a separate handler
 * thread, and the processor, matrix and sizes it sets are shared with the draw thread under lock,
 * while status and base time live in atomics. startFrameProcess must run before anything is drawn;
 * STOP or PAUSE makes onDataReceived discard input.
 */
package com.huawei.dmsdpsdk.partialrefresh.processor;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.huawei.dmsdpsdk.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.constant.RefreshStatus;
import com.huawei.dmsdpsdk.partialrefresh.decoder.RefreshFrameDecoder;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 依据业务传入的处理Frame回调进行刷新帧数据处理
 */
public class RefreshFrameProcessor {
    private static final String TAG = "RefreshFrameProcessor";
    private static final int MSG_SET_PROCESSOR = 1;
    /**
     * Posted with a delay when a frame is too close to its base update; handling it only reopens
     * drawSyncCond so the draw thread retries.
     */
    private static final int MSG_NOTIFY_FRAME_PROCESS = 2;

    private final Object lock = new Object();
    private RefreshProcessor refreshProcessor;
    private AtomicInteger winWidth = new AtomicInteger(0);
    private AtomicInteger winHeight = new AtomicInteger(0);
    private AtomicInteger videoWidth = new AtomicInteger(0);
    private AtomicInteger videoHeight = new AtomicInteger(0);
    /**
     * Holds a RefreshStatus code; STOP and PAUSE make isNeedStop true, and WAIT_BASE keeps the
     * draw thread from drawing until setCurrentbaseTime moves it back to START.
     */
    private AtomicInteger currentStatus = new AtomicInteger(RefreshStatus.STATUS_STOP.getStatus());
    /**
     * Compared directly with each frame's getBaseTime; baseUpdateTime is the elapsedRealtime
     * reading taken when it was last set.
     */
    private AtomicLong currentbaseTime = new AtomicLong(0);
    private AtomicLong baseUpdateTime = new AtomicLong(0);
    private AtomicBoolean isBaseTimeUpdate = new AtomicBoolean(false);
    /**
     * Volatile because the draw thread compares itself against it on every pass without taking
     * lock; clearing or replacing it is how a running thread is released.
     */
    private volatile Thread drawThread;
    /**
     * Video-to-window scale, the identity until setMatrixScale succeeds; written and read under
     * lock.
     */
    private Matrix matrix = new Matrix();
    /**
     * Used as a wake-up latch: opens that arrive while it is already open count as a single wake
     * of the draw loop.
     */
    private ConditionVariable drawSyncCond = new ConditionVariable(false);
    private ConditionVariable drawThreadExitCond = new ConditionVariable(false);
    private PriorityBlockingQueue<RefreshFrame> dataQueue = new PriorityBlockingQueue<>(100, new Comparator<RefreshFrame>() {
        @Override
        public int compare(RefreshFrame data1, RefreshFrame data2) {
            // Earliest play time first: play times 100 and 140 give -40, so the 100 frame sits at
            // the head.
            return (int) (data1.getPlayTime() - data2.getPlayTime());
        }
    });
    private RefreshMsgHandler refreshMsgHandler;

    /**
     * Starts the looper thread that applies processor changes and delayed wake-ups, separate from
     * the draw thread.
     */
    private RefreshFrameProcessor() {
        HandlerThread handlerThread = new HandlerThread(RefreshMsgHandler.class.getSimpleName());
        handlerThread.start();
        refreshMsgHandler = new RefreshMsgHandler(handlerThread.getLooper());
    }

    /**
     * Holder idiom: INSTANCE, and with it the handler thread, is created once, on the first
     * getInstance call, even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final RefreshFrameProcessor INSTANCE = new RefreshFrameProcessor();
    }

    /**
     * 获取实例
     *
     * @return {@link RefreshFrameProcessor}
     */
    public static RefreshFrameProcessor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取局部刷新服务当前状态
     *
     * @return {@link RefreshStatus}
     */
    public RefreshStatus getRefreshStatus() {
        return RefreshStatus.getStatus(currentStatus.get());
    }

    /**
     * 设置RefreshProcessor
     *
     * @param processor 帧数据处理回调
     */
    public void setRefreshProcessor(RefreshProcessor processor) {
        if (refreshProcessor != null) {
            // Replacing an existing processor while started holds drawing until a new base time
            // arrives. Setting the first processor, or replacing one while stopped, paused or
            // already waiting, leaves the status unchanged.
            currentStatus.compareAndSet(RefreshStatus.STATUS_START.getStatus(),
                    RefreshStatus.STATUS_WAIT_BASE.getStatus());
            HwLog.d(TAG, "updateProcessor: currentStatus is " + currentStatus.get());
        }

        // A null value fails the instanceof check in setProcessorInner and is ignored there, after
        // the status change above has already happened.
        refreshMsgHandler.sendMessage(refreshMsgHandler.obtainMessage(MSG_SET_PROCESSOR, processor));
    }

    /**
     * 数据接收回调接口
     *
     * @param data 接收到的帧数据
     */
    public void onDataReceived(byte[] data) {
        // WAIT_BASE still queues input; only STOP and PAUSE discard it.
        if (isNeedStop()) {
            HwLog.e(TAG, "onDataReceived: currentStatus is " + currentStatus.get() + " ,no data need processed");
            return;
        }

        RefreshFrame refreshFrame = RefreshFrameDecoder.decodeFrame(data);
        if (refreshFrame == null) {
            HwLog.e(TAG, "onDataReceived: decodeFrame failed");
            return;
        }

        // when not receive base, just cache partial refresh frames
        dataQueue.add(refreshFrame);
        // If no draw thread is running, the latch stays open and the next draw thread makes one
        // pass at once.
        drawSyncCond.open();

        HwLog.d(TAG, "onDataReceived: " + refreshFrame);
    }

    /**
     * 开启帧处理线程
     */
    public void startFrameProcess() {
        HwLog.i(TAG, "startFrameProcess");
        synchronized (lock) {
            currentStatus.set(RefreshStatus.STATUS_START.getStatus());
            // Reset so the next stop waits for the thread started now rather than returning on an
            // earlier thread's exit signal.
            drawThreadExitCond.close();
            // A start while a thread is running only resets the status; no second thread is
            // created.
            if (drawThread == null) {
                HwLog.d(TAG, "start FrameProcess thread");
                drawThread = new Thread(new FrameProcess());
                drawThread.start();
            }
        }
    }

    /**
     * 停止帧处理线程
     */
    public void stopFrameProcess() {
        HwLog.i(TAG, "stopFrameProcess begin");
        synchronized (lock) {
            currentStatus.set(RefreshStatus.STATUS_STOP.getStatus());
            if (drawThread != null) {
                // Wakes a draw thread blocked on the latch so it can see STOP and leave.
                drawSyncCond.open();
                // Waits at most 20 ms for the draw thread to signal exit. The reference is then
                // cleared either way; a thread still running stops at its next check, as it is no
                // longer the draw thread.
                drawThreadExitCond.block(20L);
                drawThreadExitCond.close();
                drawThread = null;
            }
            // Frames left in the queue are discarded so a later start begins empty.
            dataQueue.clear();
        }

        HwLog.i(TAG, "stopFrameProcess end");
    }

    /**
     * 设置当前基准时间
     */
    public void setCurrentbaseTime(long baseTime) {
        HwLog.d(TAG, "set Current base Time " + baseTime);

        currentbaseTime.set(RefreshFrame.convertTimeStamp(baseTime));
        baseUpdateTime.set(SystemClock.elapsedRealtime());
        // Makes the draw thread call the processor's clear() on its next pass before drawing
        // frames with the new base.
        isBaseTimeUpdate.set(true);
        // Only WAIT_BASE moves to START; a stopped or paused service stays as it is.
        currentStatus.compareAndSet(RefreshStatus.STATUS_WAIT_BASE.getStatus(), RefreshStatus.STATUS_START.getStatus());
        drawSyncCond.open();
    }

    long getCurrentbaseTime() {
        return currentbaseTime.get();
    }

    /**
     * 获取当前视频宽
     *
     * @return 视频宽
     */
    public int getVideoWidth() {
        return videoWidth.get();
    }

    /**
     * 获取当前视频高
     *
     * @return 视频高
     */
    public int getVideoHeight() {
        return videoHeight.get();
    }

    /**
     * 更新视频宽高
     *
     * @param refreshFrame 帧数据
     */
    public void updateVideoSize(RefreshFrame refreshFrame) {
        // Returns early when the sizes are unchanged, so the matrix is recomputed only on a
        // change.
        if (videoWidth.get() == refreshFrame.getVideoWidth() && videoHeight.get() == refreshFrame.getVideoHeight()) {
            return;
        }

        videoWidth.set(refreshFrame.getVideoWidth());
        videoHeight.set(refreshFrame.getVideoHeight());

        // Window size is re-read as well, since both sizes feed setMatrixScale.
        setWindowSize();
        setMatrixScale();

        HwLog.d(TAG, "Update videoWidth to " + videoWidth.get() + " ,videoHeight to " + videoHeight.get());
    }

    private void setWindowSize() {
        if (refreshProcessor == null) {
            HwLog.e(TAG, "setWindowSize: processor is null");
            return;
        }
        winWidth.set(refreshProcessor.getWindowWidth());
        winHeight.set(refreshProcessor.getWindowHeight());
        HwLog.d(TAG, "setWindowSize: set winWidth to " + winWidth.get() + " ,winHeight to " + winHeight.get());
    }

    private void setMatrixScale() {
        // Any zero size leaves the previous matrix in place, so a zero video size never yields an
        // infinite scale.
        if (winWidth.get() == 0 || winHeight.get() == 0 || videoWidth.get() == 0 || videoHeight.get() == 0) {
            HwLog.e(TAG, "setMatrixScale failed: winWidth " + winWidth.get() + " ,winHeight " + winHeight.get()
                             + " ,videoWidth " + videoWidth.get() + " , videoHeight " + videoHeight.get());
            return;
        }
        synchronized (lock) {
            // Example: window 1920x1080 with video 960x540 gives scale 2 on both axes.
            matrix.setScale((float) winWidth.get() / videoWidth.get(), (float) winHeight.get() / videoHeight.get());
            HwLog.d(TAG, "setMatrixScale to " + matrix);
        }
    }

    private boolean isNeedStop() {
        return (currentStatus.get() == RefreshStatus.STATUS_STOP.getStatus())
                   || (currentStatus.get() == RefreshStatus.STATUS_PAUSE.getStatus());
    }

    private class FrameProcess implements Runnable {
        @Override
        public void run() {
            HwLog.i(TAG, "FrameProcess thread in");
            // A thread that a stop has let go of ends even when a later start set the status again.
            while (!isNeedStop() && drawThread == Thread.currentThread()) {
                // when queue is empty, waiting data
                drawSyncCond.block();
                // Closed after waking so the next block waits for a fresh open; data that arrived
                // earlier is still handled because processFrames reads the queue itself.
                drawSyncCond.close();
                if (isNeedStop()) {
                    // stop requested while waiting
                    break;
                }

                // base time update, drop all buffered frames
                if (isBaseTimeUpdate.get()) {
                    HwLog.d(TAG, "base time update, clearBufferFrames");
                    clearBufferFrames();
                    isBaseTimeUpdate.set(false);
                }

                // Frames stay queued and are drawn once setCurrentbaseTime reopens the latch.
                if (currentStatus.get() == RefreshStatus.STATUS_WAIT_BASE.getStatus()) {
                    HwLog.i(TAG, "currentStatus is " + currentStatus.get() + ", do not process frames");
                    continue;
                }
                processFrames();
            }
            HwLog.i(TAG, "FrameProcess thread out");
            // Releases stopFrameProcess, which waits up to 20 ms for this signal.
            drawThreadExitCond.open();
        }

        private void clearBufferFrames() {
            // Taken so setProcessorInner cannot swap the processor during the call.
            synchronized (lock) {
                if (refreshProcessor == null) {
                    HwLog.d(TAG, "clearBufferFrames: refreshProcessor is null");
                    return;
                }
                refreshProcessor.clear();
            }
        }

        private void processFrames() {
            while (drawThread == Thread.currentThread()) {
                RefreshFrame refreshFrame = dataQueue.peek();
                // The head has the earliest play time; if its base is newer than the current one,
                // it and every frame behind it wait for a later base update.
                if (refreshFrame == null || refreshFrame.getBaseTime() > currentbaseTime.get()) {
                    return;
                }

                // Here the base is older than the current one, so the frame is discarded and its
                // bitmap handed to addBitMapToCache.
                if (refreshFrame.getBaseTime() != currentbaseTime.get()) {
                    HwLog.d(TAG, "Drop Partial refresh frame: " + refreshFrame);
                    dataQueue.poll();
                    refreshFrame.addBitMapToCache();
                    continue;
                }

                // wait at least one frame time (16 ms) after the base update before drawing
                long currentTime = SystemClock.elapsedRealtime();
                long waitTime = currentTime - baseUpdateTime.get();
                // Example: 10 ms after the base update, the retry is posted 7 ms later, when 17 ms
                // have passed; the frame stays at the head meanwhile.
                if (waitTime < 16L) {
                    long delayTime = 16L - waitTime + 1;
                    HwLog.d(TAG, "process frame " + delayTime + " ms later");
                    refreshMsgHandler.sendMessageDelayed(refreshMsgHandler.obtainMessage(MSG_NOTIFY_FRAME_PROCESS),
                                                         delayTime);
                    return;
                }

                // A null poll result ends the pass instead of drawing.
                refreshFrame = dataQueue.poll();
                if (refreshFrame == null) {
                    break;
                }

                HwLog.d(TAG, "Process Partial refresh frame: " + refreshFrame);
                assembleFrame(refreshFrame);
                refreshFrame.addBitMapToCache();
            }
        }

        private void assembleFrame(RefreshFrame refreshFrame) {
            synchronized (lock) {
                // A frame whose size differs from the current video size is skipped whole;
                // processFrames still passes its bitmap to addBitMapToCache.
                if (refreshFrame.getVideoWidth() != videoWidth.get() ||
                            refreshFrame.getVideoHeight() != videoHeight.get()) {
                    HwLog.e(TAG, "invalid videoSize, frame videoWidth " + refreshFrame.getVideoWidth()
                                     + " ,frame videoHeight " + refreshFrame.getVideoHeight()
                                     + "current videoWidth " + videoWidth.get() + " ,current videoHeight " +
                                     videoHeight.get());
                    return;
                }

                for (RefreshFrame.RectData rectData : refreshFrame.getRectDataList()) {
                    if (refreshProcessor == null) {
                        HwLog.d(TAG, "assembleFrame: refreshProcessor is null");
                        continue;
                    }
                    // Maps the video-space rect to window space: with scale 2, (10,20,30,40)
                    // becomes (20,40,60,80); roundOut then takes the smallest integer Rect
                    // enclosing any fractional result.
                    RectF rectF = new RectF(rectData.getRect().left, rectData.getRect().top,
                                            rectData.getRect().right, rectData.getRect().bottom);
                    matrix.mapRect(rectF);
                    Rect rect = new Rect();
                    rectF.roundOut(rect);

                    // assemble gets the rect in video coordinates, invalidateRect the scaled one.
                    refreshProcessor.assemble(rectData.getBitmap(), rectData.getRect());
                    refreshProcessor.invalidateRect(rect);
                    HwLog.d(TAG, "postInvalidate: " + rectData.getRect() + " to " + rectF);
                }
            }
        }
    }

    private class RefreshMsgHandler extends Handler {
        private static final String TAG = "RefreshMsgHandler";

        RefreshMsgHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            HwLog.d(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
                case MSG_SET_PROCESSOR:
                    setProcessorInner(msg);
                    break;
                case MSG_NOTIFY_FRAME_PROCESS:
                    drawSyncCond.open();
                    break;
                default:
                    break;
            }
        }

        private void setProcessorInner(Message msg) {
            if (!(msg.obj instanceof RefreshProcessor)) {
                HwLog.e(TAG, "setProcessorInner: processor is invalid");
                return;
            }

            RefreshProcessor processor = (RefreshProcessor) msg.obj;

            // Installing the processor and rebuilding the scale under one lock means
            // assembleFrame, which holds the same lock, never pairs the new processor with the old
            // matrix.
            synchronized (lock) {
                RefreshFrameProcessor.getInstance().refreshProcessor = processor;
                setWindowSize();
                // Video size comes straight from the processor here, without updateVideoSize's
                // change check.
                videoWidth.set(processor.getVideoWidth());
                videoHeight.set(processor.getVideoHeight());
                setMatrixScale();
            }

            HwLog.d(TAG, "setProcessorInner: winWidth " + winWidth.get() + " ,winHeight " + winHeight.get()
                             + "videoWidth " + videoWidth.get() + ", videoHeight " + videoHeight.get());
        }
    }
}
