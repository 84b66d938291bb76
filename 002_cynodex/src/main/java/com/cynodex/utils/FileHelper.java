package com.cynodex.utils;

import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.cynodex.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHelper {

	/**
	 * Copies a file, or a directory with all its content.
	 */
	public static void copyDirectory(File source, File destination) throws IOException {
		if (source.isDirectory()) {
			if (!destination.exists() && !destination.mkdirs()) {
				throw new IOException("Could not create directory " + destination.getAbsolutePath());
			}
			for (String child : source.list()) {
				copyDirectory(new File(source, child), new File(destination, child));
			}
		} else {
			Files.copy(source, destination);
		}
	}

	/**
	 * Deletes a file, or a directory with all its content.
	 */
	public static void deleteFile(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Deletes everything inside a folder and keeps the folder.
	 */
	public static void deleteFolderContent(String path) {
		File[] children = new File(path).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			try {
				deleteFile(child);
			} catch (IOException e) {
				Logger.e("IOException caught while deleting folder content: " + path, e);
			}
		}
	}

	/**
	 * Describes a file for the log: its path, whether it exists, its size and its content.
	 */
	public static String getFileContentWithStatus(File file) {
		if (file == null) {
			return "File: null";
		}
		String status = "File: " + file.getAbsolutePath() + ", exists: " + file.exists();
		if (file.exists()) {
			status = status + ", size: " + file.length() + " bytes, content: " + readFromFile(file);
		}
		return status;
	}

	/**
	 * Makes a plain copy of the database for the data dump and returns its path, or null if it fails. The database
	 * of the SQLCipher stand-in is not encrypted, so the copy is a copy of the file.
	 */
	public static String getUnencryptedDatabaseFile(String databasePath) {
		File database = new File(databasePath);
		File copy = new File(database.getParentFile(), "UNENCRYPTED_" + database.getName());
		try {
			Files.copy(database, copy);
			return copy.getAbsolutePath();
		} catch (IOException e) {
			Logger.e("IOException caught while copying database " + databasePath, e);
			return null;
		}
	}

	/**
	 * Returns the content of a file, or null if it does not exist or cannot be read.
	 */
	public static String readFromFile(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			return Files.asCharSource(file, StandardCharsets.UTF_8).read();
		} catch (IOException e) {
			Logger.e("IOException caught while reading file " + file.getAbsolutePath(), e);
			return null;
		}
	}

	public static void writeToFile(File file, String content, boolean append) {
		try {
			if (append) {
				Files.asCharSink(file, StandardCharsets.UTF_8, FileWriteMode.APPEND).write(content);
			} else {
				Files.asCharSink(file, StandardCharsets.UTF_8).write(content);
			}
		} catch (IOException e) {
			Logger.e("IOException caught while writing file " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Zips the files into zipPath, each under its own name.
	 */
	public static void zip(String[] files, String zipPath) {
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (String path : files) {
				File file = new File(path);
				zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file, zipOutputStream);
				zipOutputStream.closeEntry();
			}
		} catch (IOException e) {
			Logger.e("IOException caught while zipping files to " + zipPath, e);
		}
	}
}
