/*
 * Manages one shared SQLiteDatabase stored on external storage when available, otherwise in the
 * app's internal files directory. init must run first, because every path is built from the static
 * fields it sets. hasDB puts the file in place by copying a bundled classpath resource, or by
 * copying the internal copy to external storage. openDB then opens it lazily and reuses the
 * handle. The class also backs up the database file after enough downloads and appends SQL
 * statements to a text file.
 */
package com.obdera.lib.help;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.obdera.lib.util.FileUtil;
import com.obdera.lib.util.SDCardUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;

public class DBHelper {
	// 数据库路径
	public static String dbPath;
	private static String dbDataPath;

	private static String path;
	private static String name;
	private static Context context;
	private static String logPath;
	private static String domain;

	/**
	 * Shared handle returned by openDB; after closeDB it stays non-null but closed, so the next
	 * openDB reopens it.
	 */
	private static SQLiteDatabase db;

	public static void init(Context _context, String _path, String _name,
			String _logPath, String _domain) {
		context = _context;
		path = _path;
		name = _name;
		logPath = _logPath;
		domain = _domain;
		dbPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + path + File.separator + name;
		dbDataPath = context.getFilesDir() + File.separator + name;
	}

	/**
	 * hasDB may first copy the database into place; only the external-storage path is then
	 * deleted.
	 */
	public static void deleteDB() {
		if (hasDB()) {
			FileUtil.delete(dbPath);
			Log.write("delete db file");
		}
	}

	public static void closeDB() {
		if (db != null) {
			db.close();
			Log.write("close datebase");
		}
	}

	/**
	 * The location is chosen by storage availability at open time. OPEN_READWRITE without a create
	 * flag requires the file to exist, so hasDB should have run first.
	 */
	public static SQLiteDatabase openDB() {
		if (db == null || !db.isOpen()) {
			if (SDCardUtil.detectAvailable()) {
				db = SQLiteDatabase.openDatabase(dbPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			} else {
				db = SQLiteDatabase.openDatabase(dbDataPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			}
			Log.write("open database");
		}
		return db;
	}

	/**
	 * 检查数据库文件，必要时复制到sd卡或内部存储
	 */
	public static boolean hasDB() {
		boolean result = true;
		if (SDCardUtil.detectAvailable()) {
			File dataDBFile = new File(dbDataPath);
			if (dataDBFile.exists()) {
				result = copyDataToSd();
			} else {
				File sdDBFile = new File(dbPath);
				if (!sdDBFile.exists()) {
					result = copyDB();
				}
			}
		} else {
			File dataDBFile = new File(dbDataPath);
			if (!dataDBFile.exists()) {
				result = copySrcToData();
			}
		}

		return result;
	}

	private static boolean copySrcToData() {
		boolean bResult = false;
		// 从classpath读取内置的数据库文件
		try (InputStream inputStream = context.getClass().getClassLoader()
					.getResourceAsStream(name);
				FileOutputStream fos = new FileOutputStream(dbDataPath)) {
			byte buffer[] = new byte[7 * 1024];
			int count = 0;
			// 开始复制db文件
			while ((count = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	private static boolean copyDataToSd() {
		boolean bResult = false;
		try (FileInputStream fileInputStream = new FileInputStream(dbDataPath);
				FileOutputStream fos = new FileOutputStream(dbPath)) {

			byte buffer[] = new byte[1024];
			int count = 0;
			// 开始复制db文件
			while ((count = fileInputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
			}
			fos.flush();
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * 复制内置的数据库到SD卡
	 */
	private static boolean copyDB() {
		boolean bResult = false;
		// 从classpath读取内置的数据库文件
		try (InputStream inputStream = context.getClass().getClassLoader()
					.getResourceAsStream(name);
				FileOutputStream fos = new FileOutputStream(dbPath)) {
			byte buffer[] = new byte[7 * 1024];
			int count = 0;
			// 开始复制db文件
			while ((count = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			bResult = true;
			Log.write("copy db file success.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * Measures only the external-storage path and returns 0 when that file is absent or
	 * unreadable.
	 */
	public static long getDBSize() {
		try {
			File dbFile = new File(dbPath);
			if (dbFile.exists()) {
				return dbFile.length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 备份db文件
	 */
	public static void backupDBFile() {
		int readDownloadSql = Preference.getInstance().readDownloadSql();
		// Backs up only when the download counter exceeds 5, so 6 copies the file and 5 does not;
		// the counter resets to 0 only after a successful copy.
		if (readDownloadSql > 5) {
			String dbFilePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + path + File.separator
					+ name;
			String backupPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ logPath
					+ File.separator + name;
			try (InputStream ins = new FileInputStream(dbFilePath);
					FileOutputStream fos = new FileOutputStream(backupPath)) {

				byte buffer[] = new byte[1024];
				int count = 0;
				// 开始复制db文件
				while ((count = ins.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				Preference.getInstance().writeDownloadSql(0);
				Log.write("copy db file to " + backupPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 备份sql语句
	 * 
	 * @param sql
	 */
	public static void backupSql(String sql) {
		// Each statement is appended to path/domain.txt with a semicolon and CRLF, so "DELETE FROM
		// t" becomes "DELETE FROM t;\r\n". If the file cannot be created, nothing is written.
		File backupFile = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + path + File.separator + domain
						+ ".txt");
		// 1、创建backupFile如果它不存在的话
		if (!backupFile.exists()) {
			try {
				backupFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		try {
			// 2、把sql追加到backupFile
			FileWriter fileWriter = new FileWriter(backupFile, true);
			fileWriter.write(sql + ";\r\n");
			fileWriter.flush();
			fileWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
