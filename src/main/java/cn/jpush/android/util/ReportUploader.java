/*
 * Keeps JSON report records in an app-private cache file and sends them through HttpUtils. upload
 * hands a batch to UploadTask on a one-thread executor, while sendNow posts one record at once
 * and, on HTTP 200, calls flushCache. flushCache adds new records to the cached list and saves it
 * to disk when offline; otherwise it splits the list into chunks of about 20 KB and posts each
 * with common fields added. After each response, the chunk is dropped from the remaining list, the
 * whole remaining list is saved again, or the cache is cleared. The static cache field mirrors the
 * file, and file writes are serialized through lock.
 */
package cn.jpush.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and methods; the public constructor sets up nothing.
 */
public class ReportUploader {
	private final static String tag = ReportUploader.class.getSimpleName();

	private static String host;
	private static String baseUrl;
	private static String suffix;
	private static final String url;
	/**
	 * One thread, so queued upload tasks run one after another in the order they were submitted.
	 */
	private static ExecutorService executor;

	public static WeakReference<JSONObject> cacheRef;
	/**
	 * In-memory copy of the cache file's JSON object; null means not loaded yet or cleared, and
	 * flushCache reads the file again only while it is null.
	 */
	public static JSONObject cache;
	/**
	 * Table of decoded constants, used by index: 7 is the cache file name, 14 the key of the
	 * record array, and 6 and 13 are charset names for byte lengths and encoding.
	 */
	private static final String[] strings;
	/**
	 * Guards writeCacheFile so that writes from different threads do not interleave; readCacheFile
	 * does not take it.
	 */
	private static Object lock;
	static {
		String[] table = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", ""
		};
		// Each entry is decoded once at class load, so later lookups are plain array reads.
		for (int n = 0; n < table.length; n++) {
			table[n] = decode(table[n]);
		}
		strings = table;

		baseUrl = "";
		suffix = decode("");
		host = decode("");
		url = strings[0] + suffix;

		executor = Executors.newSingleThreadExecutor();
		cacheRef = null;
		cache = null;
		lock = new Object();
	}

	// 解码字符串常量：每个字符按位置循环异或 120, 82, 48, 66, 40
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 120;
					break;
				case 1:
					mask = 82;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 66;
					break;
				default:
					mask = 40;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		// Interning lets equal decoded constants share one instance.
		return new String(chars).intern();
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Adds the strings[16] prefix and the suffix only when they are absent, so passing in its own
	 * result a second time changes nothing.
	 */
	public static String setBaseUrl(String aBaseUrl) {
		if (!aBaseUrl.startsWith(strings[16])) {
			aBaseUrl = strings[16] + aBaseUrl;
		}
		if (!aBaseUrl.endsWith(suffix)) {
			aBaseUrl = aBaseUrl + suffix;
		}
		baseUrl = aBaseUrl;
		return baseUrl;
	}

	/**
	 * Looks up strings[1] as a probe: if the lookup throws, the configured baseUrl is returned,
	 * otherwise the strings[0] prefix plus host.
	 */
	public static String resolveUrl(int loopCount) {
		try {
			InetAddress.getByName(strings[1]);
		} catch (Exception e) {
			return baseUrl;
		}
		return strings[0] + host;
	}

	/**
	 * Gzip 压缩 str 后再编码
	 */
	private static String gzipEncode(String str) {
		String encodeStr = null;
		try {
			// Returns the hex text that PushUtils.digestBytesToHex gives for the gzip bytes, not
			// the compressed data itself; an exception leaves the result null.
			byte[] output = str.getBytes(strings[6]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(output);
			// Closing the gzip stream writes its remaining compressed data and trailer, so it must
			// come before out.toByteArray().
			gzip.close();
			encodeStr = PushUtils.digestBytesToHex(out.toByteArray());
			out.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encodeStr;
	}

	/**
	 * 生成key：serviceStartTime + 摘要(serviceStartTime + 摘要(serviceInfo) + 压缩编码后的 message)
	 * @param message 含有上传信息的json串
	 */
	public static String buildKey(Context ctx, String message, int count) {
		if (StringUtil.isEmpty(message)) {
			Logger.debug();
			return null;
		}
		message = ReportUploader.gzipEncode(message);
		long serviceStartTime = PushUtils.getServiceStartTime(ctx);
		// A start time of 0 counts as missing and yields no key, as do empty service info and an
		// empty digest.
		if (serviceStartTime == 0) {
			Logger.debug();
			return null;
		}
		String serviceInfo = PushUtils.getServiceInfo(ctx);
		if (StringUtil.isEmpty(serviceInfo)) {
			Logger.debug();
			return null;
		}
		String infoDigest = PushUtils.digestStringToHex(serviceInfo);
		String keyDigest = PushUtils.digestStringToHex(serviceStartTime + infoDigest + message);
		if (StringUtil.isEmpty(keyDigest)) {
			return null;
		}
		// Joining with an empty string writes the long as decimal digits; start time 1700 with
		// digest ab gives key 1700ab.
		return serviceStartTime + "" + keyDigest;
	}

	/**
	 * 生成key：serviceStartTime + 摘要(serviceStartTime + 摘要(serviceInfo))
	 */
	public static String buildDefaultKey(Context ctx) {
		long serviceStartTime = PushUtils.getServiceStartTime(ctx);
		if (serviceStartTime == 0) {
			Logger.debug();
			return null;
		}
		String serviceInfo = PushUtils.getServiceInfo(ctx);
		if (StringUtil.isEmpty(serviceInfo)) {
			Logger.debug();
			return null;
		}
		String infoDigest = PushUtils.digestStringToHex(serviceInfo);
		// Same as buildKey without the message part, so the key depends only on start time and
		// service info.
		String keyDigest = PushUtils.digestStringToHex(serviceStartTime + infoDigest);
		if (StringUtil.isEmpty(keyDigest)) {
			return null;
		}
		return serviceStartTime + "" + keyDigest;
	}

	/**
	 * 对字符串进行编码
	 */
	public static String encodeBase64(String string) {
		String encoded = null;
		try {
			// URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks, so
			// the result is one URL-safe line; getBytes uses the platform default charset.
			encoded = android.util.Base64.encodeToString(string.getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.error();
		}
		return encoded;
	}

	/**
	 * 数据分块
	 * @param thresholdSize 大小
	 */
	private static ArrayList<JSONArray> splitIntoChunks(JSONArray aCache, int thresholdSize) {
		ArrayList<JSONArray> list = new ArrayList<JSONArray>();
		int i = 0;
		int j = 0;
		JSONArray trimmedCache = new JSONArray();
		if (aCache == null || aCache.length() <= 0) {
			return list;
		}
		// Visits records from last to first, so each chunk lists them in the reverse of their
		// cache order.
		int k = aCache.length() - 1;
		JSONObject optJSONObject;
		for (; k >= 0; --k) {
			optJSONObject = aCache.optJSONObject(k);
			if (optJSONObject == null) {
				continue;
			}
			//把缓存数据存放到list中
			try {
				// Sizes are the byte lengths of each record's JSON text in the strings[6] charset.
				int len = optJSONObject.toString().getBytes(strings[6]).length;
				j += len;
				// j counts the bytes of every record seen so far; past 204800 with more than one
				// earlier record left, the current chunk is kept and the older records are not
				// returned.
				if (j > 204800 && k > 1) {
					if (k > 1) {
						if (trimmedCache.length() > 0) {
							list.add(trimmedCache);
						}
						return list;
					}
					if (k == 1) {
						trimmedCache.put(optJSONObject);
						list.add(trimmedCache);
						return list;
					}
				}
				// i is the size of the current chunk. Example: a chunk at 15000 bytes plus a
				// 6000-byte record gives 21000 > 20480, so the chunk is closed, a new one starts
				// with that record and i becomes 6000.
				if (i + len > 20480) {
					i = len;
					list.add(trimmedCache);
					trimmedCache = new JSONArray();
					trimmedCache.put(optJSONObject);
					continue;
				}
				i += len;
				trimmedCache.put(optJSONObject);
			} catch (UnsupportedEncodingException e) {
				e.getMessage();
				Logger.error();
			}
		}
		// Adds the last, partly filled chunk.
		if (trimmedCache.length() > 0) {
			list.add(trimmedCache);
		}
		return list;
	}

	public ReportUploader() {}

	/**
	 * Ignores null and swallows IOException, so a failed close in a finally block does not replace
	 * the caller's result.
	 */
	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * 上传缓存数据
	 * @param data 上传数据
	 */
	public static void upload(Context context, JSONArray data) {
		//判断 context 是否为空
		if (context == null) {
			Logger.debug();
			return;
		}

		// A null or empty batch is only logged and nothing is queued.
		if (data != null && data.length() > 0) {
			//如果不为空就将数据放到线程池执行上传操作
			executor.execute(new UploadTask(context, data));
			return;
		}
		Logger.debug();
	}

	/**
	 * 上传一条缓存数据
	 */
	public static void uploadOne(Context ctx, JSONObject data) {
		// put returns the same array, so this sends a one-record batch.
		ReportUploader.upload(ctx, new JSONArray().put(data));
	}

	/**
	 * 把上传数据放在JSONArray中直接上传，如果上传成功，再上传缓存数据
	 * @param data 上传数据
	 */
	public static void sendNow(Context ctx, JSONObject data) {
		try {
			JSONArray sendArray = new JSONArray();
			sendArray.put(data);
			JSONObject content = new JSONObject();
			// Uses the strings[14] key, the same key under which the cache holds its record array.
			content.put(strings[14], sendArray);
			//填充公共字段
			if (!ReportUploader.fillCommonFields(content, ctx)) {
				return;
			}
			//打印日志
			String logMsg = strings[15] + data.toString();
			Logger.debug();
			//真正的上传方法
			int uploadResult = HttpUtils.upload(ctx, content, true);
			if (uploadResult == 200) {
				Logger.debug();
				//如果上传成功，继续上传缓存数据
				ReportUploader.flushCache(ctx, null);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
	}

	static void flushCache(Context ctx, JSONArray data) {
		String cacheName;
		int retCode;
		JSONObject sendMsgCache = null;

		//检查缓存
		cacheName = strings[7];
		if (ReportUploader.cache == null) {
			ReportUploader.cache = ReportUploader.readCacheFile(ctx, cacheName);
		}

		// When a cache exists, sendMsgCache is that same object, so the chunks and common fields
		// put into it below also change the in-memory cache.
		if ((sendMsgCache = ReportUploader.cache) == null) {
			sendMsgCache = new JSONObject();
		}

		JSONArray cacheArray = sendMsgCache.optJSONArray(strings[14]);
		if (cacheArray == null) {
			cacheArray = new JSONArray();
		}
		try {
			if (data != null && data.length() > 0) {
				for (int i = 0; i < data.length(); ++i) {
					cacheArray.put(data.get(i));
				}
			}

			// When offline, the merged array is written to the file and nothing is sent.
			if (!PushUtils.isNetworkConnected(ctx)) {
				sendMsgCache.put(strings[14], cacheArray);
				ReportUploader.writeCacheFile(ctx, strings[7], sendMsgCache);
				return;
			}
		} catch (JSONException e) {
		}
		if (cacheArray.length() <= 0) {
			return;
		}
		// requeueChunks starts as a copy of every chunk and shrinks as chunks go out, so it holds
		// what is still left to send.
		ArrayList<JSONArray> chunks = ReportUploader.splitIntoChunks(cacheArray, 20480);
		ArrayList<JSONArray> requeueChunks = new ArrayList<JSONArray>();
		requeueChunks.addAll(chunks);
		try {
			int length = cacheArray.toString().getBytes(strings[13]).length;
			Logger.debug();
		} catch (UnsupportedEncodingException e) {
		}
		Logger.debug();
		boolean stopUploading = false;
		for (int i = 0; i < chunks.size(); ++i) {
			JSONArray chunkArray = chunks.get(i);
			if (stopUploading) {
				break;
			}
			if (chunkArray.length() <= 0) {
				requeueChunks.remove(chunkArray);
				continue;
			}
			try {
				// Replaces the whole array under strings[14] with this chunk, so the request body
				// carries only this chunk's records.
				sendMsgCache.put(strings[14], chunkArray);
			} catch (JSONException e) {
				Logger.debug();
				ReportUploader.requeueChunk(ctx, sendMsgCache, chunkArray, requeueChunks);
				continue;
			}
			try {
				if (!ReportUploader.fillCommonFields(sendMsgCache, ctx)) {
					ReportUploader.requeueCache(ctx, sendMsgCache, requeueChunks);
					return;
				}
			} catch (Exception e) {
				Logger.debug();
				ReportUploader.requeueCache(ctx, sendMsgCache, requeueChunks);
				return;
			}
			if (sendMsgCache != null) {
				try {
					String logMsg = strings[25] + sendMsgCache.toString(1);
					Logger.info();
				} catch (JSONException e) {
					String logMsg = strings[25] + sendMsgCache.toString();
					Logger.info();
				}
			}
			retCode = HttpUtils.upload(ctx, sendMsgCache, true);
			// 200 and codes -2 to -5 remove the sent chunk and save the rest; 401 clears the cache
			// and stops the loop; 500, 429, 404 and -1 save every remaining chunk, this one
			// included, and move on. Any other code leaves the file unchanged.
			switch (retCode) {
				case 200:
					ReportUploader.requeueChunk(ctx, sendMsgCache, chunkArray, requeueChunks);
					break;
				case 401:
					stopUploading = true;
					ReportUploader.clearCache(ctx);// 缓存清空
					break;
				case 500:
				case 429:
				case 404:
				case -1:
					ReportUploader.requeueCache(ctx, sendMsgCache, requeueChunks);
					break;
				case -2:
				case -3:
				case -4:
				case -5:
					ReportUploader.requeueChunk(ctx, sendMsgCache, chunkArray, requeueChunks);
					break;
			}
		}
	}
	/* 缓存操作相关函数 */
	private static void saveCache(Context ctx, JSONObject cacheData) {
		ReportUploader.cache = cacheData;
		ReportUploader.writeCacheFile(ctx, strings[7], cacheData);
	}

	/**
	 * Writing null stores an empty string in the cache file.
	 */
	private static void clearCache(Context ctx) {
		ReportUploader.cache = null;
		ReportUploader.writeCacheFile(ctx, strings[7], null);
	}

	/**
	 * 缓存大小裁断
	 */
	public static void trimCache(Context ctx, int maxSize) {
		if (ReportUploader.cache == null) {
			return;
		}
		// Data of 204800 bytes or more cannot fit beside any cache, so the cache is cleared.
		if (maxSize >= 204800) {
			ReportUploader.clearCache(ctx);
			return;
		}
		//缓存数据和新数据的总大小超过 204800 时，丢弃最早的缓存数据
		int dataLength = 0;
		try {
			dataLength = ReportUploader.cache.toString().getBytes(strings[13]).length;
		} catch (UnsupportedEncodingException e) {}
		// Example: a 190000-byte cache and maxSize 20000 give overflow 5200, so records are
		// skipped from the front until at least 5200 bytes are gone.
		int overflow = dataLength + maxSize - 204800;
		if (overflow <= 0) {
			return;
		}
		JSONArray cacheArray;
		if ((cacheArray = ReportUploader.cache.optJSONArray(strings[14])) != null && cacheArray.length() > 0) {
			try {
				int i = 0;
				int length = 0;
				JSONArray resultArray = new JSONArray();
				for (; i < cacheArray.length(); i++) {
					JSONObject cacheData;
					if ((cacheData = cacheArray.getJSONObject(i)) == null) {
						continue;
					}
					// A record is kept only once the bytes before it reach overflow, so the
					// records added first, at the front, are the ones removed.
					if (length >= overflow) {
						resultArray.put(cacheData);
					}
					length += cacheData.toString().getBytes(strings[13]).length;
				}
				// If every record was dropped, cache becomes null and the file is written empty.
				if (resultArray.length() > 0) {
					ReportUploader.cache.put(strings[14], resultArray);
				} else {
					ReportUploader.cache = null;
				}
				ReportUploader.writeCacheFile(ctx, strings[7], ReportUploader.cache);
			} catch (JSONException e) {} catch (UnsupportedEncodingException e) {}
		}
	}

	/**
	 * Flattens the remaining chunks into one array, skipping entries that are not objects, and
	 * makes it the cache both in memory and on disk.
	 */
	private static void requeueCache(Context ctx, JSONObject sendMsgCache, ArrayList<JSONArray> chunks) {
		if (chunks == null || chunks.size() <= 0) {
			ReportUploader.clearCache(ctx);
		}
		JSONArray cacheArray = new JSONArray();
		for (int i = 0; i < chunks.size(); ++i) {
			JSONArray chunkArray = chunks.get(i);
			for (int j = 0; j < chunkArray.length(); ++j) {
				if (chunkArray.optJSONObject(j) != null) {
					cacheArray.put(chunkArray.optJSONObject(j));
				}
			}
		}
		try {
			sendMsgCache.put(strings[14], cacheArray);
		} catch (JSONException e) {}
		ReportUploader.cache = sendMsgCache;
		ReportUploader.writeCacheFile(ctx, strings[7], sendMsgCache);
	}

	private static void requeueChunk(Context ctx, JSONObject sendMsgCache, JSONArray chunkArray, ArrayList<JSONArray> chunks) {
		if (chunks == null) {
			return;
		}
		// If this is the only chunk left, sending it empties the queue, so the cache is cleared
		// rather than rebuilt.
		if (chunks.size() == 1) {
			ReportUploader.cache = null;
			ReportUploader.clearCache(ctx);
			return;
		}

		if (chunkArray == null) {
			return;
		}
		if (chunks.size() > 1) {
			// Removes the chunk by identity, because JSONArray does not override equals, then
			// saves the other chunks as one array.
			chunks.remove(chunkArray);
			JSONArray cacheArray = new JSONArray();
			for (int i = 0; i < chunks.size(); ++i) {
				JSONArray chunk = chunks.get(i);
				for (int j = 0; j < chunk.length(); ++j) {
					if (chunk.optJSONObject(j) != null) {
						cacheArray.put(chunk.optJSONObject(j));
					}
				}
			}
			try {
				sendMsgCache.put(strings[14], cacheArray);
			} catch (JSONException e) {}
			ReportUploader.cache = sendMsgCache;
			ReportUploader.writeCacheFile(ctx, strings[7], sendMsgCache);
		}
	}

	/**
	 * Puts the fields shared by every request. It returns false when the start time is 0 or the
	 * app key is empty, and fields already put stay in the object.
	 */
	private static boolean fillCommonFields(JSONObject sendMsgCache, Context ctx) throws JSONException {
		sendMsgCache.put(strings[32], "");
		long serviceStartTime = PushUtils.getServiceStartTime(ctx);
		if (serviceStartTime == 0) {
			Logger.error();
			return false;
		}
		sendMsgCache.put(strings[33], serviceStartTime);
		String appKey;
		if (StringUtil.isEmpty(appKey = PushUtils.getAppKey(ctx))) {
			Logger.error();
			return false;
		}
		sendMsgCache.put(strings[30], appKey);
		sendMsgCache.put(strings[31], strings[34]);
		return true;
	}

	/**
	 * Overwrites the named private file with the JSON text, or with an empty string for null. It
	 * returns false for an empty name, a null context or a write error.
	 */
	public static boolean writeCacheFile(Context ctx, String cacheName, JSONObject sendMsgCache) {
		if (StringUtil.isEmpty(cacheName)) {
			Logger.debug();
			return false;
		}
		String cacheDesc = cacheName.equals(strings[7]) ? strings[4] : strings[8];
		if (ctx == null) {
			Logger.debug();
			return false;
		}
		synchronized (ReportUploader.lock) {
			String data = "";
			//转化json数据
			if (sendMsgCache != null) {
				data = sendMsgCache.toString();
				if (cacheName.equals(strings[7])) {
					try {
						String logMsg = strings[9] + sendMsgCache.toString(1);
						Logger.verbose();
					} catch (Exception e) {
						String logMsg = strings[9] + sendMsgCache.toString();
						Logger.verbose();
					}
				}
			}
			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE truncates an existing file, so each write replaces the whole cache
				// rather than appending.
				fos = ctx.openFileOutput(cacheName, Context.MODE_PRIVATE);
				fos.write(data.getBytes(strings[6]));
			} catch (FileNotFoundException e) {
				Logger.debug();
				return false;
			} catch (UnsupportedEncodingException e) {
				Logger.debug();
				return false;
			} catch (IOException e) {
				Logger.debug();
				return false;
			} finally {
				ReportUploader.closeQuietly(fos);
			}
			return true;
		}
	}

	/**
	 * Returns the parsed object, or null for an empty name, a null context, a missing or
	 * unreadable file, empty text or invalid JSON.
	 */
	public static JSONObject readCacheFile(Context ctx, String cacheName) {
		JSONObject cacheData;
		FileInputStream fis;
		if (cacheName == null || cacheName.length() <= 0) {
			Logger.debug();
			return null;
		}

		String cacheDesc = cacheName.equals(strings[7]) ? strings[4] : strings[8];
		if (ctx == null) {
			Logger.debug();
			return null;
		}
		fis = null;
		cacheData = null;
		try {
			fis = ctx.openFileInput(cacheName);
			// Sizes the buffer from available() plus one byte and fills it with a single read
			// call.
			byte[] buffer = new byte[fis.available() + 1];
			fis.read(buffer);
			String content = new String(buffer, strings[6]);
			if (StringUtil.isEmpty(content)) {
				Logger.debug();
				return null;
			}
			cacheData = new JSONObject(content);
		} catch (FileNotFoundException e) {
			Logger.debug();
			return null;
		} catch (IOException e) {
			Logger.debug();
			return null;
		} catch (JSONException e) {
			Logger.debug();
			return null;
		} finally {
			ReportUploader.closeQuietly(fis);
		}
		return cacheData;
	}
}
