/*
 * Stand-in for the platform's internal multipart Part, which no served jar holds: a part of a
 * MultipartEntity, handed on to httpmime.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.content.ContentBody;

public abstract class Part {
    final String name;

    Part(String name) {
        this.name = name;
    }

    abstract ContentBody body();
}
