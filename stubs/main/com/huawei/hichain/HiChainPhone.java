/*
 * Phone side of the pairing, for tests and the example that play the phone: the handshake packet
 * and the phone's half of the PIN exchange of the native HiChain stand-in
 * (stubs/native/connect_auth_native.c, whose top comment gives the messages). Over a channel from
 * NearbyPhone:
 *   HiChainPhone phone = new HiChainPhone("PHONE-ID", "Phone");
 *   JSONObject reply = phone.handshake(socket, true);   // the car's handshake reply
 *   boolean ok = phone.authenticate(socket, pin);       // true once the car confirmed
 *   phone.getSessionKey();                              // the 16-byte key the car got too
 * After a PIN success this object keeps the bind key, so authenticate(socket, null) later
 * reconnects as a trusted phone (handshake with hasPin false). Packets are one JSON object per
 * write, as the car reads them.
 */
package com.huawei.hichain;

import com.huawei.nearbysdk.NearbySocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone in the pairing with the car.
 */
public class HiChainPhone {
    private static final int NONCE_LENGTH = 16;

    private static final int SESSION_KEY_LENGTH = 16;

    private final String mDeviceId;

    private final String mDeviceName;

    private byte[] mBindKey;

    private byte[] mSessionKey;

    /**
     * @param deviceId the phone's device id
     * @param deviceName the phone's name
     */
    public HiChainPhone(String deviceId, String deviceName) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
    }

    /**
     * Sends the handshake (oper_type 1) and reads the car's reply.
     *
     * @param socket the phone's end of the channel
     * @param hasPin whether the phone will prove a PIN
     * @return the car's reply
     */
    public JSONObject handshake(NearbySocket socket, boolean hasPin) throws IOException {
        try {
            JSONObject data = new JSONObject().put("deviceId", mDeviceId).put("devicename", mDeviceName)
                .put("has_pin", hasPin).put("usb_connection", false);
            send(socket, new JSONObject().put("version", "phone").put("discover_type", 1)
                .put("oper_type", 1).put("data", data.toString()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return receive(socket);
    }

    /**
     * Runs the exchange: with a PIN for a first pairing, with null as a trusted phone.
     *
     * @param socket the phone's end of the channel
     * @param pin the PIN the car showed, or null
     * @return true if the car confirmed; the session key is then set
     */
    public boolean authenticate(NearbySocket socket, String pin) throws IOException {
        try {
            byte[] phoneNonce = new byte[NONCE_LENGTH];
            new SecureRandom().nextBytes(phoneNonce);
            byte[] secret = pin != null ? MessageDigest.getInstance("SHA-256")
                .digest(pin.getBytes(StandardCharsets.UTF_8)) : mBindKey;
            String challenge = exchange(socket, (pin != null ? "PIN " : "TRUST ") + toHex(phoneNonce));
            if (secret == null || !challenge.startsWith("CHALLENGE ")) {
                return false;
            }
            byte[] carNonce = fromHex(challenge.substring("CHALLENGE ".length()));
            String confirm = exchange(socket, "PROOF " + toHex(derive(secret, "phone", phoneNonce, carNonce)));
            if (!confirm.equals("CONFIRM " + toHex(derive(secret, "car", phoneNonce, carNonce)))) {
                return false;
            }
            mSessionKey = Arrays.copyOf(derive(secret, "key", phoneNonce, carNonce), SESSION_KEY_LENGTH);
            if (pin != null) {
                mBindKey = derive(secret, "bind", phoneNonce, carNonce);
            }
            return true;
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * @return the session key of the last successful authenticate, or null
     */
    public byte[] getSessionKey() {
        return mSessionKey;
    }

    /**
     * Sends one packet as a single write.
     */
    public static void send(NearbySocket socket, JSONObject packet) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(packet.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads until the bytes form one JSON object.
     */
    private static JSONObject receive(NearbySocket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (true) {
            buffer.write(chunk, 0, in.read(chunk));
            try {
                return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            } catch (JSONException e) {
                // not complete yet
            }
        }
    }

    private String exchange(NearbySocket socket, String message) throws IOException, JSONException {
        send(socket, new JSONObject().put("oper_type", 3).put("data", message));
        return receive(socket).getString("data");
    }

    private static byte[] derive(byte[] secret, String label, byte[] phoneNonce, byte[] carNonce)
        throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.US_ASCII));
        mac.update(phoneNonce);
        return mac.doFinal(carNonce);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
