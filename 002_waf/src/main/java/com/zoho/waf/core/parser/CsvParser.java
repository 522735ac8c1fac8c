package com.zoho.waf.core.parser;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV text as RFC 4180 describes it: comma-separated fields, records ended by CRLF, LF or
 * CR, and fields in double quotes that may hold commas, line breaks and doubled quotes ("").
 * Spaces are part of a field. A line break at the very end does not start an empty record.
 */
public class CsvParser implements Parser {

	private static final char SEPARATOR = ',';
	private static final char QUOTE = '"';

	private final String input;
	private List<String[]> records;

	public CsvParser(String input) {
		this.input = input;
	}

	/**
	 * Returns this parser, whose getRecords then holds the records.
	 *
	 * @throws ParseException ERROR_INPUT_PARSING_FAILED for a quote left open, or text between a
	 *             closing quote and the next separator
	 */
	@Override
	public CsvParser parse() throws ParseException {
		List<String[]> parsedRecords = new ArrayList<>();
		if (input == null || input.isEmpty()) {
			records = parsedRecords;
			return this;
		}

		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		int length = input.length();
		int i = 0;
		while (true) {
			// One field per pass, starting at i.
			if (i < length && input.charAt(i) == QUOTE) {
				i++;
				while (true) {
					if (i >= length) {
						throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED);
					}
					char c = input.charAt(i++);
					if (c == QUOTE) {
						if (i < length && input.charAt(i) == QUOTE) {
							field.append(QUOTE);
							i++;
						} else {
							break;
						}
					} else {
						field.append(c);
					}
				}
				if (i < length && !isSeparatorOrLineBreak(input.charAt(i))) {
					throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED);
				}
			} else {
				while (i < length && !isSeparatorOrLineBreak(input.charAt(i))) {
					field.append(input.charAt(i++));
				}
			}
			fields.add(field.toString());
			field.setLength(0);

			if (i >= length) {
				parsedRecords.add(fields.toArray(new String[0]));
				break;
			}
			char c = input.charAt(i++);
			if (c != SEPARATOR) {
				// A line break: CRLF counts once.
				if (c == '\r' && i < length && input.charAt(i) == '\n') {
					i++;
				}
				parsedRecords.add(fields.toArray(new String[0]));
				fields.clear();
				if (i >= length) {
					break;
				}
			}
		}
		records = parsedRecords;
		return this;
	}

	private static boolean isSeparatorOrLineBreak(char c) {
		return c == SEPARATOR || c == '\n' || c == '\r';
	}

	/**
	 * One array per record, header first; null before parse.
	 */
	public List<String[]> getRecords() {
		return records;
	}
}
