/*
 * Severity-level logging that first tries the platform's com.huawei.android.app HiLog. If that
 * class or method is missing at runtime, the call passes true to HiView.forceUseHiviewX and
 * formats the message locally instead. The local path prefixes the current trace ids when a valid
 * HiTraceId is set. It then hands the record, with process and thread ids, to HiView.reportHiLog.
 * The five public methods share this shape and differ only in the priority constant and the
 * platform method they call.
 */
package com.huawei.hiviewx;

/** HiLog */
public final class HiLog {

    /** debug */
    public static final int DEBUG = 3;

    /** info */
    public static final int INFO = 4;

    /** warn */
    public static final int WARN = 5;

    /** error */
    public static final int ERROR = 6;

    /**fatal*/
    public static final int FATAL = 7;

    /** init log */
    public static final int LOG_INIT = 1;

    /** init(1) or core log (3) */
    public static final int LOG_CORE = 3;

    /** min DOMAIN */
    public static final int DOMAIN_MIN = 218103808;

    /** max DOMAIN */
    public static final int DOMAIN_MAX = 234881024;

    private HiLog() {
    }

    /**
     * debug
     *
     * @param label label
     * @param format format
     * @param args args
     * @return int
     */
    public static int debug(HiLogLabel label, @HiLogConstString String format, Object... args) {
        // The catch below passes true to HiView.forceUseHiviewX, the setter paired with this
        // check, so that later calls can go straight to the local path.
        if (!HiView.isForceUseHiviewX()) {
            try {
                com.huawei.android.app.HiLogLabel hwHiLogLabel = new com.huawei.android.app.HiLogLabel(
                        label.type, label.domain, label.tag);
                return com.huawei.android.app.HiLog.debug(hwHiLogLabel, format, args);
            } catch (NoClassDefFoundError | NoSuchMethodError e) {
                HiView.forceUseHiviewX(true);
                /* fall through */
            }
        }
        // Passing false means the format is not treated as private, so HiLogString strips the
        // %{public} and %{private} markers and formats the arguments.
        return printHiLog(label.type, DEBUG, label.domain, label.tag, HiLogString.format(false, format, args));
    }

    /**
     * info
     *
     * @param label label
     * @param format format
     * @param args args
     * @return int
     */
    public static int info(HiLogLabel label, @HiLogConstString String format, Object... args) {
        if (!HiView.isForceUseHiviewX()) {
            try {
                com.huawei.android.app.HiLogLabel hwHiLogLabel = new com.huawei.android.app.HiLogLabel(
                        label.type, label.domain, label.tag);
                return com.huawei.android.app.HiLog.info(hwHiLogLabel, format, args);
            } catch (NoClassDefFoundError | NoSuchMethodError e) {
                HiView.forceUseHiviewX(true);
                /* fall through */
            }
        }
        return printHiLog(label.type, INFO, label.domain, label.tag, HiLogString.format(false, format, args));
    }

    /**
     * warn
     *
     * @param label label
     * @param format format
     * @param args args
     * @return int
     */
    public static int warn(HiLogLabel label, @HiLogConstString String format, Object... args) {
        if (!HiView.isForceUseHiviewX()) {
            try {
                com.huawei.android.app.HiLogLabel hwHiLogLabel = new com.huawei.android.app.HiLogLabel(
                        label.type, label.domain, label.tag);
                return com.huawei.android.app.HiLog.warn(hwHiLogLabel, format, args);
            } catch (NoClassDefFoundError | NoSuchMethodError e) {
                HiView.forceUseHiviewX(true);
                /* fall through */
            }
        }
        return printHiLog(label.type, WARN, label.domain, label.tag, HiLogString.format(false, format, args));
    }

    /**
     * error
     *
     * @param label label
     * @param format format
     * @param args args
     * @return int
     */
    public static int error(HiLogLabel label, @HiLogConstString String format, Object... args) {
        if (!HiView.isForceUseHiviewX()) {
            try {
                com.huawei.android.app.HiLogLabel hwHiLogLabel = new com.huawei.android.app.HiLogLabel(
                        label.type, label.domain, label.tag);
                return com.huawei.android.app.HiLog.error(hwHiLogLabel, format, args);
            } catch (NoClassDefFoundError | NoSuchMethodError e) {
                HiView.forceUseHiviewX(true);
                /* fall through */
            }
        }
        return printHiLog(label.type, ERROR, label.domain, label.tag, HiLogString.format(false, format, args));
    }

    /**
     * fatal
     *
     * @param label label
     * @param format format
     * @param args args
     * @return int
     */
    public static int fatal(HiLogLabel label, @HiLogConstString String format, Object... args) {
        if (!HiView.isForceUseHiviewX()) {
            try {
                com.huawei.android.app.HiLogLabel hwHiLogLabel = new com.huawei.android.app.HiLogLabel(
                        label.type, label.domain, label.tag);
                return com.huawei.android.app.HiLog.fatal(hwHiLogLabel, format, args);
            } catch (NoClassDefFoundError | NoSuchMethodError e) {
                HiView.forceUseHiviewX(true);
                /* fall through */
            }
        }
        return printHiLog(label.type, FATAL, label.domain, label.tag, HiLogString.format(false, format, args));
    }

    /**
     * This path returns 0 whatever reportHiLog does, while the platform path returns the
     * platform's own value.
     */
    private static int printHiLog(int bufID, int priority, int domain, String tag, String msg) {
        HiTraceId traceId = HiTrace.getId();
        String content = msg;
        // With chain 0x1a, span 0x2 and parent 0x1, the message "hello" becomes "[1a, 2, 1]
        // hello"; the ids are printed as unsigned hex without padding.
        if (traceId != null && traceId.isValid()) {
            long chainId = traceId.getChainId();
            long spanId = traceId.getSpanId();
            long parentSpanId = traceId.getParentSpanId();
            String traceContent = "[" + Long.toHexString(chainId) + ", " + Long.toHexString(spanId)
                    + ", " + Long.toHexString(parentSpanId) + "] ";
            content = traceContent + msg;
         }

        // The pid and tid are taken here on the calling thread, so the record names the thread
        // that logged it.
        HiView.reportHiLog(priority, tag, domain, android.os.Process.myPid(), android.os.Process.myTid(), content);
         return 0;
    }


}
