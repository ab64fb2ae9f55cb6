/*
 * Stand-in for the platform's internal multipart StringPart: a text field, handed on to httpmime.
 */
package com.android.internal.http.multipart;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class StringPart extends Part {
    private final String value;

    private final String charset;

    public StringPart(String name, String value, String charset) {
        super(name);
        this.value = value;
        this.charset = charset;
    }

    @Override
    ContentBody body() {
        // Throws on null charset; platform defaults US-ASCII.
        return new StringBody(value, ContentType.create("text/plain", Charset.forName(charset)));
    }
}
