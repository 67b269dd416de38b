/*
 * Plays the phone against the car-side management channel. The phone sends JSON commands on data
 * type 17 through mService, and the car's replies are read back from mService.getSentData(17);
 * loopback sockets carry the encrypted data channel, the log and event uploads, and file sharing.
 * Order matters: setUp registers the service, sets the session key, connects the phone and calls
 * link() before any command, and tearDown destroys the channel before disconnecting and releasing
 * the singletons. fromCar shares the cursor mRead, and the app listener fills mHeard while await
 * polls it.
 */
package com.huawei.managementsdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import com.huawei.dmsdpdevice.DmsdpServiceStandIn;
import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.datasocket.DataSocketMgr;
import com.huawei.managementsdk.datasocket.SocketDataChannel;
import com.huawei.managementsdk.fileshare.FileShareManager;
import com.huawei.managementsdk.fileshare.constant.FileInfoBean;
import com.huawei.managementsdk.hardware.data.HardwareInfo;
import com.huawei.managementsdk.launcher.AppInfoBean;
import com.huawei.managementsdk.launcher.AppInfoChangeListener;
import com.huawei.managementsdk.launcher.AppTransManager;
import com.huawei.managementsdk.launcher.ICarDataSendExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The management channel through ManagementApi, the real ConnectionController and CarAdapter bound
 * to the DMSDP stand-in; the test plays the phone: type-17 commands through the stand-in, sockets
 * on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementApiTest {
    /**
     * Passed to connectPhone; the listener and the cache query expect it in the form
     * CommonUtils.createDeviceIdKey gives.
     */
    private static final String PHONE_ID = "phone-0001";

    private static final String LOOPBACK = "127.0.0.1";

    /**
     * 16 bytes, so seal and open use AES-128; NEXT_KEY checks that a later setSessionKey applies
     * to uploads started after it.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private static final byte[] NEXT_KEY = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    /**
     * Bounds every await, socket read and accept, and thread join, so a stuck step fails the test
     * instead of hanging it.
     */
    private static final long TIMEOUT_MS = 10000;

    /**
     * Listener callbacks come in on other threads while await reads the list, hence a
     * copy-on-write list.
     */
    private final List<String> mHeard = new CopyOnWriteArrayList<>();

    private Context mContext;

    private DmsdpServiceStandIn mService;

    /**
     * How many type-17 car messages fromCar has consumed; it is never reset within a test, so each
     * message is matched at most once.
     */
    private int mRead;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mService = DmsdpServiceStandIn.register();
        ManagementApi.getInstance().registerManagement(mContext);
        ManagementApi.getInstance().setSessionKey(KEY);
        mService.connectPhone(PHONE_ID, "AA:BB:CC:DD:EE:FF", 1);
        link();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Destroying first lets the channel's threads finish before the phone is disconnected and
        // the singletons are released.
        destroy();
        mService.disconnectPhone(1);
        // what hicarsdk's DmsdpAdapter does when the phone leaves
        SocketDataChannel.release();
        AppTransManager.release();
        FileShareManager.release();
    }

    /**
     * Unregisters the management channel; returns when its teardown is done and the callback thread
     * of the released DMSDPAdapter has ended.
     */
    private static void destroy() throws InterruptedException {
        ManagementApi.getInstance().destroyManagement();
        // Runs the teardown work the destroy call queued on that handler thread; the name is
        // matched exactly, trailing space included.
        idle("ConnectionController ");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("DMSDPAdapter Looper".equals(thread.getName())) {
                thread.join(TIMEOUT_MS);
            }
        }
    }

    /**
     * Until the management channel listens on type 17, the service tells it the phone is linked.
     */
    private void link() {
        // The device event is resent on every poll because the channel may not yet be listening; a
        // positive return from sendPhoneData shows a type-17 listener took the message.
        await(() -> {
            mService.reportDeviceEvent(101, "CONNECT_TYPE", 1);
            DmsdpServiceStandIn.idleCarCallbacks();
            return mService.sendPhoneData(17, "{}".getBytes(StandardCharsets.UTF_8)) > 0;
        });
    }

    private static void await(BooleanSupplier condition) {
        // Polls the condition, runs the main looper and then sleeps 5 ms (5,000,000 ns) between
        // tries; it fails with "timed out" after TIMEOUT_MS.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000L);
        }
    }

    /**
     * Runs what is queued on the named handler thread.
     */
    private static void idle(String threadName) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive() && threadName.equals(thread.getName())) {
                // Only live HandlerThreads with exactly this name are idled; if none match,
                // nothing runs.
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    /**
     * The phone sends a command on type 17; it is handled when this returns.
     */
    private void phone(String command) {
        // Exactly one receiver must take the command; idling the car callbacks then runs its
        // handling before the test goes on.
        assertEquals(1, mService.sendPhoneData(17, command.getBytes(StandardCharsets.UTF_8)));
        DmsdpServiceStandIn.idleCarCallbacks();
    }

    /**
     * The car's next type-17 message with this cmdId.
     */
    private JSONObject fromCar(String cmdId) {
        // A one-element array, because the lambda cannot assign a local variable.
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            List<byte[]> sent = mService.getSentData(17);
            while (found[0] == null && mRead < sent.size()) {
                JSONObject message = json(new String(sent.get(mRead++), StandardCharsets.UTF_8));
                // Messages with another cmdId are consumed and skipped as well, so a later fromCar
                // never sees them.
                found[0] = cmdId.equals(message.optString("cmdId")) ? message : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Unlike fromCar, counts every type-17 message sent so far, whatever mRead has consumed.
     */
    private long count(String cmdId) {
        return mService.getSentData(17).stream()
                .filter(data -> cmdId.equals(json(new String(data, StandardCharsets.UTF_8)).optString("cmdId")))
                .count();
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            // Turns a parse failure into a test failure that shows the text.
            throw new AssertionError(text, e);
        }
    }

    /**
     * For example, le(1) gives the bytes 01 00 00 00.
     */
    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static int readLe(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * IV and AES-GCM of the data under the session key, as MsgCryptTool packs it.
     */
    private static byte[] seal(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypt mode without parameters makes the cipher pick its own IV; that IV is written
        // before the ciphertext and tag.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(cipher.getIV());
        message.write(cipher.doFinal(data));
        return message.toByteArray();
    }

    private static byte[] open(byte[] key, byte[] message) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Takes the first 12 bytes as the IV and expects a 128-bit tag; doFinal throws on a wrong
        // key or altered data, so a wrong key fails the test.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, message, 0, 12));
        return cipher.doFinal(message, 12, message.length - 12);
    }

    /**
     * A data-channel frame: type and length, little-endian, then the sealed text.
     */
    private static void writeFrame(Socket socket, int dataType, String text) throws Exception {
        byte[] body = seal(text.getBytes(StandardCharsets.UTF_8));
        // For example, type 528 with a 40-byte body gives the header 10 02 00 00 28 00 00 00,
        // followed by the body.
        socket.getOutputStream().write(ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(dataType).putInt(body.length).put(body).array());
    }

    /**
     * A file-share frame: length, then UTF-8 text.
     */
    private static void writeText(Socket socket, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(le(bytes.length));
        socket.getOutputStream().write(bytes);
    }

    private static String readText(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The little-endian length is read first, then exactly that many bytes.
        byte[] bytes = new byte[readLe(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static ServerSocket phoneServer() throws IOException {
        // Port 0 picks a free port, with a backlog of 1 on loopback; the timeout makes accept fail
        // rather than wait forever.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
        server.setSoTimeout((int) TIMEOUT_MS);
        return server;
    }

    private static Socket accept(ServerSocket server) throws IOException {
        Socket socket = server.accept();
        socket.setSoTimeout((int) TIMEOUT_MS);
        return socket;
    }

    /**
     * Command 5: the car announces its port and connects to the phone's server.
     */
    private Socket openDataChannel(ServerSocket server) throws IOException {
        phone("{\"cmdId\":\"5\",\"port\":" + server.getLocalPort() + "}");
        int carPort = fromCar("5").optInt("port");
        Socket channel = accept(server);
        // The car's announced port must be the source port of the connection it makes to the
        // phone's server.
        assertEquals(carPort, channel.getPort());
        return channel;
    }

    private AppTransManager listenToApps() {
        // hicarsdk's DmsdpAdapter does this when the phone links
        AppTransManager apps = AppTransManager.getInstance();
        // init comes before the listener is registered; both happen before the data channel is
        // opened, so the first app list is heard.
        apps.init(mContext);
        apps.registerAppInfoChangeListener(new AppInfoChangeListener() {
            @Override
            public void onLoadAllAppInfo(String deviceId, List<AppInfoBean> list) {
                heard("all", deviceId, list);
            }

            @Override
            public void onAppInfoAdd(String deviceId, List<AppInfoBean> list) {
                heard("add", deviceId, list);
            }

            @Override
            public void onAppInfoRemove(String deviceId, List<AppInfoBean> list) {
                heard("remove", deviceId, list);
            }

            @Override
            public void onAppInfoUpdate(String deviceId, List<AppInfoBean> list) {
                heard("update", deviceId, list);
            }
        });
        return apps;
    }

    private void heard(String what, String deviceId, List<AppInfoBean> list) {
        // Every callback must name the key for PHONE_ID.
        assertEquals(CommonUtils.createDeviceIdKey(PHONE_ID), deviceId);
        StringBuilder text = new StringBuilder(what);
        for (AppInfoBean app : list) {
            // One entry per app as name/pkgName/type/icon length; the icon text used in apps() is
            // expected to come out as 3 bytes.
            text.append(' ').append(app.getName()).append('/').append(app.getPkgName()).append('/')
                    .append(app.getType()).append('/').append(app.getIcon().length);
        }
        mHeard.add(text.toString());
    }

    private static String apps(int operation, String... names) {
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            // type is the name's length, so "Maps" becomes
            // {"name":"Maps","pkgName":"com.maps","icon":"AQID","type":4} and is heard as
            // "Maps/com.maps/4/3".
            list.append(list.length() == 0 ? "" : ",").append("{\"name\":\"").append(name)
                    .append("\",\"pkgName\":\"com.").append(name.toLowerCase()).append("\",\"icon\":\"AQID\",\"type\":")
                    .append(name.length()).append('}');
        }
        return "{\"operation\":" + operation + ",\"appList\":[" + list + "]}";
    }

    private long cachedApps() {
        // Opened read-only, so only the channel's own writes change the count; rows are counted
        // per device key.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("HiCarSDK.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "appinfo", "deviceId=?",
                    new String[] {CommonUtils.createDeviceIdKey(PHONE_ID)});
        }
    }

    @Test
    public void commandsOneAndTwoGetFingerprintAndNetworkInfo() {
        HardwareInfo info = new HardwareInfo();
        info.addValue("CAR_MODEL", "M1");
        ManagementApi.getInstance().getHardwareManager().feedbackHardwareInfo(mContext, info);
        // The fingerprint reply must carry a 64-digit upper-case hex hash; the car then also sends
        // command 9, which is consumed next.
        phone("{\"cmdId\":\"1\"}");
        JSONObject fingerprint = fromCar("1");
        assertEquals("3.0", fingerprint.optString("version"));
        assertEquals("1.0", fingerprint.optString("fingerprint_version"));
        assertTrue(fingerprint.optString("hash").matches("[0-9A-F]{64}"));
        fromCar("9");
        // A bare "2", not JSON, is still answered.
        phone("2");
        JSONObject network = fromCar("2").optJSONObject("info");
        assertEquals(LOOPBACK, network.optString("carIp"));
        assertEquals(LOOPBACK, network.optString("phoneIp"));
    }

    @Test
    public void logAndEventFilesReachThePhone() throws Exception {
        // Type 0 maps to the log file URI and type 1 to the event file URI, both registered just
        // below.
        ManagementApi.getInstance().setDfxFileCallbackMethods(type -> Uri.parse("content://dfx/" + type + ".log"));
        byte[] log = new byte[2500];
        // A nonzero last byte makes the comparison catch a missing tail of the 2500-byte log.
        log[2499] = 9;
        shadowOf(mContext.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://dfx/0.log"),
                () -> new ByteArrayInputStream(log));
        shadowOf(mContext.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://dfx/1.log"),
                () -> new ByteArrayInputStream("event".getBytes(StandardCharsets.UTF_8)));
        // Bound but not yet connected, so each local port is known and can be announced in the
        // command before connecting.
        try (Socket logClient = boundClient(); Socket eventClient = boundClient()) {
            phone("{\"cmdId\":\"3\",\"info\":{\"port\":" + logClient.getLocalPort() + "}}");
            fromCar("4");
            phone("{\"cmdId\":\"4\",\"info\":{\"port\":" + eventClient.getLocalPort() + "}}");
            int serverPort = fromCar("4").optJSONObject("info").optInt("port");
            logClient.connect(new InetSocketAddress(LOOPBACK, serverPort));
            eventClient.connect(new InetSocketAddress(LOOPBACK, serverPort));
            assertArrayEquals(log, upload(logClient, KEY).toByteArray());
            // The event upload is expected to carry "1.log", the last segment of its URI, followed
            // by the file content "event".
            assertEquals("1.logevent", upload(eventClient, KEY).toString("UTF-8"));
            DataSocketMgr.getInstance().closeClients();
            // Waits for the accept, hilog and hievent handler threads to end before the next
            // upload is asked for.
            await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().matches("(accept|hilog|hievent)Handler")));
        }
        // The second upload must decrypt under NEXT_KEY, so the key in force when an upload starts
        // is the one used.
        ManagementApi.getInstance().setSessionKey(NEXT_KEY);
        try (Socket logClient = boundClient()) {
            phone("{\"cmdId\":\"3\",\"info\":{\"port\":" + logClient.getLocalPort() + "}}");
            logClient.connect(new InetSocketAddress(LOOPBACK, fromCar("3").optJSONObject("info").optInt("port")));
            assertArrayEquals(log, upload(logClient, NEXT_KEY).toByteArray());
        }
    }

    private static Socket boundClient() throws IOException {
        // Walks upward from a clock-derived port until one binds; for example, a remainder of 1234
        // tries 31234, then 31235, and so on.
        for (int port = 30000 + (int) (System.nanoTime() % 29000); ; port++) {
            Socket socket = new Socket();
            try {
                socket.bind(new InetSocketAddress(LOOPBACK, port));
                return socket;
            } catch (IOException e) {
                socket.close();
            }
        }
    }

    /**
     * Asks for the upload (int 1) and decrypts its frames up to the end flag 3.
     */
    private static ByteArrayOutputStream upload(Socket socket, byte[] key) throws Exception {
        // Sends 1 to ask for the upload, then reads frames as flag, length and sealed body.
        socket.setSoTimeout((int) TIMEOUT_MS);
        socket.getOutputStream().write(le(1));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int flag = readLe(in); ; flag = readLe(in)) {
            byte[] body = new byte[readLe(in)];
            in.readFully(body);
            byte[] plain = open(key, body);
            // Flag 3 ends the upload; that frame is still opened, so its tag is checked, but its
            // content is not kept.
            if (flag == 3) {
                return content;
            }
            content.write(plain);
        }
    }

    @Test
    public void filesGoToAndFromThePhoneOverCommandsSevenAndEight() throws Exception {
        File image = new File(mContext.getCacheDir(), "photo.jpg");
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4, 5});
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        FileShareManager manager = FileShareManager.getInstance();
        manager.registerFileShareListener(new StatusListener(statuses));
        // Command 9 comes before the requests; fileShareRequestRules shows a request answered 2
        // before it.
        phone("{\"cmdId\":\"9\"}");
        File text = new File(mContext.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), new byte[] {1});
        // Two files are refused with 3; the single image is then accepted with 0 and announced by
        // the car's command 7.
        assertEquals(3, manager.sendFileShareRequest(List.of(image.getPath(), text.getPath())));
        assertEquals(0, manager.sendFileShareRequest(Collections.singletonList(image.getPath())));
        fromCar("7");
        int refusedPort;
        // The server is closed again at once, so connecting to refusedPort is refused; the wait
        // below lets the failed socket thread end before the real attempt.
        try (ServerSocket closed = phoneServer()) {
            refusedPort = closed.getLocalPort();
        }
        phone("{\"cmdId\":\"7\",\"port\":" + refusedPort + "}");
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "BaseNioSocket ".equals(t.getName())));
        try (ServerSocket controlServer = phoneServer(); ServerSocket dataServer = phoneServer()) {
            phone("{\"cmdId\":\"7\",\"port\":" + controlServer.getLocalPort() + "}");
            try (Socket control = accept(controlServer)) {
                // The first control message, type 201, lists only the accepted image, with
                // fileType 0.
                JSONObject request = json(readText(control));
                assertEquals(201, request.optInt("cmdType"));
                JSONArray files = new JSONArray(request.optString("cmdContent"));
                assertEquals(1, files.length());
                JSONObject file = files.getJSONObject(0);
                assertEquals("photo.jpg", file.optString("fileName"));
                assertEquals(0, file.optInt("fileType"));
                // The phone accepts with 202 (recorded as the first status), and the car then asks
                // for a data socket with command 8.
                writeText(control, "{\"cmdType\":202}");
                fromCar("8");
                phone("{\"cmdId\":\"8\",\"port\":" + dataServer.getLocalPort() + "}");
                try (Socket data = accept(dataServer)) {
                    // Per file, the control socket names the file, and the data socket carries a
                    // header with fileSize and then the raw bytes.
                    assertEquals("photo.jpg", json(readText(control)).optString("cmdContent"));
                    assertEquals(5, json(readText(data)).optInt("fileSize"));
                    byte[] bytes = new byte[5];
                    new DataInputStream(data.getInputStream()).readFully(bytes);
                    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, bytes);
                    writeText(control, "{\"cmdType\":211}");
                    await(() -> statuses.contains(211));
                    File gone = new File(mContext.getCacheDir(), "gone.jpg");
                    Files.write(gone.toPath(), new byte[] {1});
                    // A request made while the previous transfer has just finished is accepted and
                    // announced with 201; the file is deleted before the phone accepts with 202.
                    assertEquals(0, manager.sendFileShareRequest(Collections.singletonList(gone.getPath())));
                    assertEquals(201, json(readText(control)).optInt("cmdType"));
                    Files.delete(gone.toPath());
                    writeText(control, "{\"cmdType\":202}");
                    // Retried until a new request is accepted again after the deleted file's
                    // round.
                    await(() -> manager.sendFileShareRequest(Collections.singletonList(image.getPath())) == 0);
                    assertEquals(201, json(readText(control)).optInt("cmdType"));
                    writeText(control, "{\"cmdType\":203}");
                    // The phone offers a file with 101; the listener accepts by notifying 1, and
                    // the car answers 102.
                    writeText(control, "{\"cmdType\":101,\"cmdContent\":\"[{fileName:'log.txt',fileSize:3}]\"}");
                    assertEquals(102, json(readText(control)).optInt("cmdType"));
                    writeText(data, "{\"fileName\":\"log.txt\",\"fileSize\":3}");
                    data.getOutputStream().write(new byte[] {7, 8, 9});
                    // After all 3 bytes the car reports 111, and the file is saved in external
                    // storage because onCustomSavePath returns null.
                    assertEquals(111, json(readText(control)).optInt("cmdType"));
                    assertEquals(3, new File(Environment.getExternalStorageDirectory(), "log.txt").length());
                    writeText(control, "{\"cmdType\":101,\"cmdContent\":\"[{fileName:'stop.txt',fileSize:5}]\"}");
                    assertEquals(102, json(readText(control)).optInt("cmdType"));
                    writeText(data, "{\"fileName\":\"stop.txt\",\"fileSize\":5}");
                    data.getOutputStream().write(new byte[] {7, 8});
                    await(() -> new File(Environment.getExternalStorageDirectory(), "stop.txt").length() == 2);
                    // Only 2 of stop.txt's 5 bytes arrived when the phone cancels with 107.
                    writeText(control, "{\"cmdType\":107}");
                    await(() -> statuses.contains(107));
                    writeText(control, "{\"cmdType\":101,\"cmdContent\":\"[{fileName:'cut.txt',fileSize:5}]\"}");
                    assertEquals(102, json(readText(control)).optInt("cmdType"));
                    writeText(data, "{\"fileName\":\"cut.txt\",\"fileSize\":5}");
                    data.getOutputStream().write(new byte[] {7, 8});
                    // Closing the phone's side after 2 of 5 bytes ends the transfer: a status is
                    // recorded, cut.txt is not kept, and the car closes the data socket.
                    data.shutdownOutput();
                    await(() -> statuses.size() == 6);
                    assertFalse(new File(Environment.getExternalStorageDirectory(), "cut.txt").exists());
                    try {
                        assertEquals(-1, data.getInputStream().read());
                    } catch (SocketException reset) {
                        // the car closes with linger 0
                    }
                }
                // the next file goes over a new data socket
                assertEquals(0, manager.sendFileShareRequest(Collections.singletonList(image.getPath())));
                // The car opens a new data channel with command 8 after the phone's 202.
                assertEquals(201, json(readText(control)).optInt("cmdType"));
                writeText(control, "{\"cmdType\":202}");
                fromCar("8");
                try (ServerSocket nextServer = phoneServer()) {
                    phone("{\"cmdId\":\"8\",\"port\":" + nextServer.getLocalPort() + "}");
                    try (Socket data = accept(nextServer)) {
                        assertEquals(5, json(readText(data)).optInt("fileSize"));
                    }
                }
            }
        }
        // In order: the photo's 202, its 211, the deleted file's 202, 203, the 107 for stop.txt,
        // the 107 for the cut transfer, and the last photo's 202.
        assertEquals(List.of(202, 211, 202, 203, 107, 107, 202), statuses);
    }

    /**
     * A file-share listener recording the status updates.
     */
    private static final class StatusListener implements FileShareManager.FileShareListener {
        private final List<Integer> mStatuses;

        StatusListener(List<Integer> statuses) {
            mStatuses = statuses;
        }

        @Override
        public String onCustomSavePath(List<String> fileList) {
            // Null leaves the save directory to the car side; files land in external storage.
            return null;
        }

        @Override
        public void onReceiveFileShareRequest(List<FileInfoBean> fileList,
                FileShareManager.FileShareStatusCallBack statusCallBack) {
            // Accepts every incoming request at once by notifying status 1.
            statusCallBack.notifyStatusToPhone(1);
        }

        @Override
        public void onTransmissionStatusUpdate(int status) {
            mStatuses.add(status);
        }

        @Override
        public void onTransmissionSpeedUpdate(long downloadSpeedKb) {
        }

        @Override
        public void onTransmissionProgressUpdate(int progress) {
        }
    }

    @Test
    public void afterUnregisterAndRegisterOnALiveLinkCommandsOneAndTwoAreAnsweredAgain() throws Exception {
        phone("1");
        fromCar("1");
        phone("2");
        fromCar("2");
        phone("1");
        phone("2");
        // Commands 1 and 2 are answered only once per registration; repeats get no second reply.
        assertEquals(1, count("1"));
        assertEquals(1, count("2"));
        destroy();
        ManagementApi.getInstance().registerManagement(mContext);
        link();
        // After destroy, register and link, the same commands are answered again.
        phone("1");
        fromCar("1");
        phone("2");
        fromCar("2");
    }

    @Test
    public void commandFiveOpensDataChannelAndAppListKeepsListenerAndCacheInStep() throws Exception {
        AppTransManager apps = listenToApps();
        try (ServerSocket server = phoneServer(); Socket channel = openDataChannel(server)) {
            // Operation 0 loads the full list, 1 adds, 3 updates and 2 removes; the type-600 frame
            // and "not json" produce no callback.
            writeFrame(channel, 528, apps(0, "Maps", "Music"));
            writeFrame(channel, 600, apps(1, "Other"));
            writeFrame(channel, 528, "not json");
            writeFrame(channel, 528, apps(1, "Radio"));
            writeFrame(channel, 528, apps(3, "Maps"));
            writeFrame(channel, 528, apps(2, "Music"));
            await(() -> mHeard.size() == 4);
            assertEquals(List.of("all Maps/com.maps/4/3 Music/com.music/5/3", "add Radio/com.radio/5/3",
                    "update Maps/com.maps/4/3", "remove Music/com.music/5/3"), mHeard);
            // The cache follows the list: 2 apps, plus Radio makes 3, Maps updated stays 3, minus
            // Music leaves 2.
            assertEquals(2, cachedApps());
            writeFrame(channel, 528, apps(0, "Clock"));
            await(() -> mHeard.size() == 5);
            // A new full list replaces the cached one, leaving only Clock.
            assertEquals(1, cachedApps());
            phone("{\"cmdId\":\"1\"}");
            // Command 1 on an open data channel makes the car send command 6 and close the
            // channel.
            fromCar("6");
            channel.shutdownOutput();
            try {
                assertEquals(-1, channel.getInputStream().read());
            } catch (SocketException reset) {
                // the car closes with linger 0
            }
        }
        try (ServerSocket server = phoneServer(); Socket channel = openDataChannel(server)) {
            writeFrame(channel, 528, apps(1, "Radio"));
            // A second channel opened the same way delivers to the same listener.
            await(() -> mHeard.size() == 6);
        }
        ICarDataSendExecutor executor = apps.getCarDataSendExecutor();
        // Car data is sent through mService under its data type; an empty array is refused with
        // -57.
        assertEquals(0, executor.sendCarData(528, new byte[] {7}));
        assertArrayEquals(new byte[] {7}, mService.getSentData(528).get(0));
        assertEquals(-57, executor.sendCarData(528, new byte[0]));
    }

    @Test
    public void fileShareRequestRules() throws Exception {
        FileShareManager manager = FileShareManager.getInstance();
        File text = new File(mContext.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), new byte[] {1});
        List<String> paths = Collections.singletonList(text.getPath());
        // Before command 9 a request gets 2; after it an empty list gets 7, and in neither case
        // does the car send command 7.
        assertEquals(2, manager.sendFileShareRequest(paths));
        phone("{\"cmdId\":\"9\"}");
        assertEquals(7, manager.sendFileShareRequest(Collections.emptyList()));
        assertEquals(0, count("7"));
    }
}
