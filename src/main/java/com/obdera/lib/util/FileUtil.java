/*
 * Deletes a file or a whole directory tree depth-first, removing every child before the entry that
 * holds it.
 */
package com.obdera.lib.util;

import java.io.File;

public class FileUtil {

	/**
	 * 删除文件, 或连同其内容删除目录.
	 */
	public static boolean delete(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for plain files and unreadable directories, so those go straight to
		// delete.
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Only this entry's own deletion decides the result; failures on children are not
		// reported, but they leave the directory non-empty, so this returns false.
		return file.delete();
	}
}
