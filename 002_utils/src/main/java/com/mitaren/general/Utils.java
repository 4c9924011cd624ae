package com.mitaren.general;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class Utils {

	/**
	 * Returns the value that follows "-name" in args, or null when it is absent and not mandatory.
	 */
	public static String getCmdParameter(String[] args, String name, boolean mandatory) {
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-" + name)) {
				return args[i + 1];
			}
		}
		if (mandatory) {
			throw new RuntimeException("Missing mandatory parameter -" + name);
		}
		return null;
	}

	/**
	 * Returns value without prefix when it starts with it, else value unchanged.
	 */
	public static String removeLeadingPrefix(String value, String prefix) {
		return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
	}

	public static String listToString(List<String> list, String separator) {
		return String.join(separator, list);
	}

	public static void makeOutputFolderStructure(String folder) {
		new File(folder).mkdirs();
	}

	/**
	 * Copies a classpath resource into a new temporary file and returns its path.
	 */
	public static String getTempFileFromResource(String resourcePath, boolean deleteOnExit) throws IOException {
		InputStream in = Utils.class.getResourceAsStream(resourcePath);
		if (in == null) {
			throw new RuntimeException("Resource not found on the classpath: " + resourcePath);
		}
		File tempFile = File.createTempFile("resource", new File(resourcePath).getName());
		if (deleteOnExit) {
			tempFile.deleteOnExit();
		}
		try {
			Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		return tempFile.getPath();
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String file2String(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
