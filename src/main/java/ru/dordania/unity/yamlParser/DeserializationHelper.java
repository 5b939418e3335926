/*
 * Converts between the 32-hex-digit GUID text read from .meta files and java.util.UUID, and back.
 * After parsing the hex, reading reverses the byte order of the first three UUID fields (4, 2 and
 * 2 bytes). Writing undoes the same swaps before printing, so the two methods are inverses.
 */
package ru.dordania.unity.yamlParser;

import com.google.common.primitives.Longs;

import java.util.UUID;

public class DeserializationHelper {
    public static UUID unity3dToJavaUUID(String guidStr) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Needs at least 32 characters: a shorter string throws
            // StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
            // Text starting 01020304 yields a UUID starting 04030201.
            bytes[i] = (byte) Integer.parseInt(guidStr.substring(i * 2, i * 2 + 2), 16);
        }
        bytesReverse(bytes, 0, 4);
        bytesReverse(bytes, 4, 2);
        bytesReverse(bytes, 6, 2);

        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (bytes[i] & 0xFF);
        }
        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (bytes[i] & 0xFF);
        }
        return new UUID(msb, lsb);
    }


    public static String javaUUIDToUnityString(UUID javaUUID) {
        byte[] bytes = new byte[16];
        System.arraycopy(Longs.toByteArray(javaUUID.getMostSignificantBits()), 0, bytes, 0, 8);
        System.arraycopy(Longs.toByteArray(javaUUID.getLeastSignificantBits()), 0, bytes, 8, 8);

        bytesReverse(bytes, 6, 2);
        bytesReverse(bytes, 4, 2);
        bytesReverse(bytes, 0, 4);

        StringBuilder stringBuilder = new StringBuilder();

        for (byte b : bytes) {
            stringBuilder.append(String.format("%02x", b & 0xFF));
        }

        return stringBuilder.toString();
    }

    private static void bytesReverse(byte[] bytes, int offset, int size) {
        for (int i = 0; i < size / 2; i++) {
            byte t = bytes[offset + i];
            bytes[offset + i] = bytes[offset + size - 1 - i];
            bytes[offset + size - 1 - i] = t;
        }
    }
}
