package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.util.ReportUploader;
import cn.jpush.android.util.PreferenceStore;
import cn.jpush.android.util.ProcessUtil;
import cn.jpush.android.util.StringUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session analysis.
 * This class collects page sessions and the time spent on each page.
 * It needs to add to a page as shown below:
 *     SessionTracker.getInstance().startPage(context, pageName)
 *     SessionTracker.getInstance().endPage(context, pageName)
 */

public class SessionTracker { 
	
	private ExecutorService executor;
	private static volatile SessionTracker instance;
	static final String TAG = SessionTracker.class.getSimpleName();

	// Encoded message and key strings, decoded once when the class is loaded
	static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};
	    
	// For page evaluation
	private String pageName;
	String sessionId;
	ArrayList<PageRecord> records;
	long intervalSeconds;
	long startTime;
	long endTime;
	boolean shouldReport;
	boolean firstLaunch;
	boolean cacheLoadPending;
	private boolean started;
	private boolean enabled;
	/**
	 * Set when onResume is called; cleared by ActivityLifecycleListener when an activity is paused.
	 */
	public static boolean activityMode;
	/**
	 * Set when onPause is called; cleared by ActivityLifecycleListener when an activity is resumed.
	 */
	public static boolean pauseMode;
	private WeakReference<JSONObject> cachedRef;
    JSONObject cachedData;
    Object lock;
	
	/**
	 * Set interval in seconds for a session.
	 * When navigating between pages, if the interval (in seconds) is bigger than this value, new session will be created.
	 * @param seconds the interval limit
	 */
	public final void setIntervalSeconds(long seconds) {
		this.intervalSeconds = seconds;
	}
	
	/**
	 * Enable or disable the session analyzing function
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	/**
	 * Return the singleton instance of the SessionTracker
	 */
	public static SessionTracker getInstance() {
		if (instance == null) {
			synchronized (SessionTracker.class) {
				if (instance == null) {
					instance = new SessionTracker();
				}
			}
		}
		return instance;
	}
	
	private SessionTracker() {
		this.executor = Executors.newSingleThreadExecutor();
		this.pageName = null;
		this.sessionId = null;
		this.records = new ArrayList<PageRecord>();
		this.intervalSeconds = 30;
		this.startTime = 0;
		this.endTime = 0;
		this.shouldReport = false;
		this.firstLaunch = true;
		this.cacheLoadPending = true;
	    this.started = false;
	    this.enabled = true;
	    this.cachedRef = null;
	    this.cachedData = null;
	    this.lock = new Object();
	}	
	
	
	/**
	 * Enter the view of the page
	 * @param context Context in which the page is shown, usually the current activity
	 * @param pageName The name of the page
	 */
	public final void startPage(Context context, String pageName) {
		
		if (started) {
			Logger.e(TAG, STRINGS[2]);
		} else {
			started = true;
			this.pageName = pageName;
			this.startTime = System.currentTimeMillis();
			try {
				this.executor.execute(new StartPageTask(this, context));
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * Leave the view of the page
	 * The page name must be the same as the one you use in startPage.
	 * @param context Context in which the page is shown, usually the current activity
	 * @param pageName The name of the page
	 */
	public final void endPage(Context context, String pageName) {
		
		if (!started) {
  		    Logger.e(TAG, STRINGS[1]);
		} else {
			started = false;
		
			if (this.pageName == null || !this.pageName.equals(pageName)) {
				Logger.e(TAG, STRINGS[0]);
			} else {
				endTime = System.currentTimeMillis();
        		long seconds = (endTime - startTime) / 1000;
			
				PageRecord r = new PageRecord(this.pageName, seconds);
				synchronized (lock) {
					records.add(r);
				}
			
				try {
					this.executor.execute(new EndPageTask(this, context));
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	/**
	 * Call this method on the page's onResume().
	 * The page name comes from the full class name of this page.
	 * @param context Context in which the page is shown, usually the current activity
	 */
	public final void onResume(Context context) {
		if (!checkContext(context, STRINGS[3])) return;
		
		SessionTracker.activityMode = true;
		if (started) {
			Logger.e(TAG, STRINGS[2]);
		} else {
			started = true;
			startTime = System.currentTimeMillis();
			pageName = context.getClass().getName();
			
			try {
				executor.execute(new ResumeTask(this, context));
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Call this method on the page's onPause().
	 * The page name comes from the full class name of this page.
	 * @param context Context in which the page is shown, usually the current activity
	 */
	public final void onPause(Context context) {
		if (!checkContext(context, STRINGS[12])) return;
		
		SessionTracker.pauseMode = true;
		if (!started) {
			Logger.e(TAG, STRINGS[1]);
		} else {
			started = false;

			if (this.pageName == null || !this.pageName.equals(context.getClass().getName())) {
	  		    Logger.warn();
			} else {
				endTime = System.currentTimeMillis();
        		long seconds = (endTime - startTime) / 1000;

        		PageRecord r = new PageRecord(pageName, seconds);
        		synchronized (lock) {
        			records.add(r);
        		}
        		
        		try {
        			executor.execute(new PauseTask(this, context));
        		} catch (Exception e) {
        		}
			}
		}
	}
	
	
	/**
	 * Call this method on the page's onStop().
	 * The page name comes from the full class name of this page.
	 * @param context Context in which the page is shown, usually the current activity
	 */
	public final void onStop(Context context) {
		try {
			if (this.pageName == null || !started) {
				return;
			}
			
			endTime = System.currentTimeMillis();
    		long seconds = (endTime - startTime) / 1000;
    		
    		PageRecord r = new PageRecord(pageName, seconds);
    		synchronized (lock) {
    			records.add(r);
    		}

    		try {
    			this.executor.execute(new StopTask(this, context));
    		} catch (Exception e) {
    		}
		} catch (Exception ex) {
		}
	}
	
	
	private boolean checkContext(Context context, String funcName) {
        if (!enabled) {
        	Logger.warn();
        	return false;
        }
        
        if (context == null) {
  		    Logger.warn();
			return false;
		}
		
		if (context instanceof Application) {
			Logger.d(TAG, STRINGS[19]);
			throw new IllegalArgumentException(STRINGS[20]);
		}
		if (!isCalledFromActivity(funcName)) {
			throw new SecurityException(STRINGS[21]);
		}
		return true;
	}
	
	
	private static void putProcessInfo(JSONObject obj) throws JSONException {	    	
        String proc = ProcessUtil.getProcessInfo();
        String splitProc[] = proc.split("");
        String appSn = splitProc[0];
        String pidSn = splitProc[1];
    	obj.put(STRINGS[17], appSn);
    	obj.put(STRINGS[18], pidSn);
    }


	private JSONObject buildPageInfo(Context context, long timeMillis) {
		
		PreferenceStore.getInstance().putLong(context, STRINGS[11], startTime);
		StringBuilder sb = new StringBuilder();
     	String appKey = PushUtils.getAppKey(context);
     	if (!StringUtil.isEmpty(appKey)) {
     		sb.append(appKey);
     	}
     	String imei = PushUtils.getUniqueId(context);
     	if (!StringUtil.isEmpty(imei)) {
     	    sb.append(imei);
     	}
     	sb.append(timeMillis);
     	sessionId = PushUtils.digestToHex(sb.toString());
     	PreferenceStore.getInstance().putString(context, STRINGS[9], sessionId);
     	
		JSONObject pageInfo = new JSONObject();
		try {
			putProcessInfo(pageInfo);
			pageInfo.put(STRINGS[8], timeMillis / 1000);
			pageInfo.put(STRINGS[9], sessionId);
			pageInfo.put(STRINGS[5], STRINGS[10]);
			return pageInfo;
		} catch (JSONException e) {
			return null;
		}
	}
	
	
	final JSONObject getCachedData(Context context) {
    	if (cachedData == null) {
    		cachedData = ReportUploader.readCacheFile(context, STRINGS[4]);
    	}
    	return cachedData;
    }
	
	
	private static boolean isCalledFromActivity(String funcName) {
		
		boolean valid = false;
		StackTraceElement[] trace = new Throwable().getStackTrace();
		
		if (trace.length >= 2) {
			try { 
				for (int i = 0; i < trace.length; i++) {
					StackTraceElement element = trace[i];
					if (element.getMethodName().equals(funcName)) {
						Class<?> elementClass = Class.forName(element.getClassName());
						while (elementClass.getSuperclass() != null) {
							if (elementClass.getSuperclass() == Activity.class) {
								valid = true;
								break;
							}
							elementClass = elementClass.getSuperclass();
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		
		return valid;
	}


	/**
	 * Decides whether a new session starts; if so, builds the page info and reports it
	 * together with the cached data of the previous session.
	 */
	static void handleStart(SessionTracker tracker, Context context) {
		boolean newSession = true;
		if (tracker.firstLaunch) {
			tracker.firstLaunch = false;
			Logger.info();
			long lastEndTime = PreferenceStore.getInstance().getLong(context, STRINGS[6], -1L);
			if (lastEndTime != -1L && tracker.startTime - lastEndTime <= tracker.intervalSeconds * 1000L) {
				newSession = false;
			}
		} else if (tracker.startTime - tracker.endTime <= tracker.intervalSeconds * 1000L) {
			newSession = false;
		}
		tracker.shouldReport = newSession;
		if (tracker.shouldReport) {
			Logger.info();
			JSONArray array = new JSONArray();
			JSONObject pageInfo = tracker.buildPageInfo(context, tracker.startTime);
			if (pageInfo != null) {
				array.put(pageInfo);
			}
			JSONObject cached;
			synchronized (tracker.lock) {
				cached = tracker.getCachedData(context);
				if (cached != null && cached.length() > 0) {
					try {
						cached.put(STRINGS[5], STRINGS[7]);
						cached.put(STRINGS[8], System.currentTimeMillis() / 1000L);
					} catch (Exception e) {
					}
					ReportUploader.writeCacheFile(context, STRINGS[4], null);
					tracker.cachedData = null;
					tracker.records = new ArrayList<PageRecord>();
				}
			}
			if (cached != null && cached.length() > 0) {
				array.put(cached);
			}
			ReportUploader.upload(context, array);
			return;
		}
		tracker.sessionId = PreferenceStore.getInstance().getString(context, STRINGS[9], null);
	}


	/**
	 * Stores the end time and writes the collected page durations to the cache.
	 */
	static void handleEnd(SessionTracker tracker, Context context) {
		if (context != null) {
			synchronized (tracker.lock) {
				PreferenceStore.getInstance().putLong(context, STRINGS[6], tracker.endTime);
				PreferenceStore.getInstance().putLong(context, STRINGS[15], tracker.endTime);
				if (tracker.cacheLoadPending) {
					tracker.cacheLoadPending = false;
					JSONArray saved;
					if (!tracker.shouldReport && tracker.getCachedData(context) != null
							&& (saved = tracker.getCachedData(context).optJSONArray(STRINGS[16])) != null) {
						// Put the records saved earlier in front of the current ones
						ArrayList<PageRecord> list = new ArrayList<PageRecord>();
						for (int i = 0; i < saved.length(); i++) {
							try {
								JSONObject item = saved.optJSONObject(i);
								Iterator<String> keys;
								if (item != null && (keys = item.keys()).hasNext()) {
									String name = keys.next();
									long duration = item.getLong(name);
									list.add(new PageRecord(name, duration));
								}
							} catch (Exception e) {
								e.getMessage();
								Logger.error();
							}
						}
						list.addAll(tracker.records);
						tracker.records = new ArrayList<PageRecord>();
						tracker.records.addAll(list);
					}
				}
				JSONObject data = tracker.getCachedData(context);
				if (data == null) {
					data = new JSONObject();
				}
				JSONArray array = new JSONArray();
				for (int i = 0; i < tracker.records.size(); i++) {
					PageRecord record = tracker.records.get(i);
					JSONObject item = new JSONObject();
					try {
						item.put(record.pageName, record.duration);
						array.put(item);
					} catch (JSONException e) {
					}
				}
				if (array.length() > 0) {
					try {
						data.put(STRINGS[16], array);
					} catch (JSONException e) {
					}
				}
				if (data.length() > 0) {
					try {
						long sessionStart = PreferenceStore.getInstance().getLong(context, STRINGS[11], 0L);
						long seconds = (tracker.endTime - sessionStart) / 1000L;
						data.put(STRINGS[14], seconds);
						data.put(STRINGS[8], System.currentTimeMillis() / 1000L);
						data.put(STRINGS[9], tracker.sessionId);
						putProcessInfo(data);
					} catch (Exception e) {
					}
					tracker.cachedData = data;
					if (tracker.cachedData != null) {
						try {
							ReportUploader.trimCache(context, tracker.cachedData.toString().getBytes(STRINGS[13]).length);
						} catch (UnsupportedEncodingException e) {
						}
					}
					ReportUploader.writeCacheFile(context, STRINGS[4], data);
				}
			}
		}
	}


	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 2;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
