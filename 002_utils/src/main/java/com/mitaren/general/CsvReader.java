package com.mitaren.general;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads a delimited text file line by line. The header line gives the column names; the
 * separator is given, or read off the header line (a tab, else ';', else ',').
 */
public class CsvReader {

	private String fileName;
	private String separator;
	private BufferedReader reader;
	private List<String> headerLines = new ArrayList<String>();
	private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
	private String nextLine;

	public CsvReader(String fileName, int headerLineNr) throws IOException {
		this(fileName, null, headerLineNr);
	}

	public CsvReader(String fileName, String separator, int headerLineNr) throws IOException {
		this.fileName = fileName;
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		String line = "";
		// Line numbers are 1-based, and every line read is kept, including a null at end of file.
		// With headerLineNr 0 nothing is read, so the empty string becomes the header: one column
		// named "" at index 0.
		for (int i = 0; i < headerLineNr && line != null; i++) {
			line = reader.readLine();
			headerLines.add(line);
		}
		// A null line means the file ended before line headerLineNr.
		if (line == null) {
			reader.close();
			throw new RuntimeException("No header line " + headerLineNr + " in file " + fileName);
		}
		if (separator == null) {
			separator = line.contains("\t") ? "\t" : line.contains(";") ? ";" : ",";
		}
		this.separator = separator;
		String[] columnNames = split(line);
		for (int i = 0; i < columnNames.length; i++) {
			// Duplicate column names keep the index of the last one.
			columnIndexes.put(unquote(columnNames[i]), i);
		}
		// Reading one line ahead lets hasMoreLines answer without touching the file.
		readNextLine();
	}

	private void readNextLine() throws IOException {
		nextLine = reader.readLine();
		// Whitespace-only lines are skipped here, so they are never returned as data.
		while (nextLine != null && nextLine.trim().length() == 0) {
			nextLine = reader.readLine();
		}
	}

	private String[] split(String line) {
		// Pattern.quote makes separators such as "|" literal. Limit -1 keeps trailing empty
		// fields, so "a;b;" gives three fields.
		return line.split(Pattern.quote(separator), -1);
	}

	private static String unquote(String value) {
		// Only one enclosing pair of quotes is removed, and a lone quote is left as it is.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	public String getHeaderLine(int lineNr) {
		return headerLines.get(lineNr - 1);
	}

	public String getSeparator() {
		return separator;
	}

	public boolean hasMoreLines() {
		return nextLine != null;
	}

	public String getNextLine() throws IOException {
		// Returns null once the lines are used up.
		String line = nextLine;
		readNextLine();
		return line;
	}

	public String getFieldValue(String line, String columnName) {
		Integer index = columnIndexes.get(columnName);
		if (index == null) {
			throw new RuntimeException("Column '" + columnName + "' not found in file " + fileName);
		}
		String[] fields = split(line);
		// A line with fewer fields than the header gives "" for the missing columns.
		return index < fields.length ? unquote(fields[index]) : "";
	}

	public String getFieldValue(String line, String columnName, boolean emptyAsNull) {
		String value = getFieldValue(line, columnName);
		if (emptyAsNull && value.length() == 0) {
			return null;
		}
		return value;
	}

	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Reads a mapping file (header on line 1) into key -> list of values.
	 */
	public static Map<String, List<String>> csv2ListMap(String fileName, String keyColumnName, boolean splitKeys,
			String valueColumnName, boolean splitValues, String keySeparator, String valueSeparator) throws IOException {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// uniqueValues is false, so repeated values stay in the lists.
		updateMapWithCsv(result, fileName, keyColumnName, splitKeys, valueColumnName, splitValues, keySeparator,
				valueSeparator, false);
		return result;
	}

	/**
	 * Adds the values of a mapping file to the lists of the map. Empty values are skipped, so a key
	 * with no value gets no entry.
	 */
	public static void updateMapWithCsv(Map<String, List<String>> map, String fileName, String keyColumnName,
			boolean splitKeys, String valueColumnName, boolean splitValues, String keySeparator,
			String valueSeparator, boolean uniqueValues) throws IOException {
		CsvReader reader = new CsvReader(fileName, 1);
		try {
			while (reader.hasMoreLines()) {
				String line = reader.getNextLine();
				String keys = reader.getFieldValue(line, keyColumnName);
				String values = reader.getFieldValue(line, valueColumnName);
				// Example: keys "A, B" with separator "," and values "x|y" with separator "|" add
				// x and y to the lists of both A and B, after trimming. Empty keys are kept.
				for (String key : splitKeys ? keys.split(Pattern.quote(keySeparator)) : new String[] { keys }) {
					key = key.trim();
					for (String value : splitValues ? values.split(Pattern.quote(valueSeparator)) : new String[] { values }) {
						value = value.trim();
						if (value.length() == 0) {
							continue;
						}
						List<String> list = map.get(key);
						if (list == null) {
							list = new ArrayList<String>();
							map.put(key, list);
						}
						if (!uniqueValues || !list.contains(value)) {
							list.add(value);
						}
					}
				}
			}
		} finally {
			// Closing in finally also covers the exception thrown for an unknown column name.
			reader.close();
		}
	}
}
