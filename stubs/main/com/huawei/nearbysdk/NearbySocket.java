/*
 * Stand-in for the Nearby SDK client's NearbySocket (outside library). Each channel is a pair of
 * loopback TCP sockets (127.0.0.1); as on a Bluetooth socket, a read on a Bluetooth channel (2)
 * throws IOException once the other end is closed; other channels read end of stream.
 */
package com.huawei.nearbysdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One end of a channel between the car and a phone.
 */
public class NearbySocket {
    private static final int PHONE_READ_TIMEOUT_MS = 10000;

    private final Socket mSocket;

    private final InputStream mInputStream;

    private final OutputStream mOutputStream;

    private final NearbyDevice mRemoteDevice;

    private final int mChannel;

    private NearbySocket(Socket socket, NearbyDevice remoteDevice, int channel) throws IOException {
        mSocket = socket;
        mRemoteDevice = remoteDevice;
        mChannel = channel;
        mOutputStream = socket.getOutputStream();
        mInputStream = new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int size = super.read(buffer, offset, length);
                if (size < 0 && mChannel == 2) {
                    throw new IOException("socket closed by the remote end");
                }
                return size;
            }
        };
    }

    /**
     * Makes a connected pair: [0] is the car's end, [1] the phone's end. The phone's reads time out
     * after 10 s, so a silent car cannot hang the phone side.
     */
    static NearbySocket[] pair(NearbyDevice phone, int channel) throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket phoneSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket carSocket = server.accept();
            phoneSocket.setSoTimeout(PHONE_READ_TIMEOUT_MS);
            return new NearbySocket[] {new NearbySocket(carSocket, phone, channel),
                new NearbySocket(phoneSocket, null, channel)};
        }
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * @return the device at the other end (null on the phone's end)
     */
    public NearbyDevice getRemoteNearbyDevice() {
        return mRemoteDevice;
    }

    /**
     * @return the channel the phone asked for (2 Bluetooth, 6 USB)
     */
    public int getChannel() {
        return mChannel;
    }

    /**
     * Closes this end; the other end's reads then fail, or end on a channel other than Bluetooth.
     */
    public void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
