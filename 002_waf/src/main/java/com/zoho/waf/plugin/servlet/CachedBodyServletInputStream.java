package com.zoho.waf.plugin.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Replays a request body that WAFRequestWrapper has already read, either from memory or from the
 * temp file it spilled to.
 */
public class CachedBodyServletInputStream extends ServletInputStream {

	// The servlet default, and lossless for any byte, so a body read as a String with it gives
	// back the same bytes.
	private static final String DEFAULT_CHARSET = "ISO-8859-1";

	/**
	 * Null when the body is on disk.
	 */
	private final byte[] inMemoryData;
	private final InputStream in;
	private boolean eof;
	private ReadListener readListener;

	public CachedBodyServletInputStream(String body, String charset) throws UnsupportedEncodingException {
		this(body.getBytes(charset != null ? charset : DEFAULT_CHARSET));
	}

	public CachedBodyServletInputStream(InputStream in) {
		this.inMemoryData = null;
		this.in = in;
	}

	public CachedBodyServletInputStream(byte[] data) {
		this.inMemoryData = data;
		this.in = new ByteArrayInputStream(data);
	}

	/**
	 * The whole in-memory body, whatever has been read already; null when the body is on disk.
	 */
	public String getInMemoryDataAsString(String charset) throws UnsupportedEncodingException {
		if (inMemoryData == null) {
			return null;
		}
		return new String(inMemoryData, charset != null ? charset : DEFAULT_CHARSET);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b == -1) {
			eof = true;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n == -1) {
			eof = true;
		}
		return n;
	}

	@Override
	public boolean isFinished() {
		if (inMemoryData != null) {
			// ByteArrayInputStream.available is exact, so no extra read is needed to see the end.
			return ((ByteArrayInputStream) in).available() == 0;
		}
		return eof;
	}

	/**
	 * The data is in memory or in a local file, so a read never blocks for long.
	 */
	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * All data is available at once: the listener hears onDataAvailable (while data remains) and
	 * then onAllDataRead once the body is consumed, or onError if either throws.
	 */
	@Override
	public void setReadListener(ReadListener readListener) {
		if (readListener == null) {
			throw new NullPointerException("ReadListener is null");
		}
		if (this.readListener != null) {
			throw new IllegalStateException("ReadListener already set");
		}
		this.readListener = readListener;
		try {
			if (!isFinished()) {
				readListener.onDataAvailable();
			}
			if (isFinished()) {
				readListener.onAllDataRead();
			}
		} catch (IOException e) {
			readListener.onError(e);
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
