package com.zoho.waf.util.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into an output, failing once more than limit bytes have come.
 */
public class LimitInputStreamReader {
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final long limit;

	public LimitInputStreamReader(InputStream inputStream, OutputStream outputStream, long limit) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.limit = limit;
	}

	/**
	 * Copies the whole stream and closes both ends; returns the number of bytes copied.
	 *
	 * @throws IOException when the stream is longer than the limit
	 */
	public long read() throws IOException {
		try(InputStream in = new LimitedInputStream(inputStream, limit); OutputStream out = outputStream) {
			return in.transferTo(out);
		}
	}
}
