/*
 * Converts between byte arrays, hex strings and values read from or written to a ByteBuffer,
 * treating Java's signed byte, short and int as unsigned by widening and masking. The relative get
 * and put methods advance the buffer's position, while the overloads that take a position leave it
 * unchanged. Multi-byte values follow the buffer's own byte order. getVarInt16, putVarInt16 and
 * skipVarInt16 share a one-or-two-byte encoding, so a value written by one can be read or skipped
 * by the others.
 */
package dk.alnolin.devicesdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {
    /**
     * Indexed by a 4-bit nibble, so the digits come out uppercase.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    @NonNull
    public static byte[] fromHexString(@Nullable String encoded) {
        // Null input yields this empty array rather than null.
        byte[] result = new byte[] { };
        if(encoded != null) {
            if (encoded.length() % 2 != 0)
                throw new IllegalArgumentException("Input string must contain an even number of characters");

            result = new byte[encoded.length() / 2];
            final char[] enc = encoded.toCharArray();
            // Each pair of characters becomes one byte, and a non-hex character makes parseInt
            // throw NumberFormatException; "0aFF" gives 10, then 255, which the cast stores as -1.
            for (int i = 0; i < enc.length; i += 2) {
                StringBuilder curr = new StringBuilder(2);
                curr.append(enc[i]).append(enc[i + 1]);
                result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
            }
        }
        return result;
    }

    @NonNull
    public static String toHexString(@Nullable byte [] bytes) {
        String result = "";
        if(bytes != null) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // The mask undoes sign extension: byte -1 becomes 255, so both nibbles map to "F".
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            result = new String(hexChars);
        }

        return result;
    }

    /**
     * A negative count moves the position backwards, and a resulting position below zero or past
     * the limit throws IllegalArgumentException.
     */
    public static void skip(@NonNull ByteBuffer bb, int bytesToSkip) {
        ((Buffer) bb).position(bb.position() + bytesToSkip);
    }

    public static short getUnsignedByte(@NonNull ByteBuffer bb) {
        // A stored 0xFF reads as -1 and the mask turns it into 255, so the result stays within 0
        // to 255.
        return (short)(bb.get() & (short)0xff);
    }

    public static void putUnsignedByte(@NonNull ByteBuffer bb, int value) {
        // Only the low 8 bits are kept, so 256 writes 0 and 300 writes 44.
        bb.put((byte)(value & 0xff));
    }

    public static short getUnsignedByte(@NonNull ByteBuffer bb, int position) {
        return (short)(bb.get(position) & (short)0xff);
    }

    public static void putUnsignedByte(@NonNull ByteBuffer bb, int position, int value) {
        bb.put(position,(byte)(value & 0xff));
    }

    public static int getUnsignedShort(@NonNull ByteBuffer bb) {
        // 0xFFFF reads as -1 and is returned as 65535.
        return (bb.getShort() & 0xffff);
    }

    public static void putUnsignedShort(@NonNull ByteBuffer bb, int value) {
        bb.putShort((short)(value & 0xffff));
    }

    public static int getUnsignedShort(@NonNull ByteBuffer bb, int position) {
        return (bb.getShort(position) & 0xffff);
    }

    public static void putUnsignedShort(@NonNull ByteBuffer bb, int position, int value) {
        bb.putShort(position, (short)(value & 0xffff));
    }


    public static long getUnsignedInt(@NonNull ByteBuffer bb) {
        // The long mask keeps values up to 4294967295 that an int would show as negative.
        return (bb.getInt() & 0xffffffffL);
    }

    public static void putUnsignedInt(@NonNull ByteBuffer bb, long value) {
        bb.putInt((int)(value & 0xffffffffL));
    }

    public static long getUnsignedInt(@NonNull ByteBuffer bb, int position) {
        return (bb.getInt(position) & 0xffffffffL);
    }

    public static void putUnsignedInt(@NonNull ByteBuffer bb, int position, long value) {
        bb.putInt(position, (int)(value & 0xffffffffL));
    }

    /**
     * Reads one byte, and if its high bit is clear that byte is the whole value (0 to 127).
     * Otherwise its low 7 bits are the low part and a second byte supplies bits 7 and up; bytes
     * 0xAC, 0x02 give (2 << 7) + 44 = 300.
     */
    public static short getVarInt16(@NonNull ByteBuffer bb) {
        int d1 = bb.get();
        if(d1 >= 0) {
            return (short) d1;
        }
        else {
            int d2 = bb.get() & 0xff;
            int d = (((short)d2 << 7) + ((short)d1 & 0x7f));
            return (short)d;
        }
    }

    public static void putVarInt16(@NonNull ByteBuffer bb, int value) {
        // Values below 0x80 fit in a single byte with the high bit clear.
        if (value < 0x80) {
            bb.put((byte)value);
        } else {
            // The high bit marks that a second byte follows: 300 writes 0xAC, then 300 >> 7 = 2.
            byte d1 = (byte)((value & 0x7f) | 0x80);
            byte d2 = (byte)(value >> 7);
            bb.put(d1);
            bb.put(d2);
        }
    }

    public static void skipVarInt16(@NonNull ByteBuffer bb) {
        int d1 = bb.get();
        // Uses the same high-bit test as getVarInt16, so the position ends just after the whole
        // encoded value.
        if ((d1 & 0x80) != 0) {
            bb.get();
        }
    }

    /**
     * Big-endian, the ByteBuffer default: 0x01020304 gives {1, 2, 3, 4}, while the LE variant
     * gives {4, 3, 2, 1}.
     */
    public static byte[] byteArrayFromUnsignedIntBE(long value) {
        return ByteBuffer
                .allocate(4)
                .putInt((int)(value & 0xffffffffL))
                .array();
    }

    public static byte[] byteArrayFromUnsignedIntLE(long value) {
        return ByteBuffer
                .allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int)(value & 0xffffffffL))
                .array();
    }

    public static byte[] byteArrayFromFloatBE(float value) {
        return ByteBuffer
                .allocate(4)
                .putFloat(value)
                .array();
    }

    public static byte[] byteArrayFromFloatLE(float value) {
        return ByteBuffer
                .allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(value)
                .array();
    }

    /**
     * Only the low 16 bits survive the cast.
     */
    public static byte[] byteArrayFromShortBE(int value) {
        return ByteBuffer
                .allocate(2)
                .putShort((short)value)
                .array();
    }

    public static byte[] byteArrayFromShortLE(int value) {
        return ByteBuffer
                .allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short)value)
                .array();
    }

    public static byte[] byteArrayFromByte(int value) {
        return ByteBuffer
                .allocate(1)
                .put((byte)value)
                .array();
    }

    @NonNull
    public static byte[] getFixedLengthByteString(@NonNull ByteBuffer buffer, int length) {
        // Reads exactly length bytes and advances the position, throwing BufferUnderflowException
        // if fewer remain.
        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }
}
