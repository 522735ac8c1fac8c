package com.zoho.waf.core.parser.file;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a multipart/form-data request body (RFC 7578) part by part, streaming: each part's
 * stream reads the request body up to the next boundary, so nothing is kept in memory or on
 * disk. Use: parse(), then hasNext()/next(); a part that is not read to its end is skipped by the
 * next hasNext().
 */
public class RequestFileUploadParser implements Parser {

	private static final Logger LOGGER = Logger.getLogger(RequestFileUploadParser.class.getName());

	private static final byte[] CRLF = { '\r', '\n' };
	private static final int MAX_HEADER_SIZE = 10 * 1024;
	private static final String CONTENT_DISPOSITION = "Content-Disposition";
	private static final String CONTENT_TYPE = "Content-Type";

	private final HttpRequestDefinition request;

	private BufferedInputStream in;
	/**
	 * "\r\n--boundary". The body is read with a CRLF put in front of it, so the first boundary,
	 * which has none, is found the same way as the others.
	 */
	private byte[] delimiter;
	private Charset headerCharset;
	private PartInputStream currentPart;
	private boolean finished;

	/**
	 * Parts are streamed, so location (the upload temp directory) is not written to; the caller
	 * copies each file part there itself.
	 */
	public RequestFileUploadParser(File location, HttpRequestDefinition request) {
		this.request = request;
	}

	/**
	 * Reads the boundary from the content type and skips the preamble up to the first part.
	 *
	 * @throws ParseException FILE_PARSING_FAILED when the request is not multipart, has no
	 *             boundary, or its body cannot be read up to the first boundary
	 */
	@Override
	public RequestFileUploadParser parse() throws ParseException {
		String boundary = getBoundary(request.getContentType());
		if (boundary == null) {
			LOGGER.log(Level.SEVERE, "Not a multipart request or no boundary: {0}", request.getContentType());
			throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED);
		}
		delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		String encoding = request.getCharacterEncoding();
		headerCharset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
		try {
			in = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(CRLF), request.getInputStream()));
			// The preamble is read like a part and dropped.
			currentPart = new PartInputStream();
			skipCurrentPart();
		} catch (IOException e) {
			throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
		}
		return this;
	}

	/**
	 * The boundary parameter of a multipart content type, without quotes, or null.
	 */
	private static String getBoundary(String contentType) {
		if (contentType == null || !StringUtil.toLowerCase(contentType.trim()).startsWith("multipart/")) {
			return null;
		}
		for (String param : contentType.split(";")) {
			param = param.trim();
			if (StringUtil.toLowerCase(param).startsWith("boundary=")) {
				String boundary = unquote(param.substring("boundary=".length()).trim());
				// RFC 2046: 1 to 70 characters
				if (!boundary.isEmpty() && boundary.length() <= 70) {
					return boundary;
				}
			}
		}
		return null;
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	public boolean hasNext() throws IOException {
		if (in == null) {
			throw new IllegalStateException("parse() was not called");
		}
		skipCurrentPart();
		return !finished;
	}

	/**
	 * The next part, with its headers read; its stream is positioned at the part's content.
	 */
	public WAFFileItemFormData next() throws IOException, ParseException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Map<String, String[]> headers = readHeaders();
		String disposition = getFirst(headers, CONTENT_DISPOSITION);
		if (disposition == null) {
			throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED);
		}
		String fieldName = getDispositionParam(disposition, "name");
		String fileName = getDispositionParam(disposition, "filename");
		currentPart = new PartInputStream();
		return new WAFFileItemFormData(fieldName, fileName, getFirst(headers, CONTENT_TYPE), headers, currentPart);
	}

	private void skipCurrentPart() throws IOException {
		if (currentPart != null) {
			while (currentPart.read() != -1) {
				// drained up to the boundary
			}
			currentPart = null;
		}
	}

	/**
	 * Reads "Name: value" lines up to the empty line that ends the part's headers. Names are
	 * matched without case.
	 */
	private Map<String, String[]> readHeaders() throws IOException, ParseException {
		Map<String, String[]> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int size = 0;
		while (true) {
			int b = in.read();
			if (b == -1) {
				throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED);
			}
			if (++size > MAX_HEADER_SIZE) {
				LOGGER.log(Level.SEVERE, "Multipart part headers exceed {0} bytes", MAX_HEADER_SIZE);
				throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED);
			}
			if (b != '\n') {
				line.write(b);
				continue;
			}
			String header = new String(line.toByteArray(), headerCharset);
			line.reset();
			if (header.endsWith("\r")) {
				header = header.substring(0, header.length() - 1);
			}
			if (header.isEmpty()) {
				return headers;
			}
			int idx = header.indexOf(':');
			if (idx > 0) {
				String name = header.substring(0, idx).trim();
				String value = header.substring(idx + 1).trim();
				String[] values = headers.get(name);
				if (values == null) {
					headers.put(name, new String[] { value });
				} else {
					String[] newValues = new String[values.length + 1];
					System.arraycopy(values, 0, newValues, 0, values.length);
					newValues[values.length] = value;
					headers.put(name, newValues);
				}
			}
		}
	}

	private static String getFirst(Map<String, String[]> headers, String name) {
		String[] values = headers.get(name);
		return values == null ? null : values[0];
	}

	/**
	 * A parameter of Content-Disposition, e.g. name in: form-data; name="field"; filename="a.txt".
	 * Quoted values may contain ';' and backslash-escaped quotes. Null when absent.
	 */
	private static String getDispositionParam(String disposition, String paramName) {
		int i = disposition.indexOf(';');
		int length = disposition.length();
		while (i != -1 && i < length) {
			i++;
			while (i < length && disposition.charAt(i) == ' ') {
				i++;
			}
			int eq = disposition.indexOf('=', i);
			if (eq == -1) {
				return null;
			}
			String name = disposition.substring(i, eq).trim();
			StringBuilder value = new StringBuilder();
			i = eq + 1;
			while (i < length && disposition.charAt(i) == ' ') {
				i++;
			}
			if (i < length && disposition.charAt(i) == '"') {
				i++;
				while (i < length && disposition.charAt(i) != '"') {
					char c = disposition.charAt(i++);
					if (c == '\\' && i < length) {
						c = disposition.charAt(i++);
					}
					value.append(c);
				}
				i = disposition.indexOf(';', i);
			} else {
				int end = disposition.indexOf(';', i);
				value.append(disposition.substring(i, end == -1 ? length : end).trim());
				i = end;
			}
			if (name.equalsIgnoreCase(paramName)) {
				return value.toString();
			}
		}
		return null;
	}

	/**
	 * After a delimiter: "--" ends the body, otherwise the line must end (transport padding
	 * allowed) before the next part's headers.
	 */
	private void readAfterDelimiter() throws IOException {
		int b1 = in.read();
		int b2 = in.read();
		if (b1 == '-' && b2 == '-') {
			finished = true;
			return;
		}
		int b = b1;
		if (b != -1 && b2 != -1) {
			// b1 and b2 are a CRLF, or padding followed by one
			while (b == ' ' || b == '\t') {
				b = b2;
				b2 = in.read();
			}
		}
		if (b != '\r' || b2 != '\n') {
			throw new IOException("Malformed multipart boundary line");
		}
	}

	/**
	 * The content of one part: the body bytes up to the next delimiter.
	 */
	private class PartInputStream extends InputStream {

		private boolean done;

		@Override
		public int read() throws IOException {
			if (done) {
				return -1;
			}
			int b = in.read();
			if (b == -1) {
				throw new IOException("Multipart body ended before its closing boundary");
			}
			if (b == delimiter[0]) {
				in.mark(delimiter.length);
				int i = 1;
				while (i < delimiter.length && in.read() == (delimiter[i] & 0xFF)) {
					i++;
				}
				if (i == delimiter.length) {
					done = true;
					readAfterDelimiter();
					return -1;
				}
				in.reset();
			}
			return b;
		}

		@Override
		public int read(byte[] buffer, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			int count = 0;
			while (count < len) {
				int b = read();
				if (b == -1) {
					break;
				}
				buffer[off + count++] = (byte) b;
			}
			return count == 0 ? -1 : count;
		}
	}
}
