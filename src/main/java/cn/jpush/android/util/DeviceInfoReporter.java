/*
 * Gathers app and device details into a string map, compares it with the last map seen, and
 * uploads it as one JSON message when it differs. reportDeviceInfo drives the flow:
 * collectDeviceInfo builds the fresh map, the static cachedInfo holds the previous map (loaded
 * once per process from a private preferences file), and saveInfo writes each new map back to that
 * file. After the comparison, any pending payload from ReportCache is sent with the current map
 * attached, whether or not the map changed.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.jpush.android.api.ReportCache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter {
    /**
     * Decoded once at class load; each index serves both as a preferences key and as a JSON field
     * name, so the stored copy and the uploaded message use the same keys.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
	private static final String TAG = DeviceInfoReporter.class.getSimpleName();
    /**
     * Null until the first reportDeviceInfo call in this process fills it from preferences; after
     * that it is replaced by each map that differs from it.
     */
    private static Map<String, String> cachedInfo = null;

    // 字符串按位异或解码
    private static String decode(String s) {
        // Each char is XORed with a key picked by its index modulo 5, e.g. index 7 gives 7 % 5 = 2
        // and key 21; applying the same XOR again restores the input, and interning makes equal
        // results share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Reads each value into a local first and puts only non-empty ones into the map, so the set of
     * keys in the result varies with what the device and manifest provide.
     */
    private static Map<String, String> collectDeviceInfo(Context context) {
        String romNumber = null;
        String refer = null;
        String appVersionName = null;
        String appVersionCode = null;
        String resolution = null;
        String androidPlatform = null;
        String androidVersion = null;
        String systemModel = null;
        String systemTimeZone = null;
        String systemLang = null;
        String pkgName = null;
        String design = null;
        Map<String, String> info = new HashMap<String, String>();
        PackageManager pm = context.getPackageManager();
        pkgName = context.getPackageName();

        // One try covers every lookup: an exception stops at the failing step, values read before
        // it are kept and those after it stay null and are left out.
        try {
            romNumber = PushUtils.readFileContent();
            resolution = PushUtils.getScreenSize(context);
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if (null != ai && null != ai.metaData) {
                refer = ai.metaData.getString(STRINGS[15]);
                design = ai.metaData.getString(STRINGS[16]);
            }
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            appVersionCode = "" + pi.versionCode;
            // The STRINGS[17] pattern is removed as a regex; a null versionName stays null and is
            // then omitted.
            appVersionName = pi.versionName == null ? null : pi.versionName.replaceAll(STRINGS[17], "");
            androidVersion = Build.VERSION.SDK_INT + "";
            androidPlatform = STRINGS[18];
            systemModel = Build.MODEL;
            Locale locale = context.getResources().getConfiguration().locale;
            systemLang = locale.toString();
            // The raw offset ignores daylight time and integer division truncates toward zero, so
            // +5:30 (19800000 ms) gives 5 and -3:30 (-12600000 ms) gives -3.
            long gmtOffset = TimeZone.getDefault().getRawOffset() / 3600000L;
            if (gmtOffset > 0) {
                systemTimeZone = "" + gmtOffset;
            } else if (gmtOffset < 0) {
                systemTimeZone = "" + gmtOffset;
            } else {
                systemTimeZone = gmtOffset + "";
            }
        } catch (Exception e) {
        	Logger.error();
        }

        // Skipping empty values keeps absent keys out of the map, so equals in reportDeviceInfo
        // sees a missing key as a difference.
        if (!StringUtil.isEmpty(romNumber)) {
            info.put(STRINGS[5], romNumber);
        }
        if (!StringUtil.isEmpty(resolution)) {
            info.put(STRINGS[4], resolution);
        }
        if (!StringUtil.isEmpty(refer)) {
            info.put(STRINGS[6], refer);
        }
        if (!StringUtil.isEmpty(design)) {
            info.put(STRINGS[11], design);
        }
        if (!StringUtil.isEmpty(appVersionName)) {
            info.put(STRINGS[0], appVersionName);
        }

        if (!StringUtil.isEmpty(appVersionCode)) {
            info.put(STRINGS[3], appVersionCode);
        }

        if (!StringUtil.isEmpty(androidVersion)) {
            info.put(STRINGS[13], androidVersion);
        }

        if (!StringUtil.isEmpty(systemLang)) {
            info.put(STRINGS[1], systemLang);
        }

        if (!StringUtil.isEmpty(systemTimeZone)) {
            info.put(STRINGS[12], systemTimeZone);
        }

        if (!StringUtil.isEmpty(androidPlatform)) {
            info.put(STRINGS[14], androidPlatform);
        }

        if (!StringUtil.isEmpty(systemModel)) {
            info.put(STRINGS[8], systemModel);
        }

        return info;
    }

    /**
     * Writes each key present in the map; keys absent from it are not removed, so earlier values
     * for them stay in the file.
     */
    private static void saveInfo(Context context, Map<String, String> info) {
        if (null == info) {
            return;
        }
        SharedPreferences sp = null;
        Set<String> set = info.keySet();
        if (null != set && set.size() > 0) {
            sp = context.getSharedPreferences(STRINGS[10], Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            for (String key : set) {
                editor.putString(key, info.get(key));
            }
            // commit writes synchronously, so the stored copy is on disk before reportDeviceInfo
            // builds and uploads the message.
            editor.commit();
        }
    }

    /**
     * Does nothing when collection yields an empty map; otherwise it compares with the cache,
     * uploads on change, then forwards any pending ReportCache payload with the current map
     * attached.
     */
    public static void reportDeviceInfo(Context context) {
        Logger.debug();
        Map<String, String> info = collectDeviceInfo(context);

        if (null != info && !info.isEmpty()) {
            // Preferences are read only while the static field is null, i.e. once per process;
            // later calls compare against memory alone.
            if (null == cachedInfo) {
                //1.读取缓存数据
                Map<String, String> cachedInfo = new HashMap<String, String>();
                SharedPreferences sp = context.getSharedPreferences(STRINGS[10], Context.MODE_PRIVATE);
                String romNumber = sp.getString(STRINGS[5], null);
                String resolution = sp.getString(STRINGS[4], null);
                String refer = sp.getString(STRINGS[6], null);
                String appVersionCode = sp.getString(STRINGS[3], null);
                String appVersionName = sp.getString(STRINGS[0], null);
                String systemLang = sp.getString(STRINGS[1], null);
                String systemTimeZone = sp.getString(STRINGS[12], null);
                String androidVersion = sp.getString(STRINGS[13], null);
                String androidPlatform = sp.getString(STRINGS[14], null);
                String systemModel = sp.getString(STRINGS[8], null);
                String design = sp.getString(STRINGS[11], null);

                if (!StringUtil.isEmpty(romNumber)) {
                    cachedInfo.put(STRINGS[5], romNumber);
                }
                if (!StringUtil.isEmpty(resolution)) {
                    cachedInfo.put(STRINGS[4], resolution);
                }
                if (!StringUtil.isEmpty(refer)) {
                    cachedInfo.put(STRINGS[6], refer);
                }
                if (!StringUtil.isEmpty(design)) {
                    cachedInfo.put(STRINGS[11], design);
                }
                if (!StringUtil.isEmpty(appVersionCode)) {
                    cachedInfo.put(STRINGS[3], appVersionCode);
                }
                if (!StringUtil.isEmpty(appVersionName)) {
                    cachedInfo.put(STRINGS[0], appVersionName);
                }
                if (!StringUtil.isEmpty(systemLang)) {
                    cachedInfo.put(STRINGS[1], systemLang);
                }
                if (!StringUtil.isEmpty(systemTimeZone)) {
                    cachedInfo.put(STRINGS[12], systemTimeZone);
                }
                if (!StringUtil.isEmpty(androidVersion)) {
                    cachedInfo.put(STRINGS[13], androidVersion);
                }
                if (!StringUtil.isEmpty(androidPlatform)) {
                    cachedInfo.put(STRINGS[14], androidPlatform);
                }
                if (!StringUtil.isEmpty(systemModel)) {
                    cachedInfo.put(STRINGS[8], systemModel);
                }
                // Publishes the map built in the local variable of the same name to the static
                // field used by the comparison below.
                DeviceInfoReporter.cachedInfo = cachedInfo;
            }

            //2.判断有没有更新
            boolean changed = false;
            // A missing or empty cache, as on the first run with no stored file, counts as a
            // change so the map is uploaded.
            if (null != cachedInfo && !cachedInfo.isEmpty()) {
                //无变化
                if (info.equals(cachedInfo)) {
                    changed = false;
                } else {
                    changed = true;
                }
            } else { //第一次运行会走这个分支
                changed = true;
            }

            //3.有变化，上报
            if (changed) {
                // The memory and stored copies are updated before the message is built, so the
                // next call compares against this map.
                cachedInfo = info;
                saveInfo(context, info);
                try {
                    JSONObject message = new JSONObject(info);
                    // The timestamp is in whole seconds: 12345678 ms gives 12345.
                    message.put(STRINGS[7], System.currentTimeMillis() / 1000L);
                    message.put(STRINGS[2], STRINGS[9]);
                    ReportUploader.uploadOne(context, message);
                } catch (JSONException je) {
                	Logger.error();
                	// Returning here also skips the pending ReportCache upload below.
                	return;
                }
            }
            
            //有待上报的自定义内容时，附带设备信息一起上报
            JSONObject content = ReportCache.getInstance().getPending(context);
            // The current map is attached under STRINGS[9] whether or not it changed; a failed put
            // is ignored and the payload is still sent.
            if (content != null) {
				JSONObject customJson = new JSONObject(info);
				if (customJson != null && customJson.length() > 0) {
					try {
						content.put(STRINGS[9], customJson);
					} catch (JSONException e) {
					}
				}
                // The pending entry is cleared only after uploadOne returns.
                ReportUploader.uploadOne(context, content);
                ReportCache.clear(context);
            }
        }
    }
}
