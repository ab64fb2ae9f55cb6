/*
 * Stand-in for the platform's internal MultipartEntity: the parts as a multipart/form-data body,
 * handed on to httpmime.
 */
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpParams;

public class MultipartEntity extends AbstractHttpEntity {
    private final HttpEntity entity;

    /**
     * The params argument is ignored here, whereas the platform MultipartEntity can take its
     * boundary from them; here httpmime chooses the boundary.
     */
    public MultipartEntity(Part[] parts, HttpParams params) {
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            builder.addPart(part.name, part.body());
        }
        entity = builder.build();
        setContentType(entity.getContentType());
    }

    @Override
    public boolean isRepeatable() {
        return entity.isRepeatable();
    }

    @Override
    public long getContentLength() {
        return entity.getContentLength();
    }

    @Override
    public InputStream getContent() throws IOException {
        return entity.getContent();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        entity.writeTo(out);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
