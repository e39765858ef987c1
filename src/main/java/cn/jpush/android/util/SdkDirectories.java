/*
 * Builds and hands out the directories the SDK writes to, preferring external storage and falling
 * back to the app's internal files directory. A per-install folder name is chosen once by
 * getUniqueFolderName, stored in default preferences, and reused by createDirs, getSdkDir and
 * getSdkCacheDir. getDataDir keeps the internal fallback bounded by deleting one entry when more
 * than ten exist, and cleanupFiles removes files in the files directory whose names match a
 * pattern.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SdkDirectories {
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("")
	};
	/**
	 * Joined to getFilesDir() by getDataDir to form the internal root for per-name data folders.
	 */
	public static final String sdkDirSuffix = File.separator
			+ decode("") + File.separator;

	// 字符串按位异或解码
	private static String decode(String s) {
		// Same XOR scheme as the other decoders but with its own five keys, e.g. index 3 uses key
		// 12.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 68;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static void createDirs(Context context) {
		// Creates the unique folder, its STRINGS[4] and STRINGS[5] subfolders and a folder named
		// after the package; mkdirs also creates any missing parents. Without mounted storage it
		// only logs.
		if (PushUtils.isExternalStorageMounted()) {
			String uniqueFolderName = getUniqueFolderName(context);
			String externalStoragePath = Environment
					.getExternalStorageDirectory().getAbsolutePath();

			File dir = new File(externalStoragePath + uniqueFolderName);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			dir = new File(externalStoragePath + uniqueFolderName + STRINGS[4]);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			dir = new File(externalStoragePath + uniqueFolderName
					+ STRINGS[5]);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			dir = new File(externalStoragePath + uniqueFolderName
					+ File.separator + context.getPackageName());
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

		} else {
			Logger.error();
		}
	}

	public static String getOrCreateDir(Context context, String dir) {
		// mkdir creates only the last level, so the parent of dir must already exist; the path is
		// returned even if creation fails.
		String result = context.getFilesDir() + "" + dir;
		File file = new File(result);
		if (!file.exists()) {
			file.mkdir();
		}
		return result + "";
	}

	/**
	 * Returns the stored name when present; otherwise it picks one, saves it with commit and
	 * returns it, so later calls get the same value. The name always starts with STRINGS[1].
	 */
	private static String getUniqueFolderName(Context context) {
		final String UNIQUE_FOLDER_NAME_SPKEY = STRINGS[0];
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String uniqueFolderName = prefs
				.getString(UNIQUE_FOLDER_NAME_SPKEY, "");
		if (TextUtils.isEmpty(uniqueFolderName)) {
			File externalStorage = Environment.getExternalStorageDirectory();
			String externalStoragePath = externalStorage.getAbsolutePath();
			String uniqueFolderPath = STRINGS[1];
			File parentFolder = new File(externalStoragePath + uniqueFolderPath);
			if (parentFolder.exists()) {
				ArrayList<String> folderList = new ArrayList<String>();
				File[] files = parentFolder.listFiles();
				// listFiles can return null on an I/O error; an empty array keeps the loop safe.
				for (File file : files == null ? new File[0] : files) {
					if (file.isDirectory()) {
						folderList.add(file.getName());
						Logger.verbose();
					}
				}
				int len = folderList.size();
				if (len > 0) {
					// Picks the middle subfolder: 3 folders give index 1, 4 give index 2.
					// listFiles gives no fixed order, so which folder sits in the middle depends
					// on the file system.
					uniqueFolderName = uniqueFolderPath + folderList.get(len / 2);
				} else {
					uniqueFolderName = uniqueFolderPath
							+ UUID.randomUUID().toString().substring(0, 5);
				}
			} else {
				parentFolder.mkdirs();
				uniqueFolderName = uniqueFolderPath + UUID.randomUUID().toString().substring(0, 5);
			}

			Logger.info();
			prefs.edit().putString(UNIQUE_FOLDER_NAME_SPKEY,
					uniqueFolderName).commit();
		}
		return uniqueFolderName;

	}

	/**
	 * Returns the STRINGS[4] folder under the unique folder with a trailing separator, creating
	 * the whole tree if it is missing, or "" when external storage is not mounted.
	 */
	public static String getSdkDir(Context context) {
		if (PushUtils.isExternalStorageMounted()) {
			String externalStoragePath = Environment
					.getExternalStorageDirectory().getAbsolutePath();
			externalStoragePath = withTrailingSeparator(externalStoragePath);
			String result = externalStoragePath + getUniqueFolderName(context)
					+ STRINGS[4];
			File file = new File(result);
			if (!file.isDirectory()) {
				createDirs(context);
			}
			return result + File.separator;
		} else {
			return "";
		}
	}

	/**
	 * Appends a separator unless the last one sits at index 0: "/storage/emulated/0" becomes
	 * "/storage/emulated/0/", while "/mnt" is returned unchanged.
	 */
	private static String withTrailingSeparator(String path) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		int pos = path.lastIndexOf(File.separator);
		if (pos != 0) {
			return path + File.separator;
		}
		return path;
	}

	/**
	 * Like getSdkDir but for the STRINGS[5] folder, and the result has no trailing separator.
	 */
	public static String getSdkCacheDir(Context context) {
		if (PushUtils.isExternalStorageMounted()) {
			String externalStorageDir = Environment
					.getExternalStorageDirectory().getAbsolutePath();
			externalStorageDir = withTrailingSeparator(externalStorageDir);
			String sdkCacheDir = externalStorageDir + getUniqueFolderName(context)
					+ STRINGS[5];
			File sdkCacheDirFile = new File(sdkCacheDir);
			if (!sdkCacheDirFile.isDirectory()) {
				createDirs(context);
			}
			return sdkCacheDir + "";
		} else {
			return "";
		}
	}

	/**
	 * The external path skips the unique folder and uses STRINGS[1], the package name and name,
	 * with a trailing separator; the internal path has none.
	 */
	public static String getDataDir(Context context, String name) {
		if (PushUtils.isExternalStorageMounted()) {
			String externalStoragePath = Environment
					.getExternalStorageDirectory().getAbsolutePath();
			String dataDirPath = externalStoragePath + STRINGS[1]
					+ context.getPackageName() + File.separator
					+ name + File.separator;
			File file = new File(dataDirPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			return dataDirPath;
		}
		//  Internal Storage
		File sdkDir = new File(context.getFilesDir() + sdkDirSuffix);
		if (sdkDir.exists() && sdkDir.isDirectory()) {
			File[] dirs = sdkDir.listFiles();
			// Entries here include files as well as folders; with 11 of them, the array is sorted
			// by FileOrderComparator and dirs[10] is deleted, so one entry is removed per call.
			if (dirs.length > 10) { //目录超过10个时，删除排序后的最后一个
				Arrays.sort(dirs, new FileOrderComparator());
				deleteRecursively(dirs[dirs.length - 1]);
			}
		}

		String result = context.getFilesDir() + sdkDirSuffix + name;
		File file = new File(result);
		if (!file.exists()) {
			file.mkdirs();
		}
		return result + "";
	}

	/**
	 * Deletes children depth-first, then the target; the result reflects only the target's own
	 * delete, and any exception is logged and yields false.
	 */
	private static boolean deleteRecursively(File target) {
		boolean ret = false;
		try {
			if (target.exists()) {
				if (target.isFile()) {
					ret = target.delete();
				} else {
					for (String childName : target.list()) {
						File file = new File(target, childName);
						if (file.isDirectory()) {
							deleteRecursively(file);
						} else {
							file.delete();
						}
					}
					ret = target.delete();
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			Logger.error();
			ret = false;
		}
		return ret;
	}

	// 删除 files 目录下文件名匹配规则的文件
	public static void cleanupFiles(Context ctx) {
		File parentDir = ctx.getFilesDir();
		File[] files = parentDir.listFiles();
		for (File f : files) {
			String fileName = f.getName();
			if (TextUtils.isEmpty(fileName)) {
				continue;
			}

			// matches() needs the whole file name to fit the pattern, and only direct children of
			// the files directory are checked.
			Pattern pattern = Pattern.compile(STRINGS[6]);
			Matcher m = pattern.matcher(fileName); // 获得匹配器对象
			if (m.matches()) {
				FileDeleter.delete(f.getAbsolutePath());
			}
		}
	}
}
