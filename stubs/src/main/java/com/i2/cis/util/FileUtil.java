// Stand-in for the i2 file helper: reads and writes whole text files in UTF-8.
package com.i2.cis.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
	/** The file's text; FileNotFoundException when there is no such file. */
	public static String readFile(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException(path);
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Creates or overwrites the file, and the folders above it that are missing. */
	public static void writeFile(String path, String content) throws IOException {
		if (content == null)
			throw new IOException("Nothing to write to " + path);
		File file = new File(path).getAbsoluteFile();
		Files.createDirectories(file.getParentFile().toPath());
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}
}
