package com.telberia.device.utils.networktime;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Minimal NTP client: one request, and the server's receive timestamp is kept as the result.
 */
class NTP_UTC_Time {
    private static final boolean DEBUG = false;
    private static final String TAG = NTP_UTC_Time.class.getSimpleName();

    private static final int NTP_PORT = 123;
    // NTP protocol definitions
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;
    // Number of seconds between 1900 and 1970
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Milliseconds since 1970 from the last successful request; 0 before any success.
     */
    private long mNtpTime;

    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /**
     * Reads big endian 32 bits from read buffer
     * started from given offset.
     *
     * @param buffer containing recorded bytes
     * @param offset where to start to read
     * @return endian 32 bits
     */
    private long read32(byte[] buffer, int offset) {
        byte b0 = buffer[offset];
        byte b1 = buffer[offset + 1];
        byte b2 = buffer[offset + 2];
        byte b3 = buffer[offset + 3];

        // convert signed bytes to unsigned values
        int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
        int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
        int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
        int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

        return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
    }

    /**
     * Reads the NTP time stamp at the given offset in the buffer and returns
     * it as a system time (milliseconds since January 1, 1970).
     */
    private long readTimeStamp(byte[] buffer, int offset) {
        // The high 32 bits hold whole seconds since 1900; the low 32 bits hold the fraction of a
        // second in units of 1/2^32.
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // E.g. seconds 2,208,988,801 with fraction 0x80000000 gives 1000 + 500 = 1500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Clears the 8-byte NTP time stamp at the given offset in the buffer.
     */
    private void writeTimeStamp(byte[] buffer, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            buffer[i] = 0;
        }
    }

    public boolean requestTime(String ntpServerHostName, int timeoutInMillis) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutInMillis);
            InetAddress address = InetAddress.getByName(ntpServerHostName);

            // Create a send request
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, Integer.getInteger("ntp.port", NTP_PORT));

            // Sets mode
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            /* Set transmit timestamp. */
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // Send
            socket.send(request);

            // Read the response.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // Blocks until a reply arrives or the timeout throws. The reply overwrites the request
            // in the same buffer.
            socket.receive(response);
            socket.close();

            mNtpTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);

            return true;
        } catch (Exception e) {
            // Any failure returns false and leaves mNtpTime unchanged: unknown host, timeout or
            // I/O.
            return false;
        }
    }

    public long getNtpTime() {
        return mNtpTime;
    }
}
