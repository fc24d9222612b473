/*
 * Static helpers that turn ints, shorts, longs, UUIDs, IPv4 and MAC strings, and hex text into
 * byte arrays and back. Every ByteBuffer-based conversion uses big-endian order. The reverse
 * methods read little-endian input instead. The int writers build on intToBytes(int):
 * ByteBuilder.putInt calls the private putInt, which calls intToBytes(value, nbOfBytes), which
 * trims or pads that four-byte result. ByteBuilder fills a fixed-size array in order and checks
 * bounds on every put.
 */
package com.telberia.device.utils.communication;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class ByteUtils {

    private static final String TAG = ByteUtils.class.getSimpleName();

    public static byte[] IPToBytes(String ip) {
        byte[] b = {0, 0, 0, 0};
        if (ip == null) {
            ip = "0.0.0.0";
        }
        // The pattern splits on a literal dot. Any count other than four parts throws, and a part
        // that is not a number throws NumberFormatException.
        String[] dElms = ip.split("[.]");
        if (dElms.length != 4)
            throw new IllegalArgumentException("Invalid ip : " + ip);
        for (int i = 0; i < 4; ++i) {
            int e = Integer.parseInt(dElms[i]);
            // Only the low 8 bits are kept, so "256" becomes 0 and "255" becomes byte -1.
            b[i] = (byte) (0xff & e);
        }
        return b;
    }

    public static UUID UUIDFromBytes(byte[] bytes) {
        if (bytes.length != 16)
            throw new IllegalArgumentException("Need exactly 16 bytes to build a UUID");
        // The first eight bytes become the most significant half of the UUID.
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    public static byte[] UUIDtoByteArray(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static byte[] byteListToArray(List<Byte> bl) {
        byte[] b = new byte[bl.size()];
        // Each element is unboxed, so a null element throws NullPointerException.
        for (int i = 0; i < bl.size(); ++i) {
            b[i] = bl.get(i);
        }
        return b;
    }

    /**
     * Method convert a Byte list to a byte primitive array.
     * @param byteList byte list to convert.
     * @return the byte array of the byte array.
     */
    public static byte[] ByteObjectListToPrimitiveByteArray(@NonNull List<Byte> byteList) {
        return ArrayUtils.toPrimitive(byteList.toArray(new Byte[byteList.size()]));
    }

    /**
     * The first two bytes go into the low half of a zeroed four-byte buffer, which gives an
     * unsigned value from 0 to 65535. For example, {0x01, 0xFF} gives 511. Bytes after the second
     * are ignored.
     */
    public static int bytesTo2Int(byte[] bytes) {
        final byte[] newBytes = new byte[4];
        System.arraycopy(bytes, 0, newBytes, 2, 2);
        final ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(newBytes, 0, newBytes.length);
        // flip moves the read position back to 0. Without it, getInt would start at the end and
        // throw BufferUnderflowException.
        bb.flip();//need flip
        return bb.getInt();
    }

    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 0);
    }

    public static int bytesToInt(byte[] bytes, int offset) {
        final ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
        bb.put(bytes, offset, Integer.BYTES);
        bb.flip();//need flip
        return bb.getInt();
    }

    public static String bytesToIp(byte[] bytes, int offset) {
        // Masking with 255 turns a signed byte into 0 to 255, so byte -1 prints as 255.
        int a = bytes[offset] & 255;
        int b = bytes[offset + 1] & 255;
        int c = bytes[offset + 2] & 255;
        int d = bytes[offset + 3] & 255;
        return a + "." + b + "." + c + "." + d;
    }

    public static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        // The whole input is copied to the front of the buffer. Input shorter than 8 bytes is
        // therefore left-aligned: {1} gives 0x0100000000000000. Input longer than 8 bytes throws
        // BufferOverflowException.
        buffer.put(bytes, 0, bytes.length);
        buffer.rewind();
        return buffer.getLong();
    }

    public static short bytesToShort(byte[] bytes) {
        return bytesToShort(bytes, 0);
    }

    public static short bytesToShort(byte[] bytes, int offset) {
        final ByteBuffer bb = ByteBuffer.allocate(Short.BYTES);
        bb.put(bytes, offset, Short.BYTES);
        bb.flip();//need flip
        return bb.getShort();
    }

    public static long fourBytesToLong(byte[] bytes) {
        final byte[] newBytes = new byte[8];
        // The four bytes fill the low half, so the result is an unsigned 32-bit value. For
        // example, FF FF FF FF gives 4294967295 instead of -1.
        System.arraycopy(bytes, 0, newBytes, 4, 4);
        final ByteBuffer bb = ByteBuffer.wrap(newBytes);
        return bb.getLong();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters makes one byte, with the first character as the high nibble.
            // For example, "0aFF" gives {0x0A, (byte) 0xFF}. An odd length throws when charAt
            // reads past the end.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] intTo3Bytes(int i) {
        // Keeps the low 24 bits in big-endian order; 0x12345678 gives {0x34, 0x56, 0x78}.
        return new byte[]{(byte) ((i >> 16) & 0xFF), (byte) ((i >> 8) & 0xFF), (byte) (i & 0xFF)};
    }

    public static byte[] intTo2Bytes(int i) {
        return new byte[]{(byte) ((i >> 8) & 0xFF), (byte) (i & 0xFF)};
    }

    public static byte[] intToBytes(int value) {
        final ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
        bb.putInt(value);
        return bb.array();
    }

    public static List<Byte> intToBytesList(int value) {
        List<Byte> byteList = new ArrayList<>();
        byte[] bytes = intToBytes(value);
        for (byte b : bytes) {
            byteList.add(b);
        }
        return byteList;

    }

    public static byte intToSingleByte(int value) {
        final byte[] bytes = intToBytes(value);
        // Returns the lowest byte, so 300 gives 44.
        return bytes[Integer.BYTES - 1];
    }

    public static byte[] longTo6Bytes(long l) {
        final byte[] bytes = longToBytes(l);
        final byte[] newBytes = new byte[6];
        // Dropping the two leading bytes of the big-endian form keeps the low 48 bits.
        System.arraycopy(bytes, 2, newBytes, 0, 6);
        return newBytes;
    }

    public static byte[] longToBytes(long l) {
        byte[] result = new byte[8];
        // Fills the array from the last index, taking the low 8 bits each time, so the result is
        // big-endian.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) (l & 0xFF);
            l >>= 8;
        }
        return result;
    }

    public static byte[] macToBytes(String macString) {
        String[] macAddressParts = macString.split(":");

        // convert hex string to byte values
        byte[] macAddressBytes = new byte[6];
        // Needs at least six colon-separated hex parts; fewer throw ArrayIndexOutOfBoundsException
        // and extra parts are ignored. byteValue keeps the low 8 bits, so "ff" gives -1.
        for (int i = 0; i < 6; i++) {
            int hex = Integer.parseInt(macAddressParts[i], 16);
            macAddressBytes[i] = Integer.valueOf(hex).byteValue();
        }
        return macAddressBytes;
    }

    private static void putInt(int val, int nbOfBytes, byte[] dst, int offset) {
        final byte[] val_bytes = intToBytes(val, nbOfBytes);
        System.arraycopy(val_bytes, 0, dst, offset, val_bytes.length);
    }

    private static void reverse(byte[] array, int startPos, int length) {
        if (array == null) {
            return;
        }
        if (startPos < 0) {
            startPos = 0;
        }
        // Swaps in place from both ends toward the middle. The length argument acts as an
        // exclusive end index, capped at the array length, and not as a count from startPos.
        for (int i = Math.min(array.length, length) - 1; i > startPos; --i, ++startPos) {
            byte tmp = array[i];
            array[i] = array[startPos];
            array[startPos] = tmp;
        }
    }

    public static int reverse2BytesToInt(byte[] bytes) {
        final byte[] newBytes = new byte[4];
        // The first byte becomes the least significant one, so two little-endian bytes are read as
        // unsigned. For example, {0x34, 0x12} gives 0x1234 = 4660.
        System.arraycopy(bytes, 0, newBytes, 3, 1);
        System.arraycopy(bytes, 1, newBytes, 2, 1);
        final ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(newBytes, 0, newBytes.length);
        bb.flip();//need flip
        return bb.getInt();
    }

    public static long reverseFourBytesToLong(byte[] bytes) {
        final byte[] newBytes = new byte[8];
        System.arraycopy(bytes, 0, newBytes, 0, 4);
        // Reversing all eight bytes moves input byte 0 to index 7, the lowest. Little-endian
        // {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        reverse(newBytes, 0, newBytes.length);
        final ByteBuffer bb = ByteBuffer.wrap(newBytes);
        return bb.getLong();
    }

    public static void shortToBytes(short shrt, byte[] dest, int offset) {
        final ByteBuffer bb = ByteBuffer.wrap(dest);
        // An absolute put writes big-endian into dest at offset and throws
        // IndexOutOfBoundsException if fewer than two bytes remain there.
        bb.putShort(offset, shrt);
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024 * 4];
        int len;
        // Reads in 4 KiB chunks until read returns -1. The stream is not closed here, so the
        // caller still owns it.
        while (-1 != (len = inputStream.read(buffer))) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    public static String toHex(byte[] data, boolean withSpaces) {
        return toHex(data, 0, data.length, withSpaces);
    }

    public static String toHex(byte[] data, int start, int length) {
        return toHex(data, start, length, false);
    }

    /**
     * Without spaces the output is lowercase and packed; with spaces it is uppercase with one
     * space between bytes. {0x0A, 0xFF} gives "0aff" or "0A FF". Formatter prints a negative byte
     * as its unsigned value.
     */
    public static String toHex(byte[] data, int start, int length, boolean space) {
        final Formatter formatter = new Formatter();
        for (int i = start; i < start + length; i++) {
            if (!space) {
                formatter.format("%02x", data[i]);
            } else {
                if (i == start)
                    formatter.format("%02X", data[i]);
                else
                    formatter.format(" %02X", data[i]);
            }
        }
        String hex = formatter.toString();
        formatter.close();
        return hex;
    }

    public static String toHex(byte b) {
        return toHex(b, false);
    }

    public static String toHex(byte b, boolean isUpperCase) {
        if (isUpperCase)
            return String.format("%02X", b);
        return String.format("%02x", b);
    }

    public static void intToBytes(int value, byte[] buffer, int pos) {
        ByteBuffer wrap = ByteBuffer.wrap(buffer);
        // Writes big-endian at absolute index pos and throws IndexOutOfBoundsException if fewer
        // than four bytes remain there.
        wrap.putInt(pos, value);
    }

    public static byte[] intToBytes(int value, int nbOfBytes) {
        byte[] val_bytes = intToBytes(value);
        if (nbOfBytes == val_bytes.length)
            return val_bytes;
        byte[] result = new byte[nbOfBytes];
        // Wider targets are padded with leading zeros, and narrower ones keep the lowest bytes.
        // For 0x01020304, width 2 gives {03, 04} and width 6 gives {0, 0, 01, 02, 03, 04}.
        if (nbOfBytes > val_bytes.length) {
            System.arraycopy(val_bytes, 0, result, nbOfBytes - val_bytes.length, val_bytes.length);
        } else {
            System.arraycopy(val_bytes, val_bytes.length - nbOfBytes, result, 0, nbOfBytes);
        }
        return result;
    }

    public static byte[] IPToBytes(InetAddress address) {
        if (address == null)
            return IPToBytes((String) null);
        // An IPv6 host string does not split into four dotted parts, so it throws
        // IllegalArgumentException.
        return IPToBytes(address.getHostAddress());
    }

    /**
     * Fills a fixed-size array from front to back. pointer is the next free index. Each put checks
     * capacity first, and if the data does not fit it logs, throws IndexOutOfBoundsException and
     * writes nothing.
     */
    public static class ByteBuilder {
        private final byte[] bytes;
        private int pointer;

        public ByteBuilder(int size) {
            this.pointer = 0;
            this.bytes = new byte[size];
        }

        public ByteBuilder putBoolean(boolean bool) {
            if (pointer >= bytes.length) {
                Log.e(TAG, "Cannot put boolean, index out of bounds");
                throw new IndexOutOfBoundsException();
            }
            // Booleans are stored as 1 or 0.
            bytes[pointer++] = (byte) (bool ? 1 : 0);
            return this;
        }

        public ByteBuilder putByte(byte b) {
            if (pointer >= bytes.length) {
                Log.e(TAG, "Cannot put byte, index out of bounds");
                throw new IndexOutOfBoundsException();
            }
            bytes[pointer++] = b;
            return this;
        }

        public ByteBuilder putBytes(byte[] bs) {
            if (pointer + bs.length > bytes.length) {
                Log.e(TAG, "Cannot put bytes, index out of bounds");
                throw new IndexOutOfBoundsException();
            }
            System.arraycopy(bs, 0, bytes, pointer, bs.length);
            pointer += bs.length;
            return this;
        }

        public ByteBuilder putInt(int val, int nbOfBytes) {
            if (pointer + nbOfBytes > bytes.length) {
                Log.e(TAG, "Cannot put int, index out of bounds");
                throw new IndexOutOfBoundsException();
            }
            ByteUtils.putInt(val, nbOfBytes, bytes, pointer);
            pointer += nbOfBytes;
            return this;
        }

        public byte[] toByteArray() {
            // Returns the builder's own array, not a copy. Positions that were never written stay
            // 0, and any later put changes the returned array.
            return bytes;
        }
    }
}
