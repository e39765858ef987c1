/*
 * Downloads the file of one push message over HTTP into a directory that the message chooses,
 * retrying until it succeeds, is stopped or runs out of attempts, and checks the result by length
 * and MD5. The constructor runs the whole retry loop on the calling thread and calls downloadFile
 * once per attempt. downloadFile picks one of three paths from the total length remembered in the
 * shared Bundle under the URL and from the file already on disk. The read loops publish byte
 * counts in downloadedBytes and totalBytes, and the cancelled flag and the static running flag end
 * the work early. Outcomes reach the TaskListener as onDownloadFinished or as onDownloadStopped
 * with a code.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.FileDeleter;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.Md5Verifier;
import cn.jpush.android.util.SdkDirectories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Each instance handles a single message, and all of its work happens inside the constructor, so a
 * constructed task has already finished, stopped or given up.
 */
public final class DownloadTask {
	/**
	 * Created in the constructor on the main looper with the listener; every exit from the retry
	 * loop clears its pending messages.
	 */
	ProgressHandler progressHandler = null;

	/**
	 * Bytes written so far, updated after each 1024-byte buffer; on the resume path the count
	 * includes the offset already on disk.
	 */
	long downloadedBytes = 0L;

	/**
	 * Expected file size for the current attempt: the parsed length on a fresh download, or the
	 * parsed length plus the offset on a resume.
	 */
	long totalBytes = 0L;

	/**
	 * Checked before each buffer write; when it is set mid-transfer the read loop throws, the
	 * attempt returns 2, and the next pass of the retry loop reports stop code 1.
	 */
	public volatile boolean cancelled = false;

	/**
	 * Maps a URL to the full length seen on its last fresh download. A positive entry makes
	 * downloadFile resume instead of starting over, and the entry is removed on success or when
	 * the lengths no longer match.
	 */
	private Bundle progressStore;

	/**
	 * Static, so clearing it halts the retry loop of every task at its next iteration, where each
	 * task reports stop code 1.
	 */
	public static volatile boolean running = true;

	/**
	 * Filled once by the static block; entries are used by index as log text, header names and
	 * values, and the client charset.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		// Each entry is decoded once at class load, so later lookups cost only an array read.
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	/**
	 * Applies a position-keyed XOR: each character is XORed with one of five fixed keys picked by
	 * its index mod 5, so the same input always gives the same output; interning lets equal
	 * results share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 89;
				break;
			case 1:
				key = 65;
				break;
			case 2:
				key = 17;
				break;
			case 3:
				key = 61;
				break;
			default:
				key = 103;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public DownloadTask(Context context, PushMessage pushMessage,
			Bundle progressStore, TaskListener taskListener, int downloadLevel) {
		Logger.verbose();
		int tryTimes = 0; // 尝试下载次数不能超过 3 次
		int status = 0;
		this.cancelled = false;
		this.progressStore = progressStore;

		// Bound to the main looper, so its messages run on the main thread while this loop blocks
		// the calling thread; the first message is queued 2 s out.
		this.progressHandler = new ProgressHandler(this, context.getMainLooper(), taskListener);
		progressHandler.sendEmptyMessageDelayed(0, 2000L);

		// Two budgets limit the loop. pushMessage.retryCount is decremented after every attempt,
		// and tryTimes grows only on status 2 (file rejected and deleted). Status -1 and 0 wait 3
		// s and retry, 1 ends quietly, -3 stops with code 3, and any other status stops with code
		// 2.
		while (true) {
			// Checked before the cancel flag, so a global stop also sets cancelled.
			if(!running){                                                         // 停止下载时,取消任务并通知监听器
				Logger.info();
				progressHandler.removeCallbacksAndMessages(null);
				this.cancelled = true;
				taskListener.onDownloadStopped(1);
				break;
			}

			if (this.cancelled) {
				Logger.info();
				this.progressHandler.removeCallbacksAndMessages(null);
				taskListener.onDownloadStopped(1);
				break;
			} else if (pushMessage.retryCount == 0) {
				Logger.warn();
				if (taskListener != null) {
					this.cancelled = true;
					DownloadService.downloadingMessages.remove(pushMessage);
					this.progressHandler.removeCallbacksAndMessages(null);
					taskListener.onDownloadStopped(2);
				}
				break;
			} else if (tryTimes < 3) {
				status = downloadFile(context, taskListener, pushMessage);
				if (pushMessage.retryCount == -1) { // no length was read: the count for a file of unknown size
					pushMessage.retryCount = calcRetryCount(-1L);
				}
				// The decrement comes after the possible reset, so an unknown-size file starts at
				// 11 and has 10 left after its first try.
				pushMessage.retryCount--;
				if (status == -1) { // IOException error
					new StringBuilder(STRINGS[23]).append(pushMessage.retryCount).toString();
					Logger.debug();
					try { // 下载发生错误等待 3 秒钟
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
						// 忽略中断，继续重试
					}
				} else if (status == 0) {
					new StringBuilder(STRINGS[21]).append(pushMessage.retryCount).toString();
					Logger.debug();
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
						// 忽略中断，继续重试
					}
				} else if (status == 1) {
					// Success was already reported to the listener inside downloadFile, so nothing
					// more is sent here.
					Logger.debug();
					this.progressHandler.removeCallbacksAndMessages(null);
					this.cancelled = true;
					break;
				} else if (status == 2) {
					new StringBuilder(STRINGS[22]).append(pushMessage.retryCount).toString();
					Logger.debug();
					// tryTimes never resets, so after three rejected files the final else stops
					// with code 2 even if retryCount remains.
					tryTimes++;
				} else if (status == -3) {
					this.cancelled = true;
					DownloadService.downloadingMessages.remove(pushMessage);
					this.progressHandler.removeCallbacksAndMessages(null);
					taskListener.onDownloadStopped(3);
					break;
				} else {
					Logger.debug();
					this.cancelled = true;
					DownloadService.downloadingMessages.remove(pushMessage);
					this.progressHandler.removeCallbacksAndMessages(null);
					taskListener.onDownloadStopped(2);
					break;
				}
			} else {
				Logger.warn();
				if (taskListener != null) {
					this.cancelled = true;
					DownloadService.downloadingMessages.remove(pushMessage);
					this.progressHandler.removeCallbacksAndMessages(null);
					taskListener.onDownloadStopped(2);
				}
				break;
			}

		}

	}

	/**
	 *
	 * @return int: -1 -> 可重试 IOException error 0 -> 可重试 1 ->
	 *         成功下载 2 -> 重新下载 -2 -> 下载失败 -3 -> 文件不存在(404)
	 */
	private int downloadFile(final Context context,
			final TaskListener taskListener, final PushMessage pushMessage) {
		// Starts at 0, so a resume attempt that ends without a definite outcome (length mismatch,
		// a 416 response, a null response or a null stream) is retried.
		int status = 0;
		File saveFile = null;
		String url = pushMessage.getUrl();
		String dirPath = "";
		String fileName = "";

		String checkMd5 = pushMessage.getMd5();

		// The message decides both directory and name: the SDK dir adds a fixed suffix to the
		// message id, the cache dir uses the bare id, and the data dir uses a per-message
		// directory plus the URL's extension.
		if (pushMessage.savesToSdkDir()) {
			dirPath = SdkDirectories.getSdkDir(context);
			fileName = pushMessage.messageId + STRINGS[11];
		} else if (pushMessage.savesToCacheDir()) {
			dirPath = SdkDirectories.getSdkCacheDir(context);
			fileName = pushMessage.messageId;
		} else if (pushMessage.savesToDataDir()) {
			dirPath = SdkDirectories.getDataDir(context, pushMessage.messageId);
			fileName = pushMessage.messageId + FileDeleter.getExtension(pushMessage.getUrl());
		}
		// If no storage branch matched, dirPath stays empty and the attempt fails with -2, which
		// stops the task with code 2.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dirPath)
				|| TextUtils.isEmpty(fileName)) {
			new StringBuilder(STRINGS[4]).append(url)
					.append(STRINGS[6]).append(dirPath)
					.append(STRINGS[2]).append(fileName).toString();
			Logger.error();
			return -2;
		}
		new StringBuilder(STRINGS[3]).append(url)
				.append(STRINGS[10]).append(dirPath)
				.append(STRINGS[8]).append(fileName).toString();
		Logger.info();
		File downloadDir = new File(dirPath);
		if (!downloadDir.isDirectory()) {
			downloadDir.mkdirs();
		}

		// -1 means no length is remembered for this URL. Together with the file on disk this picks
		// the path: no length and no non-empty file downloads from scratch, no length but a
		// non-empty file only checks that file, and a positive length resumes.
		long downloadSize = this.progressStore.getLong(url, -1L);
		if (downloadSize <= 0L) {
			saveFile = new File(dirPath, fileName);
			if ((!saveFile.exists()) || (saveFile.length() <= 0L)) {
				Logger.verbose();
				// -1 leaves out the offset header, so the server is asked for the whole file.
				HttpGet request = createRequest(url, -1L);
				DefaultHttpClient client = createHttpClient();
				HttpResponse response = null;
				HttpEntity entity = null;
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				BufferedOutputStream out = null;
				InputStream is = null;
				try {
					response = client.execute(request);
					if (response == null) {
						Logger.warn();
						return 0;
					}
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						entity = response.getEntity();
						if (entity.isStreaming()) {
							long length = parseContentLength(response);

							// Stored before any byte is read, so if this attempt is interrupted
							// the next call sees a positive length and resumes from the partial
							// file.
							this.progressStore.putLong(url, length);
							// Resets the budget from the real size; a 25 MiB file gives 22 before
							// the constructor subtracts one.
							pushMessage.retryCount = calcRetryCount(length);
							is = entity.getContent();
							if (is != null) {
								int readLength = -1;
								long totalLength = 0L;
								bis = new BufferedInputStream(is);

								byte[] buf = new byte[1024];
								// Clears any zero-length leftover so the write starts from an
								// empty file.
								saveFile.delete();
								saveFile.createNewFile();
								fos = new FileOutputStream(saveFile);
								out = new BufferedOutputStream(fos);

								while ((readLength = bis.read(buf)) != -1) {
									if (this.cancelled) {
										Logger.warn();
										throw new DownloadException(
												STRINGS[5]);
									}

									out.write(buf, 0, readLength);
									totalLength += readLength;
									this.downloadedBytes = totalLength;
									this.totalBytes = length;
								}
								out.flush();

								// Both the byte count and the MD5 must match. A mismatched file is
								// deleted and 2 is returned, or -2 if it cannot be deleted, so a
								// bad file is never reported as finished.
								if (saveFile != null
										&& saveFile.length() == length
										&& Md5Verifier.verify(checkMd5,
												saveFile)) {
									this.progressStore.remove(url);
									if (taskListener != null) {
										taskListener.onDownloadFinished(
												saveFile.getAbsolutePath(), false);
									}
									status = 1;
								} else {
									Logger.warn();
									if (!saveFile.delete()) {
										Logger.error();
										status = -2;
									} else {
										status = 2;
									}
								}
							} else {
								Logger.warn();
								status = 0;
							}
						} else {
							status = -2;
							Logger.error();
						}
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						new StringBuilder(STRINGS[7]).append(url).toString();
						Logger.debug();
						status = -3;
					} else {
						new StringBuilder(STRINGS[9]).append(statusCode).toString();
						Logger.warn();
						status = -2;
					}
				} catch (NumberFormatException e) {
					Logger.failure();
					status = -2;
				} catch (ClientProtocolException e) {
					Logger.failure();
					status = -2;
				} catch (IllegalStateException e) {
					Logger.failure();
					status = -2;
				} catch (FileNotFoundException e) {
					Logger.failure();
					status = -2;
				} catch (IOException e) {
					Logger.ioFailure();
					status = -1;
				} catch (DownloadException e) {
					Logger.downloadFailure();
					status = this.cancelled ? 2 : -2; // a cancel ends at the loop's check as a stop
				} finally {
					closeQuietly(is, bis, fos, out, entity);
					client.getConnectionManager().shutdown();
				}
				return status;
			}
			// A complete-looking file with no remembered length is only checked: the server's
			// length header is compared with the file size and MD5, and true tells the listener
			// the file was already present.
			if (saveFile.length() > 0L) {
				HttpGet request = createRequest(url, -1L);
				DefaultHttpClient client = createHttpClient();
				HttpResponse response = null;
				try {
					response = client.execute(request);
					long length = parseContentLength(response);
					if (saveFile.length() == length
							&& Md5Verifier.verify(checkMd5, saveFile)) {
						Logger.debug();
						if (taskListener != null) {
							taskListener.onDownloadFinished(
									saveFile.getAbsolutePath(), true);
						}
						return 1;
					}
					new StringBuilder(STRINGS[13]).append(saveFile.length())
							.append(STRINGS[14]).append(length).toString();
					Logger.info();
					// Deleting the stale file lets the next attempt take the fresh-download path.
					if (saveFile.delete()) {
						return 2;
					}
					Logger.error();
					return -2;
				} catch (ClientProtocolException e) {
					Logger.failure();
					return -2;
				} catch (IOException e) {
					Logger.ioFailure();
					return -1;
				} catch (DownloadException e) {
					Logger.downloadFailure();
					return -2;
				} finally {
					client.getConnectionManager().shutdown();
				}
			} else {
				Logger.error();
				return -2;
			}
		} else {
			Logger.info();
			saveFile = new File(dirPath, fileName);
			if (saveFile.exists()) {
				// The offset is the current file size, so a 400-byte file with 1000 remembered
				// requests the rest starting at byte 400.
				downloadSize = saveFile.length();
				Logger.verbose();
			} else {
				Logger.verbose();
				downloadSize = 0L;
				try {
					saveFile.createNewFile();
				} catch (IOException e) {
					Logger.failure();
					status = -2;
					return status;
				}
			}
			new StringBuilder(STRINGS[12]).append(downloadSize).toString();
			Logger.info();
			// retryCount is still -1 here when no fresh download in this task has set it, so the
			// remembered total sizes the budget instead.
			if (pushMessage.retryCount == -1) {
				Logger.debug();
				pushMessage.retryCount = calcRetryCount(this.progressStore
						.getLong(url, -1L));
			}
			HttpGet request = createRequest(url, downloadSize);
			DefaultHttpClient client = createHttpClient();
			HttpResponse response = null;
			HttpEntity entity = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			BufferedOutputStream out = null;
			InputStream is = null;
			try {
				response = client.execute(request);
				if (response != null) {
					int statusCode = response.getStatusLine().getStatusCode();
					if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_PARTIAL_CONTENT)) {
						entity = response.getEntity();
						if (entity.isStreaming()) {
							long length = parseContentLength(response);

							// The server's length counts only the bytes still to come, so it must
							// add up to the remembered total. For example, 600 sent plus 400 on
							// disk against 1000 remembered continues; any other sum means the file
							// changed.
							if (length + downloadSize == this.progressStore
									.getLong(url, -1L)) { // 继续断点下载
								is = entity.getContent();
								if (is != null) {
									bis = new BufferedInputStream(is);
									// Append mode keeps the bytes already on disk.
									fos = new FileOutputStream(saveFile, true);
									out = new BufferedOutputStream(fos);
									long totalLength = downloadSize;
									int readLength = -1;
									byte[] buf = new byte[1024];
									while ((readLength = bis.read(buf)) != -1) {
										if (this.cancelled) {
											Logger.warn();
											throw new DownloadException(
													STRINGS[5]);
										}

										out.write(buf, 0, readLength);
										totalLength += readLength;
										this.downloadedBytes = totalLength;
										this.totalBytes = (length + downloadSize);
									}
									out.flush();
									Logger.debug();
									if (saveFile != null
											&& saveFile.length() == (length + downloadSize)
											&& Md5Verifier
													.verify(checkMd5, saveFile)) {
										this.progressStore.remove(url);
										if (taskListener != null)
											taskListener.onDownloadFinished(
													saveFile.getAbsolutePath(), false);
										status = 1;
									} else {
										Logger.warn();
										if (!saveFile.delete()) {
											Logger.error();
											status = -2;
										} else {
											status = 2;
										}
									}
								} else {
									Logger.warn();
								}
							} else { // 长度不一致，不能做断点下载
								// Forgetting the length and deleting the file while status stays 0
								// makes the next attempt restart as a fresh download.
								Logger.error();
								this.progressStore.remove(url);
								if (!saveFile.delete()) {
									Logger.error();
								}
							}
						} else {
							Logger.error();
							status = -2;
						}
					} else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
						// The offset lies outside the server's file, so the resume state is
						// dropped in the same way and the attempt is retried from scratch.
						Logger.error();
						this.progressStore.remove(url);
						if (!saveFile.delete()) {
							Logger.error();
						}
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						new StringBuilder(STRINGS[7]).append(url).toString();
						Logger.debug();
						status = -3;
					} else {
						new StringBuilder(STRINGS[9]).append(statusCode).toString();
						Logger.warn();
						status = -2;
					}
				} else {
					Logger.warn();
				}
			} catch (NumberFormatException e) {
				Logger.failure();
				status = -2;
			} catch (ClientProtocolException e) {
				Logger.failure();
				status = -2;
			} catch (IllegalStateException e) {
				Logger.failure();
				status = -2;
			} catch (FileNotFoundException e) {
				Logger.failure();
				status = -2;
			} catch (IOException e) {
				Logger.ioFailure();
				status = -1;
			} catch (DownloadException e) {
				Logger.downloadFailure();
				status = this.cancelled ? 2 : -2; // a cancel ends at the loop's check as a stop
			} finally {
				closeQuietly(is, bis, fos, out, entity);
				client.getConnectionManager().shutdown();
			}
		}

		return status;
	}

	/**
	 * Closes the buffered output before the file stream so its buffer is written first, then the
	 * input streams, then consumes the entity to release the connection. Each close ignores its
	 * own IOException so the rest still run.
	 */
	private static void closeQuietly(InputStream is, BufferedInputStream bis,
			FileOutputStream fos, BufferedOutputStream out, HttpEntity entity) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds a new client per request, and each caller shuts down its connection manager in a
	 * finally block. The client uses HTTP/1.1, no TCP delay, and 30 s connect and read timeouts.
	 */
	private static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, STRINGS[24]);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}

	/**
	 * Two fixed headers go on every request. A third, holding STRINGS[15] followed by the offset,
	 * is added only for a non-negative offset, so -1 leaves it out while 0 still adds it.
	 */
	private static HttpGet createRequest(String url, long downloadSize) {
		HttpGet request = new HttpGet(url);
		request.addHeader(STRINGS[16],
				STRINGS[17]);
		request.addHeader(STRINGS[20],
				STRINGS[19]);
		if (downloadSize >= 0L)
			request.addHeader(STRINGS[18],
					STRINGS[15] + downloadSize
							+ "");
		return request;
	}

	/**
	 * Reads the first header named by STRINGS[1]. A missing header or a value of zero or less
	 * throws DownloadException, and a non-numeric value throws NumberFormatException from
	 * Long.valueOf.
	 */
	private static long parseContentLength(HttpResponse response)
			throws DownloadException
	{
		Header header = response.getFirstHeader(STRINGS[1]);
		long length = 0L;

		if (header != null) {
			length = Long.valueOf(header.getValue()).longValue();
		}

		if (length <= 0L) {
			throw new DownloadException(STRINGS[0]);
		}
		return length;
	}

	/**
	 * Integer division by 10 MiB gives whole units: under one unit (including -1) gives 10, over
	 * five gives 50, and otherwise ten per unit. The 10% bonus truncates, so 10 becomes 11, 30 MiB
	 * gives 33, and 60 MiB or more gives 55.
	 */
	private static int calcRetryCount(long size) {
		int count = 0;
		size /= 10485760L; // 10M
		if (size < 1L)
			count = 10;
		else if (size > 5L)
			count = 50;
		else {
			count = (int) (10L * size);
		}
		count = (int) (1.1D * count);
		return count;
	}

	/**
	 * True for 2 and 3, the stop codes used for failure and for not-found; code 1, used for
	 * cancels and global stops, is not terminal.
	 */
	public static boolean isTerminalState(int status) {
		boolean res = false;
		if ((2 == status) || (3 == status)) {
			res = true;
		} else {
			res = false;
		}
		return res;
	}

}
