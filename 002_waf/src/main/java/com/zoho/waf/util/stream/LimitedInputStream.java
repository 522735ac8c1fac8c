package com.zoho.waf.util.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of a stream: a read that would go past the limit throws an
 * IOException, so a body larger than allowed is never taken whole.
 */
public class LimitedInputStream extends FilterInputStream {
	private final long limit;
	private long count;

	public LimitedInputStream(InputStream inputStream, long limit) {
		super(inputStream);
		this.limit = limit;
	}

	@Override
	public int read() throws IOException {
		int data = super.read();
		if(data != -1) {
			addCount(1);
		}
		return data;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = super.read(buffer, offset, length);
		if(read > 0) {
			addCount(read);
		}
		return read;
	}

	private void addCount(long read) throws IOException {
		count += read;
		if(count > limit) {
			throw new IOException("Stream exceeds its limit of " + limit + " bytes");
		}
	}
}
