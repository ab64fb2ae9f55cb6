/*
 * Stand-in for the platform's internal multipart FilePart: a file field, handed on to httpmime.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;

public class FilePart extends Part {
    private final ByteArrayPartSource source;

    private final String contentType;

    /**
     * The charset argument is ignored here, whereas the platform FilePart writes it into the
     * part's Content-Type header.
     */
    public FilePart(String name, ByteArrayPartSource source, String contentType, String charset) {
        super(name);
        this.source = source;
        this.contentType = contentType == null ? "application/octet-stream" : contentType;
    }

    @Override
    ContentBody body() {
        return new ByteArrayBody(source.bytes, ContentType.create(contentType), source.fileName);
    }
}
