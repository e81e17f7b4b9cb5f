/*
 * Passes every HttpEntity call to the wrapped entity, except writeTo. writeTo sends the body
 * through a ProgressOutputStream, so the listener hears of each chunk as it is uploaded.
 */
package com.kd128.driftbottle.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public  class ProgressHttpEntity implements HttpEntity {
    private final HttpEntity entity;

    private final ProgressListener listener;

    /**
     * The listener is not checked for null here, but ProgressOutputStream calls it on every write,
     * so it must be non-null.
     */
    public ProgressHttpEntity(final HttpEntity entity, final ProgressListener listener) {

        this.entity = entity;
        this.listener = listener;
    }

    public void consumeContent() throws IOException {
    	entity.consumeContent();
    }

    public InputStream getContent() throws IOException {
        return entity.getContent();
    }

    public Header getContentEncoding() {
        return entity.getContentEncoding();
    }

    public long getContentLength() {
        return entity.getContentLength();
    }

    public Header getContentType() {
        return entity.getContentType();
    }

    public boolean isChunked() {
        return entity.isChunked();
    }

    public boolean isRepeatable() {
        return entity.isRepeatable();
    }

    public boolean isStreaming() {
        return entity.isStreaming();
    }

    public void writeTo(final OutputStream outputStream) throws IOException {
        // The total comes from the wrapped entity's getContentLength, which is -1 when the length
        // is unknown.
        entity.writeTo(new ProgressOutputStream(outputStream, entity.getContentLength(), listener));
    }
}
