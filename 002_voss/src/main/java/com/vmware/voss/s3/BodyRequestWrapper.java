/*
 * Buffers a servlet request's body in memory once, up to a byte limit, so it can be read more than
 * once. The constructor drains and closes the original stream. After that, getInputStream serves a
 * fresh stream over the stored bytes, and getBody returns the same array.
 */
package com.vmware.voss.s3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BodyRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger logger = LoggerFactory.getLogger(BodyRequestWrapper.class);

    /**
     * Default cap for the one-argument constructor: 10 MiB, or 10485760 bytes.
     */
    private static final int DEFAULT_LIMIT = 10 * 1024 * 1024;

    private final byte[] body;

    private int limit;

    public BodyRequestWrapper(HttpServletRequest request) {
        this(request, DEFAULT_LIMIT);
    }

    public BodyRequestWrapper(HttpServletRequest request, int limit) {
        super(request);
        this.limit = limit;
        // The limit is assigned first because getBodyBytes compares against it.
        body = this.getBodyBytes(request);
    }

    private byte[] getBodyBytes(HttpServletRequest request) {
        byte[] bytes = new byte[0];
        int len = request.getContentLength();
        // A declared length over the limit returns early without touching the stream. An unknown
        // length (-1) falls through to the bounded read below.
        if (len == 0 || len > limit) {
            return bytes;
        }
        ServletInputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            // Reading at most limit + 1 bytes detects an oversized body without buffering all of
            // it. With a limit of 100, a 500-byte body yields 101 bytes, which fails the check
            // below.
            byte[] read = IOUtils.toByteArray(new BoundedInputStream(inputStream, (long) limit + 1));
            // An oversized body is dropped, so callers see an empty array. A read failure is
            // raised to the caller instead.
            if (read.length <= limit) {
                bytes = read;
            }
        } catch (IOException e) {
            logger.warn("Extract request body to bytes failed!", e);
            throw new UncheckedIOException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.debug("Unable to close InputStream!", e);
                }
            }
        }
        return bytes;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {

        // A new stream per call means each caller starts at offset 0 of the same buffered bytes.
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);

        return new ServletInputStream() {

            @Override
            public int read() throws IOException {
                return bais.read();
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // No implementation
            }
        };
    }

    public byte[] getBody() {
        return body;
    }
}
