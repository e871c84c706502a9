/*
 * Static file helpers for reading a whole file and for removing, making and copying directory
 * trees; the directory helpers report their outcome as a boolean instead of throwing.
 */
package com.Talvatia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the storage encryption and E2EE file transfer.
 */
class FileUtils {

	static byte[] convertFileToByteArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Removes the directory and everything under it; a missing directory counts as removed.
	 */
	static boolean deleteDirectory(File directory) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and the delete below removes the file itself.
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		return directory.delete() || !directory.exists();
	}

	static boolean buildDirectory(File directory) {
		// mkdirs returns false when the directory already exists, so isDirectory makes an existing
		// directory count as built.
		return directory.mkdirs() || directory.isDirectory();
	}

	/**
	 * Copies the tree under source into target, replacing files of the same name. A failed copy is
	 * logged and reported as false.
	 */
	static boolean copyDirectory(File source, File target) {
		buildDirectory(target);
		boolean copied = true;
		for (File child : source.listFiles()) {
			File destination = new File(target, child.getName());
			if (child.isDirectory()) {
				// The &= keeps going after a failure, so the remaining children are still copied,
				// and the result is false if any single copy failed.
				copied &= copyDirectory(child, destination);
			} else {
				try {
					Files.copy(child.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					e.printStackTrace();
					copied = false;
				}
			}
		}
		return copied;
	}
}
