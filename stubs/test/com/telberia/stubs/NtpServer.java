/*
 * Stand-in for a public NTP server, for running the app and its tests here: answers NTP client
 * requests on 127.0.0.1 over UDP with this machine's clock (InternetTimeReader / NTP_UTC_Time).
 */
package com.telberia.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpServer implements AutoCloseable {
    private static final int PACKET_SIZE = 48;
    private static final int MODE_SERVER = 4;
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;

    /** Binds 127.0.0.1 on the given port; 0 picks a free one. */
    public NtpServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public NtpServer start() {
        Thread thread = new Thread(this::serve, "NtpServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] request = new byte[PACKET_SIZE];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long received = System.currentTimeMillis();
                if (packet.getLength() < PACKET_SIZE || (request[0] & 0x7) != 3) {
                    continue; // not a client request
                }
                byte[] reply = new byte[PACKET_SIZE];
                // leap indicator 0, the client's version, mode 4 (server)
                reply[0] = (byte) ((request[0] & 0x38) | MODE_SERVER);
                reply[1] = 1; // stratum 1: a reference clock, this machine's
                reply[2] = request[2]; // poll interval as asked
                reply[3] = (byte) -10; // precision about 1 ms
                System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
                writeTimeStamp(reply, 16, received); // reference
                System.arraycopy(request, 40, reply, 24, 8); // originate = client's transmit
                writeTimeStamp(reply, 32, received); // receive
                writeTimeStamp(reply, 40, System.currentTimeMillis()); // transmit
                socket.send(new DatagramPacket(reply, PACKET_SIZE, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a reply that could not be sent: go on until closed
            }
        }
    }

    /** Writes millis since 1970 as NTP seconds since 1900 and a 32-bit fraction, big endian. */
    private static void writeTimeStamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        // rounded up, so that a reader rounding down gets the same millisecond back
        long fraction = ((millis % 1000) * 0x100000000L + 999) / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
