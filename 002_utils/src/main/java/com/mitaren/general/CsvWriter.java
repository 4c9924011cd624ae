/*
 * Writes UTF-8 text lines to a file, first creating its parent folders.
 */
package com.mitaren.general;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes a text file line by line, creating its missing parent folders.
 */
public class CsvWriter {

	private BufferedWriter writer;

	public CsvWriter(String fileName) throws IOException {
		// The absolute path gives a bare file name a parent folder.
		Utils.makeOutputFolderStructure(new File(fileName).getAbsoluteFile().getParent());
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
	}

	public void writeLine(String line) throws IOException {
		writer.write(line);
		// Writes "\n" on every platform.
		writer.write("\n");
	}

	public void close() throws IOException {
		// Closing flushes the buffer, so lines written before it can be lost without this call.
		writer.close();
	}
}
