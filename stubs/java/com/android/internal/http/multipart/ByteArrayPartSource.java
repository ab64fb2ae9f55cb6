/*
 * Stand-in for the platform's internal multipart ByteArrayPartSource: a named array of bytes.
 */
package com.android.internal.http.multipart;

public class ByteArrayPartSource {
    final String fileName;

    final byte[] bytes;

    public ByteArrayPartSource(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }
}
