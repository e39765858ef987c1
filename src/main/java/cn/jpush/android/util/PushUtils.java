/*
 * Collects device, network and app facts into delimited strings and JSON for registration, checks
 * that the host app declares the services, receivers, permissions and app key the push stack
 * needs, and derives a device identifier that it persists across several stores. A static
 * initializer fills a 126-entry string table through prepareChars and xorDecode, and most methods
 * take their keys, actions and log texts from it by index, so the table must be filled before any
 * other use. getUniqueId looks in the config cache, then system settings, then a file on external
 * storage, and otherwise hashes a new id and writes it to those stores, recording the path taken
 * in idSource. Shared mutable state includes ignoredValues, requiredPermissions, idSource and the
 * lazily made pushReceiver, plus a wake lock kept in the WakeLockManager singleton.
 */
package cn.jpush.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.AppConfig;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ReflectionInvoker;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.WakeLockManager;
import cn.jpush.android.ui.PushActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUtils {
    /**
     * SDK使用的无效设备Id标记
     */
    private static List<String> ignoredValues;
    /**
     * Subject compared with each signing certificate in isOfficialSignature; it is built from
     * table entry 125, so it depends on the table being filled first in the initializer.
     */
    private static final X500Principal signaturePrincipal;
    /**
     * Directory that writeIdToFile creates before writing; like the two paths below, it is the
     * external storage root plus a decoded suffix, fixed once at class load.
     */
    private static final String storageDir;
    /**
     * Backing file for getOrCreateUuid, whose first line is taken as the stored id.
     */
    private static final String idFilePath;
    /**
     * File read by readIdFromFile and recreated by writeIdToFile to hold the id from getUniqueId.
     */
    private static final String serialFilePath;
    /**
     * Ordinal of the IdType constant for the branch getUniqueId last returned through; it starts
     * at 1 and only getUniqueId updates it.
     */
    public static int idSource;
    /** The platform part of the registration info: Android release and API level. */
    public static final String platformInfo = Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;
    /**
     * Permissions checkPushSetup treats as mandatory; that method also appends the app-specific
     * permission each time it reaches that step, so repeated calls check the same name again.
     */
    private static final ArrayList<String> requiredPermissions;
    /**
     * Permissions whose absence checkPushSetup only warns about.
     */
    private static final ArrayList<String> optionalPermissions;
    /**
     * Permissions checkPushSetup warns about with an extra suffix; the last one is also the gate
     * for reading the Wi-Fi address.
     */
    private static final ArrayList<String> suggestedPermissions;
    /**
     * Single receiver instance made by registerPushReceiver and shared by all its filters, so one
     * unregisterReceiver call removes them all.
     */
    private static PushReceiver pushReceiver;
    /**
     * Decoded strings addressed by fixed index across the class; an entry's meaning comes only
     * from its position, so reordering the table changes every reference.
     */
    private static final String[] stringTable;

    static {
        // 解码混淆字符串表，并填充无效Id、路径与权限列表
        String[] table = new String[126];
        // Each entry passes through prepareChars and then xorDecode; intern() in xorDecode makes
        // equal decoded strings share one instance.
        for (int index = 0; index < table.length; index++) {
            table[index] = xorDecode(prepareChars(""));
        }
        // Assigned before anything below reads stringTable, since signaturePrincipal and two
        // permission lists index into it.
        stringTable = table;
        ignoredValues = new ArrayList<String>();
        ignoredValues.add(xorDecode(prepareChars("")));
        ignoredValues.add(xorDecode(prepareChars("")));
        ignoredValues.add(xorDecode(prepareChars("")));
        ignoredValues.add(xorDecode(prepareChars("")));
        // Needs entry 125 from the table filled just above.
        signaturePrincipal = new X500Principal(PushUtils.stringTable[125]);
        storageDir = Environment.getExternalStorageDirectory().getPath() + xorDecode(prepareChars(""));
        idFilePath = Environment.getExternalStorageDirectory().getPath() + xorDecode(prepareChars(""));
        serialFilePath = Environment.getExternalStorageDirectory().getPath() + xorDecode(prepareChars(""));
        idSource = 1;
        requiredPermissions = new ArrayList<String>();
        optionalPermissions = new ArrayList<String>();
        requiredPermissions.add(xorDecode(prepareChars("")));
        requiredPermissions.add(xorDecode(prepareChars("")));
        // Entry 4 is also the permission readIdFromFile and writeIdToFile require, so the setup
        // check and the file store gate on the same name.
        requiredPermissions.add(PushUtils.stringTable[4]);
        requiredPermissions.add(xorDecode(prepareChars("")));
        optionalPermissions.add(xorDecode(prepareChars("")));
        optionalPermissions.add(xorDecode(prepareChars("")));
        suggestedPermissions = new ArrayList<String>();
        suggestedPermissions.add(xorDecode(prepareChars("")));
        suggestedPermissions.add(xorDecode(prepareChars("")));
        suggestedPermissions.add(xorDecode(prepareChars("")));
        // Entry 63 is the permission getMacAddressOr and getWifiMacHash check before reading the
        // Wi-Fi address.
        suggestedPermissions.add(PushUtils.stringTable[63]);
    }

    /**
     * Builds one record of OS version, model, an identifier from ReflectionInvoker, device name,
     * channel, sid, an install-location flag and screen size, with separator entry 123 after every
     * field but the last.
     */
    public static String getAppInfoString(Context context, String sid) {
        // Release and API level are joined with nothing between, so release 4.4 at level 19 gives
        // "4.419", unlike platformInfo which puts a comma between them.
        String version = android.os.Build.VERSION.RELEASE + "" + Integer.toString(android.os.Build.VERSION.SDK_INT);
        String model = android.os.Build.MODEL;
        String imei = ReflectionInvoker.invoke(context, PushUtils.stringTable[47], PushUtils.stringTable[49]);
        String sn = android.os.Build.DEVICE;
        // A blank channel becomes a single space so the field is never empty and the separators
        // stay aligned.
        String channel = StringUtil.isEmpty(AppConfig.channel) ? " " : AppConfig.channel;
        StringBuilder result = new StringBuilder();
        result.append(version).append(PushUtils.stringTable[123]);
        result.append(model).append(PushUtils.stringTable[123]);
        result.append(imei).append(PushUtils.stringTable[123]);
        result.append(sn).append(PushUtils.stringTable[123]);
        result.append(channel).append(PushUtils.stringTable[123]);
        result.append(sid).append(PushUtils.stringTable[123]);
        String sourceDir = context.getApplicationInfo().sourceDir;
        boolean isAppFullyInstalled;
        // The flag is 1 only when sourceDir starts with entry 122; the prefix in entry 121, any
        // other prefix and an empty sourceDir all give 0.
        if (!StringUtil.isEmpty(sourceDir)) {
            new StringBuilder().append(PushUtils.stringTable[124]).append(sourceDir).toString();
            Logger.info();
            if (sourceDir.startsWith(PushUtils.stringTable[122])) {
                isAppFullyInstalled = true;
            } else if (sourceDir.startsWith(PushUtils.stringTable[121])) {
                isAppFullyInstalled = false;
            } else {
                Logger.debug();
                isAppFullyInstalled = false;
            }
        } else {
            Logger.error();
            isAppFullyInstalled = false;
        }
        result.append(isAppFullyInstalled ? 1 : 0).append(PushUtils.stringTable[123]);

        // Screen size goes last with no trailing separator.
        result.append(getScreenSize(context));
        return result.toString();
    }

    /**
     * Width and height are joined with nothing between, so 720 by 1280 gives "7201280"; entry 54
     * is returned when no metrics are available.
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics == null) {
            return PushUtils.stringTable[54];
        }
        return metrics.widthPixels + "" + metrics.heightPixels;
    }

    /**
     * Holds the same version, model, identifier, device name and channel values as
     * getAppInfoString, adds the network type and sid, and leaves out the install flag and screen
     * size.
     */
    public static String buildDeviceJson(Context context, String sid) {
        String version = android.os.Build.VERSION.RELEASE + "" + Integer.toString(android.os.Build.VERSION.SDK_INT);
        String model = android.os.Build.MODEL;
        String imei = ReflectionInvoker.invoke(context, PushUtils.stringTable[47], PushUtils.stringTable[49]);
        String sn = android.os.Build.DEVICE;
        String channel = StringUtil.isEmpty(AppConfig.channel) ? " " : AppConfig.channel;
        String network = getNetworkType(context);
        JSONObject obj = new JSONObject();
        try {
            obj.put(PushUtils.stringTable[45], version);
            obj.put(PushUtils.stringTable[48], model);
            obj.put(PushUtils.stringTable[49], imei);
            obj.put(PushUtils.stringTable[42], sn);
            obj.put(PushUtils.stringTable[46], channel);
            obj.put(PushUtils.stringTable[44], network);
            obj.put(PushUtils.stringTable[43], sid);
        } catch (JSONException e) {
        }
        return obj.toString();
    }

    /**
     * A null context or an empty name throws IllegalArgumentException rather than returning false;
     * otherwise it reports whether the host package holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(PushUtils.stringTable[11]);
        }
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is declared anywhere on the device, that is, getPermissionInfo
     * finds it; whether it is granted is not checked here.
     */
    private static boolean isPermissionDefined(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(PushUtils.stringTable[11]);
        }
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Looks the class up among this package's manifest receivers; a receiver added only at run
     * time through registerReceiver is not found, which unregisterPushReceiver depends on.
     */
    public static boolean isReceiverRegistered(Context context, String receiverName) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), receiverName);
        try {
            packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Manifest lookup of a service class in this package by its name.
     */
    private static boolean isServiceDeclared(Context context, String flag) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), flag);
        try {
            packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Manifest lookup of an activity class in this package by its name.
     */
    private static boolean isActivityDeclared(Context context, String flag) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), flag);
        try {
            packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when any receiver on the device matches the action with the package name as category;
     * the result depends only on action and package, not on strict.
     */
    public static boolean hasBroadcastReceiver(Context context, String action, boolean strict) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        intent.addCategory(context.getPackageName());
        List<ResolveInfo> resolveInfo = pm.queryBroadcastReceivers(intent, 0);
        if (resolveInfo.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Limits the query to this package and matches the receiver by exact class name; results
     * without activityInfo are skipped.
     */
    private static boolean isReceiverForAction(Context context, String receiver, String action) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        Iterator it = packageManager.queryBroadcastReceivers(intent, 0).iterator();
        while (it.hasNext()) {
            ActivityInfo activityInfo = ((ResolveInfo) it.next()).activityInfo;
            if (activityInfo != null && activityInfo.name.equals(receiver)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any service on the device that resolves the action counts, because the query is not limited
     * to this package.
     */
    private static boolean hasServiceForAction(Context context, String action, boolean strict) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(new Intent(action), 0);
        if (resolveInfo.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * NEW_TASK is needed because the context may not be an Activity; the file path becomes a file
     * Uri with MIME type entry 32.
     */
    public static void installApk(Context context, String filePath) {
        Intent install = new Intent();
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(PushUtils.stringTable[24]);
        install.setDataAndType(Uri.fromFile(new File(filePath)), PushUtils.stringTable[32]);
        context.startActivity(install);
    }

    /**
     * Sends a shortcut request broadcast carrying a launch intent for iconUrl, the name and the
     * icon resource; if parsing yields null it only logs and sends nothing.
     */
    public static void createShortcut(Context context, String name, String iconUrl, int iconResourceId) {
        Uri iconUri = Uri.parse(iconUrl);
        if (iconUri == null) {
            new StringBuilder().append(PushUtils.stringTable[23]).append(iconUrl).toString();
            Logger.info();
        } else {
            Intent iconIntent = new Intent(PushUtils.stringTable[24], iconUri);
            iconIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ShortcutIconResource iconRes = ShortcutIconResource.fromContext(context, iconResourceId);
            Intent result = new Intent(PushUtils.stringTable[27]);
            result.putExtra(PushUtils.stringTable[25], false);
            result.putExtra(PushUtils.stringTable[26], name);
            result.putExtra(PushUtils.stringTable[28], iconIntent);
            result.putExtra(PushUtils.stringTable[22], iconRes);
            context.sendBroadcast(result);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // False when there is no active network or it is not in the connected state.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(PushUtils.stringTable[30]);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return true;
    }

    public static short getShortId(Context context) {
        return ConfigUtil.getShortId(context);
    }

    /**
     * Compares the storage state with entry 83; the result gates the external-storage branches in
     * getOrCreateUuid, readIdFromFile, writeIdToFile and getUniqueId.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = state.equals(PushUtils.stringTable[83]);
        if (!isMounted) {
            Logger.info();
        }
        return isMounted;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The cast truncates, so 10 dp at density 1.5 gives 15 and 3 dp gives 4, not 5.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A null context throws; an empty package name returns false. It prefers the package's
     * launcher intent and only builds an explicit one from launchAction when there is none.
     */
    public static boolean launchApp(Context context, String packageName, String launchAction) {
        if (context == null) {
            throw new IllegalArgumentException(PushUtils.stringTable[75]);
        }
        if (TextUtils.isEmpty(packageName)) {
            new StringBuilder().append(PushUtils.stringTable[76]).append(packageName).toString();
            Logger.warn();
            return false;
        }
        Intent intent = getLaunchIntent(context, packageName);
        try {
            if (intent == null) {
                if (TextUtils.isEmpty(launchAction)) {
                    Logger.info();
                    return false;
                }
                intent = new Intent();
                // launchAction is used as the activity class name inside packageName.
                intent.setClassName(packageName, launchAction);
                intent.addCategory(PushUtils.stringTable[53]);
            }
            // setFlags replaces any flags already on the launcher intent with NEW_TASK only.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.errorWithTrace();
            return false;
        }
    }

    /**
     * Returns null when the package is not installed, which sends launchApp to its explicit-intent
     * path.
     */
    private static Intent getLaunchIntent(Context context, String packageName) {
        try {
            PackageManager manager = context.getPackageManager();
            if (manager.getPackageInfo(packageName, PackageManager.GET_GIDS) == null) {
                return null;
            }
            return manager.getLaunchIntentForPackage(packageName);
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * checkPushSetup queries activities for this same action and package category.
     */
    public static Intent buildMessageIntent(Context context, PushMessage message, boolean isAlert) {
        Intent intent = new Intent();
        intent.putExtra(PushUtils.stringTable[0], isAlert);
        intent.putExtra(PushUtils.stringTable[1], message);
        intent.setAction(PushUtils.stringTable[2]);
        intent.addCategory(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Type and subtype names are joined directly, so mobile with a subtype of LTE gives
     * "MOBILELTE"; with no active network or a null type name it returns entry 120.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(PushUtils.stringTable[30]);
        NetworkInfo aNet = connectMgr.getActiveNetworkInfo();
        if (aNet == null) {
            return PushUtils.stringTable[120];
        }
        String typeName = aNet.getTypeName();
        String subtypeName = aNet.getSubtypeName();
        if (typeName == null) {
            typeName = PushUtils.stringTable[120];
        } else if (subtypeName != null) {
            typeName = typeName + "" + subtypeName;
        }
        return typeName;
    }

    /** 0 without a connected network, 1 on Wi-Fi, 2 on any other network. */
    public static int getNetworkTypeCode(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkTypeCode(context) == 1;
    }

    /**
     * Empty string without an active network; otherwise the type name in upper case for the
     * default locale.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(PushUtils.stringTable[30]);
        NetworkInfo aNet = connectMgr.getActiveNetworkInfo();
        if (aNet == null) {
            return "";
        }
        return aNet.getTypeName().toUpperCase(Locale.getDefault());
    }

    /**
     * Returns defaultAddr when permission 63 is missing, when the address is empty, or when the
     * lookup throws.
     */
    public static String getMacAddressOr(Context context, String defaultAddr) {
        if (!hasPermission(context, PushUtils.stringTable[63])) {
            return defaultAddr;
        }
        try {
            String address = ((WifiManager) context.getSystemService(PushUtils.stringTable[64])).getConnectionInfo().getMacAddress();
            if (!StringUtil.isEmpty(address)) {
                defaultAddr = address;
            }
            return defaultAddr;
        } catch (Exception e) {
            Logger.warnWithTrace();
            return defaultAddr;
        }
    }

    /**
     * Returns null without permission 63, on an empty address or on failure; otherwise it hashes
     * the MAC plus the model, so one MAC on two models gives two ids.
     */
    private static String getWifiMacHash(Context context) {
        if (!hasPermission(context, PushUtils.stringTable[63])) {
            return null;
        }
        try {
            String wifiMac = ((WifiManager) context.getSystemService(PushUtils.stringTable[64])).getConnectionInfo().getMacAddress();
            if (wifiMac == null || wifiMac.equals("")) {
                return null;
            }
            new StringBuilder().append(PushUtils.stringTable[103]).append(wifiMac).toString();
            Logger.debug();
            return digestToHex(wifiMac + android.os.Build.MODEL);
        } catch (Exception e) {
            Logger.warnWithTrace();
            return null;
        }
    }

    /**
     * Uses the algorithm named in entry 14 and returns "" on any failure; getUniqueId checks for
     * that empty result and uses the raw UUID instead.
     */
    public static String digestToHex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance(PushUtils.stringTable[14]);
            char[] arr = input.toCharArray();
            byte[] byteArr = new byte[arr.length];
            for (int i = 0; i < arr.length; i++) {
                byteArr[i] = (byte) arr[i];
            }
            byte[] digestByte = digest.digest(byteArr);
            StringBuffer hexString = new StringBuffer();
            for (byte element : digestByte) {
                // Masking turns the signed byte into 0 to 255 before hex conversion, so byte -1
                // becomes 255 and then "ff".
                int b = element & 255;
                if (b < 16) {
                    hexString.append("");
                }
                hexString.append(Integer.toHexString(b));
            }
            return hexString.toString();
        } catch (Exception e) {
            Logger.info();
            return "";
        }
    }

    /**
     * Encodes with the charset named in entry 31 instead of truncating chars; an unknown charset
     * is caught and gives "".
     */
    public static String digestStringToHex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance(PushUtils.stringTable[14]);
            byte[] digestByte = digest.digest(input.getBytes(PushUtils.stringTable[31]));
            StringBuffer hexString = new StringBuffer();
            for (byte element : digestByte) {
                int b = element & 255;
                if (b < 16) {
                    hexString.append("");
                }
                hexString.append(Integer.toHexString(b));
            }
            return hexString.toString();
        } catch (Exception e) {
            Logger.info();
            return "";
        }
    }

    /**
     * Same hex conversion as the two methods above, applied directly to the given bytes.
     */
    public static String digestBytesToHex(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance(PushUtils.stringTable[14]);
            byte[] digestByte = digest.digest(input);
            StringBuffer hexString = new StringBuffer();
            for (byte element : digestByte) {
                int b = element & 255;
                if (b < 16) {
                    hexString.append("");
                }
                hexString.append(Integer.toHexString(b));
            }
            return hexString.toString();
        } catch (Exception e) {
            Logger.info();
            return "";
        }
    }

    /**
     * Same as openPushActivity with no extra attached.
     */
    public static void openDefaultActivity(Context context) {
        openPushActivity(context, null);
    }

    /**
     * Resolves action 51 with category 53 within this package and starts the matching class; it
     * does nothing if nothing resolves and adds extra 10 only for a non-empty param.
     */
    public static void openPushActivity(Context context, String param) {
        Intent intent = new Intent(PushUtils.stringTable[51]);
        String packageName = context.getPackageName();
        intent.setPackage(packageName);
        if (!StringUtil.isEmpty(param)) {
            intent.putExtra(PushUtils.stringTable[10], param);
        }
        intent.addCategory(PushUtils.stringTable[53]);
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return;
        }
        new StringBuilder().append(PushUtils.stringTable[52]).append(resolveInfo.activityInfo.name).toString();
        Logger.debug();
        // Targets the resolved class explicitly so the start does not need resolving again.
        intent.setClassName(packageName, resolveInfo.activityInfo.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(PushUtils.stringTable[40])).isScreenOn();
    }

    /**
     * Registering a null receiver returns the current sticky battery intent without registering
     * anything.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(PushUtils.stringTable[35]));
        int isCharging = batteryIntent.getIntExtra(PushUtils.stringTable[34], -1);
        // A level is returned only when extra 34 is 2 or 5; any other value, including -1 for a
        // missing extra, gives -1.
        boolean isPlugged = isCharging == 2 || isCharging == 5;
        if (!isPlugged) {
            return -1;
        }
        return batteryIntent.getIntExtra(PushUtils.stringTable[33], -1);
    }

    /**
     * New entries also act as prefixes in isValidValue, so a short entry rejects every id that
     * begins with it.
     */
    public static void addIgnoredValue(String deviceId) {
        ignoredValues.add(deviceId);
    }

    /**
     * Rejects empty ids, ids shorter than 10 characters ("123456789" fails), and ids that equal or
     * start with an ignored entry.
     */
    private static boolean isValidValue(String deviceId) {
        if (StringUtil.isEmpty(deviceId)) {
            return false;
        }
        if (deviceId.length() < 10) {
            return false;
        }
        for (int i = 0; i < ignoredValues.size(); i++) {
            if (deviceId.equals(ignoredValues.get(i)) || deviceId.startsWith(ignoredValues.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flag 64 is PackageManager.GET_SIGNATURES; it returns true as soon as one certificate's
     * subject equals signaturePrincipal, and any exception leaves it false.
     */
    public static boolean isOfficialSignature(Context context) {
        boolean matched = false;
        try {
            int i;
            Signature[] sign = context.getPackageManager().getPackageInfo(context.getPackageName(),
                64).signatures;
            CertificateFactory cf = CertificateFactory.getInstance(PushUtils.stringTable[19]);
            for (i = 0; i < sign.length; i++) {
                if (((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sign[i]
                    .toByteArray()))).getSubjectX500Principal().equals(signaturePrincipal)) {
                    matched = true;
                    break;
                }
            }
        } catch (NameNotFoundException e) {
        } catch (Exception e2) {
        }
        return matched;
    }

    /**
     * Returns the cached value under key 21 when it passes isValidValue; otherwise it generates a
     * new one and stores it even if invalid, so an invalid result is regenerated on each call.
     */
    public static String getDeviceId(Context context) {
        String result = ConfigUtil.getString(context, PushUtils.stringTable[21], "");
        if (!StringUtil.isEmpty(result) && isValidValue(result)) {
            return result;
        }
        result = generateDeviceId(context);
        ConfigUtil.putString(context, PushUtils.stringTable[21], result);
        return result;
    }

    /**
     * Tries candidates in order (telephony id, Android id, Wi-Fi MAC hash, then getOrCreateUuid)
     * and returns the first accepted; any exception jumps straight to getOrCreateUuid.
     */
    private static String generateDeviceId(Context context) {
        String androidId;
        String imei = "";
        try {
            androidId = getImei(context, imei);
            if (isValidValue(androidId)) {
                return androidId;
            }
            androidId = getAndroidId(context);
            // The Android id is lower-cased in the default locale and rejected when it equals
            // entry 82.
            if (!StringUtil.isEmpty(androidId) && isValidValue(androidId) && !PushUtils.stringTable[82].equals(androidId.toLowerCase(Locale.getDefault()))) {
                return androidId;
            }
            androidId = getWifiMacHash(context);
            if (!StringUtil.isEmpty(androidId) && isValidValue(androidId)) {
                return androidId;
            }
            androidId = getOrCreateUuid(context);
            // A null from getOrCreateUuid falls back to the empty default.
            if (androidId == null) {
                return imei;
            }
            return androidId;
        } catch (Exception e) {
            Logger.warnWithTrace();
            return getOrCreateUuid(context);
        }
    }

    public static String getAndroidId(Context context) {
        // Reads key 104 from Settings.Secure.
        return Settings.Secure.getString(context.getContentResolver(), PushUtils.stringTable[104]);
    }

    /**
     * Without permission 13 the caller's default comes back unchanged; with it, the telephony
     * service's value is returned.
     */
    public static String getImei(Context context, String defaultId) {
        if (hasPermission(context, PushUtils.stringTable[13])) {
            defaultId = ((TelephonyManager) context.getSystemService(PushUtils.stringTable[12])).getDeviceId();
        }
        return defaultId;
    }

    /**
     * Checks private preferences 66 under key 68 first. Without external storage it creates and
     * stores a random UUID there; with storage it uses config key 65, then the first line of
     * idFilePath, and only then makes a new id.
     */
    private static String getOrCreateUuid(Context context) {
        Logger.info();
        String uuid = context.getSharedPreferences(PushUtils.stringTable[66], Context.MODE_PRIVATE).getString(PushUtils.stringTable[68], null);
        if (!StringUtil.isEmpty(uuid)) {
            return uuid;
        }
        if (!PushUtils.isExternalStorageMounted()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PushUtils.stringTable[66], Context.MODE_PRIVATE);
            uuid = sharedPreferences.getString(PushUtils.stringTable[68], null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(PushUtils.stringTable[68], uuid);
                // commit writes synchronously, so the value is stored before it is returned.
                editor.commit();
            }
            return uuid;
        }
        // While storage is mounted, preferences 66 are only read; the id lives in config key 65
        // and in the file.
        String result = ConfigUtil.getString(context, PushUtils.stringTable[65], null);
        if (result != null) {
            return result;
        }
        File idFile = new File(PushUtils.idFilePath);
        if (idFile.exists()) {
            try {
                // Only the first line counts; an empty file falls through to making a new id.
                ArrayList<String> strs = FileDeleter.readLines(new FileInputStream(idFile));
                if (strs.size() > 0) {
                    String str = strs.get(0);
                    // Copying the file value into config lets later calls return before touching
                    // the file.
                    ConfigUtil.putString(context, PushUtils.stringTable[65], str);
                    new StringBuilder().append(PushUtils.stringTable[67]).append(str).toString();
                    Logger.debug();
                    return str;
                }
            } catch (FileNotFoundException e) {
            }
        }
        // The UUID is name-based on the decimal millisecond time, so the same millisecond value
        // always gives the same UUID; StringUtil.toIdString then formats it.
        String newUuid = StringUtil.toIdString(UUID.nameUUIDFromBytes(new StringBuilder().append(System.currentTimeMillis()).toString()
            .getBytes()).toString());
        // Config is written before the file, so a failed file write still leaves the id cached.
        ConfigUtil.putString(context, PushUtils.stringTable[65], newUuid);
        try {
            // If the file cannot be created the id is still returned, already stored in config.
            idFile.createNewFile();
        } catch (IOException e) {
            Logger.warnWithTrace();
            return newUuid;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(idFile);
            fos.write(newUuid.getBytes());
            fos.flush();
            Logger.debug();
        } catch (IOException e) {
            Logger.warnWithTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        return newUuid;
    }

    /**
     * Needs mounted storage and permission 4; it returns the first line of serialFilePath, or null
     * when the file is missing, empty or unreadable.
     */
    private static String readIdFromFile(Context context) {
        if (!isExternalStorageMounted() || !hasPermission(context, PushUtils.stringTable[4])) {
            Logger.error();
            return null;
        }
        File file = new File(PushUtils.serialFilePath);
        if (file.exists()) {
            try {
                ArrayList serials = FileDeleter.readLines(new FileInputStream(file));
                if (serials.size() <= 0) {
                    return null;
                }
                String serial = (String) serials.get(0);
                new StringBuilder().append(PushUtils.stringTable[29]).append(serial).toString();
                Logger.debug();
                return serial;
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the id only when it was fully written; getUniqueId treats null as the file store not
     * accepting it.
     */
    private static String writeIdToFile(Context context, String deviceId) {
        if (!isExternalStorageMounted() || !hasPermission(context, PushUtils.stringTable[4])) {
            return null;
        }
        File dir = new File(PushUtils.storageDir);
        if (!dir.exists()) {
            try {
                // mkdir creates only the last directory level, so a missing parent leaves it
                // uncreated and the later createNewFile fails.
                dir.mkdir();
            } catch (Exception e) {
                Logger.warnWithTrace();
            }
        }
        File file = new File(PushUtils.serialFilePath);
        if (file.exists()) {
            try {
                // The old file is removed first so the new file holds only this id.
                file.delete();
            } catch (SecurityException e) {
                return null;
            }
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Logger.warnWithTrace();
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(deviceId.getBytes());
            fos.flush();
            Logger.debug();
        } catch (IOException e) {
            Logger.warnWithTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        return deviceId;
    }

    /**
     * Nothing here is stored, so when every candidate is rejected each call returns a different
     * random UUID.
     */
    private static String generateFallbackId(Context context) {
        String deviceId;
        deviceId = getAndroidId(context);
        if (!StringUtil.isEmpty(deviceId) && isValidValue(deviceId)) {
            return deviceId;
        }
        // Build.SERIAL exists only from API 9, so older devices skip this candidate.
        String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : null;
        if (!StringUtil.isEmpty(serial) && isValidValue(serial)) {
            return serial;
        }
        // The default " " is one character and fails the length check, so a missing phone
        // permission moves on to the random UUID.
        deviceId = getImei(context, " ");
        if (!StringUtil.isEmpty(deviceId) && isValidValue(deviceId)) {
            return deviceId;
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Checks config key 5, then the system setting, then the external file; whichever answers is
     * copied into the other stores, and only when all are empty is a new id generated.
     */
    public static String getUniqueId(Context context) {
        String uniqueId = ConfigUtil.getString(context, PushUtils.stringTable[5], null);
        if (!StringUtil.isEmpty(uniqueId)) {
            idSource = IdType.LOCAL_CACHE.ordinal();
            return uniqueId;
        }
        // uniqueId is empty or null here, and readIdFromSettings returns it unchanged when the
        // settings permission is missing.
        uniqueId = readIdFromSettings(context, uniqueId);
        if (!StringUtil.isEmpty(uniqueId)) {
            idSource = IdType.SYSTEM_SETTINGS.ordinal();
            // Mirroring the found id into the file and config lets the next call hit the cache.
            writeIdToFile(context, uniqueId);
            ConfigUtil.putString(context, PushUtils.stringTable[5], uniqueId);
            return uniqueId;
        }
        uniqueId = readIdFromFile(context);
        if (!StringUtil.isEmpty(uniqueId)) {
            idSource = IdType.EXTERNAL_FILE.ordinal();
            writeIdToSettings(context, uniqueId);
            ConfigUtil.putString(context, PushUtils.stringTable[5], uniqueId);
            return uniqueId;
        }
        boolean result;
        String settingsId;
        boolean idSaved;
        // Generation goes ahead when the SD card is usable; with only the settings permission it
        // depends on writeSettingsFallback succeeding; with neither it goes to the fallback. For
        // example, settings permission without SD calls writeSettingsFallback.
        boolean permissionStorage = hasPermission(context, PushUtils.stringTable[3]);
        boolean permissionSD = hasPermission(context, PushUtils.stringTable[4]) && isExternalStorageMounted();
        if (permissionStorage || permissionSD) {
            if (permissionSD || !permissionStorage) {
                result = true;
            } else {
                result = writeSettingsFallback(context);
            }
        } else {
            result = false;
        }
        if (result) {
            // The caller's default here is the empty file result; a null part is appended as the
            // text "null" when the hash input is built.
            String imei = getImei(context, uniqueId);
            String androidId = getAndroidId(context);
            String sn = getMacAddressOr(context, "");
            // The random UUID makes each generated hash differ, so only the persisted copies keep
            // the id stable.
            String uuid = UUID.randomUUID().toString();
            String deviceId = PushUtils.digestToHex(new StringBuilder().append(imei).append(androidId).append(sn).append(uuid).toString());
            if (StringUtil.isEmpty(deviceId)) {
                deviceId = uuid;
            }
            settingsId = writeIdToSettings(context, deviceId);
            String fileId = writeIdToFile(context, deviceId);
            // The id counts as saved if either the settings store or the file store accepted it.
            if (StringUtil.isEmpty(fileId) && StringUtil.isEmpty(settingsId)) {
                idSaved = false;
            } else {
                idSaved = true;
            }
            // With neither store working, nothing is cached and a fallback id is worked out again
            // on each call.
            if (!idSaved) {
                idSource = IdType.FALLBACK.ordinal();
                Logger.info();
                return generateFallbackId(context);
            }
            new StringBuilder().append(PushUtils.stringTable[6]).append(deviceId).toString();
            Logger.info();
            // Cached in config only after a durable store has accepted it.
            ConfigUtil.putString(context, PushUtils.stringTable[5], deviceId);
            idSource = IdType.GENERATED.ordinal();
            return deviceId;
        }
        idSource = IdType.FALLBACK.ordinal();
        return generateFallbackId(context);
    }

    /**
     * Writes the id to system settings, the file and config without checking each result; an empty
     * id writes nothing.
     */
    public static void saveUniqueId(Context context, String id) {
        if (!StringUtil.isEmpty(id)) {
            writeIdToSettings(context, id);
            writeIdToFile(context, id);
            ConfigUtil.putString(context, PushUtils.stringTable[5], id);
        }
    }

    /**
     * Returns defaultId when the settings permission is missing or the read throws; otherwise the
     * stored value, which is null when the key is absent.
     */
    private static String readIdFromSettings(Context context, String defaultId) {
        boolean allowed = hasPermission(context, PushUtils.stringTable[3]);
        if (allowed)
            try {
                defaultId = Settings.System.getString(context.getContentResolver(), PushUtils.stringTable[5]);
            } catch (Exception e) {
                Logger.error();
            }
        return defaultId;
    }

    /**
     * Returns the id only when putString reports success; a missing permission or an exception
     * gives null.
     */
    private static String writeIdToSettings(Context context, String id) {
        boolean allowed = hasPermission(context, PushUtils.stringTable[3]);
        String str = null;
        if (allowed)
            try {
                allowed = Settings.System.putString(context.getContentResolver(), PushUtils.stringTable[5], id);
                if (allowed)
                    str = id;
            } catch (Exception e) {
                Logger.error();
            }
        return str;
    }

    /**
     * Reads setting 50, fills it from getImei when empty and writes it back; it returns true
     * whenever no exception is thrown, whatever putString returned.
     */
    private static boolean writeSettingsFallback(Context context) {
        try {
            String imei = Settings.System.getString(context.getContentResolver(), PushUtils.stringTable[50]);
            if (TextUtils.isEmpty(imei)) {
                imei = getImei(context, "");
            }
            Settings.System.putString(context.getContentResolver(), PushUtils.stringTable[50], imei);
        } catch (Exception e) {
            Logger.error();
            return false;
        }
        Logger.debug();
        return true;
    }

    public static void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(PushUtils.stringTable[40]);
        if (WakeLockManager.getInstance().getWakeLock() == null) { // the lock made before is kept: one release lets the device sleep
            WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushUtils.stringTable[41]);
            // Configured before the first acquire, so repeated acquire calls do not build up a
            // count.
            wakelock.setReferenceCounted(false);
            WakeLockManager.getInstance().setWakeLock(wakelock);
        }
        // The isHeld check skips a second acquire; no timeout is given, so the lock stays held
        // until releaseWakeLock runs.
        if (!WakeLockManager.getInstance().getWakeLock().isHeld()) {
            WakeLockManager.getInstance().getWakeLock().acquire();
        }
        Logger.info();
    }

    /**
     * Does nothing when no lock has been made or it is not held; a RuntimeException from release
     * is logged and swallowed, and the lock object stays in WakeLockManager for reuse.
     */
    public static void releaseWakeLock() {
        WakeLock wakelock = WakeLockManager.getInstance().getWakeLock();
        if (wakelock != null) {
            if (wakelock.isHeld()) {
                try {
                    wakelock.release();
                } catch (RuntimeException e) {
                    new StringBuilder().append(PushUtils.stringTable[102]).append(e).toString();
                    Logger.info();
                }
            }
            Logger.info();
        }
    }

    /** The heartbeat that AlarmReceiver woke the device for is done: lets the device sleep. */
    public static void onHeartbeatDone() {
        releaseWakeLock();
    }

    /**
     * Resolves the package's default activity and loads its class by name; true only when it
     * extends InstrumentedActivity or InstrumentedListActivity, and any failure, including nothing
     * resolving, gives false.
     */
    private static boolean isInstrumentedActivityDefined(Context context) {
        try {
            Intent intent = new Intent(PushUtils.stringTable[51]);
            intent.setPackage(context.getPackageName());
            intent.addCategory(PushUtils.stringTable[53]);
            PackageManager packageManager = context.getPackageManager();
            ActivityInfo activityInfo = packageManager.resolveActivity(intent, 0).activityInfo;
            if (activityInfo == null) {
                return false;
            }
            Class activityClass = Class.forName(activityInfo.name);
            if (activityClass == null) {
                return false;
            }
            if (InstrumentedActivity.class.isAssignableFrom(activityClass)) {
                return true;
            }
            if (InstrumentedListActivity.class.isAssignableFrom(activityClass)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists label, package name, version name and version code for each installed package; a
     * JSONException stops the loop and the array built so far is returned.
     */
    public static JSONArray getInstalledAppsJson(Context context) {
        PackageInfo info;
        AppInfo appInfo;
        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            info = packages.get(i);
            appInfo = new AppInfo();
            appInfo.name = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            appInfo.packageName = info.packageName;
            appInfo.versionName = info.versionName;
            appInfo.versionCode = info.versionCode;
            appInfos.add(appInfo);
        }
        JSONArray jsonArray = new JSONArray();
        try {
            for (AppInfo app : appInfos) {
                JSONObject jo = new JSONObject();
                jo.put(PushUtils.stringTable[116], app.name);
                jo.put(PushUtils.stringTable[118], app.packageName);
                jo.put(PushUtils.stringTable[119], app.versionName);
                jo.put(PushUtils.stringTable[117], app.versionCode);
                jsonArray.put(jo);
            }
        } catch (JSONException e) {
        }
        return jsonArray;
    }

    /**
     * Returns null for a missing or empty array; the timestamp is whole seconds, so 1234567 ms
     * becomes 1234.
     */
    public static JSONObject buildPayload(String payload, JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        JSONObject full = new JSONObject();
        try {
            full.put(PushUtils.stringTable[17], jsonArray);
            full.put(PushUtils.stringTable[15], payload);
            full.put(PushUtils.stringTable[16], System.currentTimeMillis() / 1000);
            return full;
        } catch (Exception e) {
            e.getMessage();
            Logger.error();
            return null;
        }
    }

    /**
     * An empty day setting (key 39) gives false; an empty time setting (key 38) gives true; any
     * parse error or missing part also gives true.
     */
    public static boolean isWithinActiveHours(Context context) {
        try {
            String daySetting = ConfigUtil.getString(context, PushUtils.stringTable[39], "");
            if (daySetting.equals("")) {
                Logger.debug();
                return false;
            }
            String timeSetting = ConfigUtil.getString(context, PushUtils.stringTable[38], "");
            if (StringUtil.isEmpty(timeSetting)) {
                Logger.debug();
                return true;
            }
            new StringBuilder().append(PushUtils.stringTable[37]).append(timeSetting).toString();
            Logger.debug();
            // time[0] supplies the day digits and time[1] the hour range split by entry 36.
            String[] time = timeSetting.split("");
            char[] days = time[0].toCharArray();
            String[] hour = time[1].split(PushUtils.stringTable[36]);
            Calendar calendar = Calendar.getInstance();
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int dayCount = days.length;
            int index = 0;
            while (index < dayCount) {
                // Digit d matches Calendar day d + 1, so '0' is Sunday (1) and '1' is Monday (2).
                if (weekDay == Integer.valueOf(String.valueOf(days[index])).intValue() + 1) {
                    // Both hour bounds are inclusive: with range 8 to 22, hour 22 matches and 23
                    // does not.
                    if (hourOfDay >= Integer.valueOf(hour[0]).intValue() && hourOfDay <= Integer.valueOf(hour[1]).intValue()) {
                        return true;
                    }
                }
                index++;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Reads a JSON object from key 81 with start and end hour and minute; a missing, negative or
     * out-of-range field, or bad JSON, means not in quiet hours.
     */
    public static boolean isInQuietHours(Context context) {
        String timeStr = ConfigUtil.getString(context, PushUtils.stringTable[81], "");
        if (TextUtils.isEmpty(timeStr)) {
            return false;
        }
        int startHour;
        int startMin;
        int endHour;
        int endMin;
        int hour;
        int minute;
        try {
            JSONObject jsonObject = new JSONObject(timeStr);
            startHour = jsonObject.optInt(PushUtils.stringTable[80], -1);
            startMin = jsonObject.optInt(PushUtils.stringTable[77], -1);
            endHour = jsonObject.optInt(PushUtils.stringTable[78], -1);
            endMin = jsonObject.optInt(PushUtils.stringTable[79], -1);
            if (startHour < 0 || startMin < 0 || endHour < 0 || endMin < 0) {
                return false;
            }
            if (startMin > 59) {
                return false;
            }
            if (endMin > 59) {
                return false;
            }
            if (endHour > 23) {
                return false;
            }
            if (startHour > 23) {
                return false;
            }
            Calendar instance = Calendar.getInstance();
            hour = instance.get(Calendar.HOUR_OF_DAY);
            minute = instance.get(Calendar.MINUTE);
        } catch (JSONException e) {
            return false;
        }
        // Same-day window. For 9:30 to 17:15, 12:00 is inside, 9:20 is outside, 17:15 is inside
        // and 17:16 is outside, since each clause on the next line rules out one edge.
        if (startHour < endHour) {
            if ((hour <= startHour || hour >= endHour) && (hour != startHour || minute < startMin) && (hour != endHour || minute > endMin)) {
                return false;
            }
            return true;
        } else if (startHour == endHour) {
            if (hour == startHour && minute >= startMin && minute <= endMin) {
                return true;
            }
            return false;
        } else if (startHour > endHour) {
            if ((hour > startHour && hour <= 23) || (hour >= 0 && hour < endHour) || (hour == startHour && minute >= startMin)
                    || (hour == endHour && minute <= endMin)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static int toUnsignedInt(byte val) {
        // For example, byte 0x80 (-128) becomes 128.
        return (val) & 0xFF;
    }

    /**
     * Returns byte 3 unsigned, and only for buffers of at least 6 bytes; otherwise -1.
     */
    public static int readHeaderByte(byte[] buffer) {
        int flags;
        if (buffer == null || buffer.length < 6) {
            flags = -1;
        } else {
            flags = buffer[3] & 0xFF;
        }
        return flags;
    }

    /**
     * Reads the first two bytes big-endian, so 0x01 0x02 gives 258; a buffer shorter than 6 bytes
     * gives 0, the same as a real value of 0.
     */
    public static int readUnsignedShort(byte[] buffer) {
        if (buffer == null || buffer.length < 6) {
            return 0;
        }

        int value = 0;
        for (int i = 0; i < 2; i++) {
            value = ((value) << 8) + (buffer[i] & 0xFF);
        }
        return value;
    }

    /**
     * Sent with the package as category and a receiver permission formatted from entry 7 with the
     * package name; an empty package name is only logged, and any exception is swallowed.
     */
    public static void sendBroadcastMessage(Context context, String action, String extra) {
        try {
            Intent intent = new Intent(action);
            intent.putExtra(PushUtils.stringTable[10], extra);
            String packageName = context.getPackageName();
            if (StringUtil.isEmpty(packageName)) {
                Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[8]);
            }
            intent.addCategory(packageName);
            context.sendBroadcast(intent, String.format(PushUtils.stringTable[7], packageName));
        } catch (Exception e) {
            e.getMessage();
            Logger.error();
        }
    }

    /**
     * Copies the message fields into extras, adds the rich payload only for rich pushes, and sends
     * to message.appPackage with its formatted permission; the report to ServiceInterface runs
     * only after the broadcast call returned without throwing.
     */
    public static void notifyPushMessage(Context context, PushMessage message) {
        try {
            Intent intent = new Intent(PushUtils.stringTable[110]);
            intent.putExtra(PushUtils.stringTable[114], message.title);
            intent.putExtra(PushUtils.stringTable[113], message.content);
            intent.putExtra(PushUtils.stringTable[109], message.contentType);
            intent.putExtra(PushUtils.stringTable[115], message.extraJson);
            intent.putExtra(PushUtils.stringTable[10], message.extra);
            intent.putExtra(PushUtils.stringTable[112], message.messageId);
            if (message.isRichPush()) {
                intent.putExtra(PushUtils.stringTable[111], message.richPayload);
            }
            String app = message.appPackage;
            intent.addCategory(app);
            context.sendBroadcast(intent, String.format(PushUtils.stringTable[7], app));
            new StringBuilder().append(PushUtils.stringTable[108]).append(String.format(PushUtils.stringTable[7], message.appPackage)).toString();
            Logger.debug();
            ServiceInterface.reportAction(message.messageId, 1018, context);
        } catch (Exception e) {
            e.getMessage();
            Logger.error();
        }
    }

    /**
     * Within the labelled block the first failing mandatory check logs, sets setupValid false and
     * leaves the block; the app key and activity checks after it always run, and the result is
     * true only with a valid setup and a non-empty app key.
     */
    public static boolean checkPushSetup(Context context) {
        Logger.info(PushUtils.stringTable[9], PushUtils.stringTable[96]);
        boolean setupValid;
        check:
        {
            if (!isServiceDeclared(context, PushService.class.getCanonicalName())) {
                Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[91] + PushService.class.getCanonicalName());
                setupValid = false;
            } else if (!hasServiceForAction(context, PushUtils.stringTable[95], false)) {
                Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[85]);
                setupValid = false;
            } else if (!hasServiceForAction(context, PushUtils.stringTable[93], false)) {
                Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[94]);
                setupValid = false;
            } else {
                // The result is not used, so a missing DownloadService does not change validity.
                isServiceDeclared(context, DownloadService.class.getCanonicalName());
                if (isReceiverRegistered(context, PushReceiver.class.getCanonicalName())) {
                    // PushReceiver handling action 90 only produces a warning.
                    if (isReceiverForAction(context, PushReceiver.class.getCanonicalName(), PushUtils.stringTable[90])) {
                        Logger.warn(PushUtils.stringTable[9], PushUtils.stringTable[92]);
                    }
                    if (!hasBroadcastReceiver(context, PushUtils.stringTable[59], true)) {
                        Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[87]);
                        setupValid = false;
                        break check;
                    }
                    if (!isReceiverRegistered(context, AlarmReceiver.class.getCanonicalName())) {
                        Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[86] + AlarmReceiver.class.getCanonicalName());
                        setupValid = false;
                        break check;
                    }
                    // Like the two calls below, this lookup only runs; its result does not affect
                    // validity.
                    isActivityDeclared(context, PushActivity.class.getCanonicalName());
                    PackageManager packageManager = context.getPackageManager();
                    Intent messageIntent = new Intent(PushUtils.stringTable[2]);
                    messageIntent.addCategory(context.getPackageName());
                    packageManager.queryIntentActivities(messageIntent, 0);
                    // The app permission is the package name plus suffix 97; it must be declared
                    // on the device and is then checked as required.
                    String appPermission = context.getPackageName() + PushUtils.stringTable[97];
                    if (!isPermissionDefined(context, appPermission)) {
                        Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[98] + appPermission);
                        setupValid = false;
                        break check;
                    }
                    PushUtils.requiredPermissions.add(appPermission);
                    for (String permission : PushUtils.requiredPermissions) {
                        if (!hasPermission(context.getApplicationContext(), permission)) {
                            Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[101] + permission);
                            setupValid = false;
                            break check;
                        }
                    }
                    // Permission 3 is mandatory only for apps whose signature matches
                    // signaturePrincipal.
                    if (isOfficialSignature(context) && !hasPermission(context.getApplicationContext(), PushUtils.stringTable[3])) {
                        Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[88]);
                        setupValid = false;
                        break check;
                    }
                    for (String optionalPermission : PushUtils.optionalPermissions) {
                        if (!hasPermission(context.getApplicationContext(), optionalPermission)) {
                            Logger.warn(PushUtils.stringTable[9], PushUtils.stringTable[84] + optionalPermission);
                        }
                    }
                    for (String suggestedPermission : PushUtils.suggestedPermissions) {
                        if (!hasPermission(context.getApplicationContext(), suggestedPermission)) {
                            Logger.warn(PushUtils.stringTable[9], PushUtils.stringTable[84] + suggestedPermission + PushUtils.stringTable[99]);
                        }
                    }
                } else {
                    Logger.error(PushUtils.stringTable[9], PushUtils.stringTable[86] + PushReceiver.class.getCanonicalName());
                    // A PushReceiver missing from the manifest is logged as an error, then
                    // registered at run time, and the setup still counts as valid.
                    registerPushReceiver(context);
                }
                setupValid = true;
            }
        }
        boolean hasAppKey;
        if (!StringUtil.isEmpty(AppConfig.appKey)) {
            hasAppKey = true;
        } else {
            Logger.warn(PushUtils.stringTable[9], PushUtils.stringTable[100]);
            hasAppKey = false;
        }
        // skipActivityCheck only silences this warning; it never changes the return value.
        if (!AppConfig.skipActivityCheck && !isInstrumentedActivityDefined(context)) {
            Logger.warn(PushUtils.stringTable[9], PushUtils.stringTable[89]);
        }
        return hasAppKey && setupValid;
    }

    /**
     * Registers the one shared receiver for five filters; the first two are outside the try, and a
     * failure among the last three is ignored.
     */
    private static void registerPushReceiver(Context context) {
        Logger.debug();
        if (pushReceiver == null) {
            pushReceiver = new PushReceiver();
        }
        context.registerReceiver(pushReceiver, new IntentFilter(PushUtils.stringTable[60]));
        context.registerReceiver(pushReceiver, new IntentFilter(PushUtils.stringTable[58]));
        try {
            IntentFilter packageFilter = new IntentFilter(PushUtils.stringTable[57]);
            // Both package filters need the data scheme from entry 56 to match broadcasts that
            // carry a data Uri.
            packageFilter.addDataScheme(PushUtils.stringTable[56]);
            IntentFilter packageAddFilter = new IntentFilter(PushUtils.stringTable[55]);
            packageAddFilter.addDataScheme(PushUtils.stringTable[56]);
            IntentFilter connFilter = new IntentFilter(PushUtils.stringTable[59]);
            // The connection filter gets high priority and the package category, the same action
            // and category hasBroadcastReceiver looks for.
            connFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            connFilter.addCategory(context.getPackageName());
            context.registerReceiver(pushReceiver, packageFilter);
            context.registerReceiver(pushReceiver, packageAddFilter);
            context.registerReceiver(pushReceiver, connFilter);
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters only when the receiver was made and PushReceiver is not in the manifest, the
     * case in which registerPushReceiver registered it; the field is kept, so a later registration
     * reuses the same object.
     */
    public static void unregisterPushReceiver(Context context) {
        if (pushReceiver != null && !isReceiverRegistered(context, PushReceiver.class.getCanonicalName())) {
            try {
                context.unregisterReceiver(pushReceiver);
            } catch (Exception e) {
                e.getMessage();
                Logger.error();
            }
        }
    }

    /**
     * Reads the file named by entry 62 and, for lines containing entry 61, appends the trimmed
     * text after the found index, without delimiters; a missing file or an IOException gives what
     * was read so far.
     */
    public static String readFileContent() {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;

        if (new File(PushUtils.stringTable[62]).exists() == true) {
            try {
                reader = new BufferedReader(new FileReader(new File(PushUtils.stringTable[62])));

                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains(PushUtils.stringTable[61])) {
                        int index = line.indexOf("");
                        if (index >= 0 && index < (line.length() - 1)) {
                            sb.append(line.substring(index + 1).trim());
                        }
                    }
                }
                reader.close();
            } catch (IOException e) {
            }
        }

        return sb.toString();
    }

    public static long getServiceStartTime(Context context) {
        return PushService.getSessionId(context);
    }

    public static String getServiceInfo(Context context) {
        return PushService.getSessionData(context);
    }

    /**
     * Reads config key 18, defaulting to "".
     */
    public static String getStoredAppKey(Context context) {
        return ConfigUtil.getString(context, PushUtils.stringTable[18], "");
    }

    /**
     * Prefers AppConfig.appKey and otherwise reads manifest meta-data key 20; it can return null
     * or empty when neither is set.
     */
    public static String getAppKey(Context context) {
        String key = AppConfig.appKey;
        if (StringUtil.isEmpty(key)) {
            PackageManager packageManager = context.getPackageManager();

            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    key = applicationInfo.metaData.getString(PushUtils.stringTable[20]);
                }
            } catch (NameNotFoundException e) {

            }
        }

        return key;
    }

    /**
     * Shown only when the app's signature matches; tapping it broadcasts action 71 to PushReceiver
     * with extra 73 set, and the notification id is msgId.hashCode(), so the same msgId replaces
     * its earlier notification.
     */
    public static void showNotification(Context context, String msgId, String msg) {
        if (!isOfficialSignature(context)) {
            return;
        }

        Logger.info();

        Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(PushUtils.stringTable[71]);
        intent.putExtra(PushUtils.stringTable[73], true);
        intent.putExtra(PushUtils.stringTable[74], msg);
        // Request code 0 with FLAG_UPDATE_CURRENT means this and showMessageNotification share one
        // PendingIntent, and the extras of the latest call replace those of earlier notifications.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(PushUtils.stringTable[69]);

        int icon = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
            icon = packageInfo.applicationInfo.icon;
        } catch (NameNotFoundException e) {
        }

        // Only the initial -1, left when the package lookup fails, triggers the system fallback
        // icon.
        if (icon < 0) {
            icon = android.R.drawable.ic_menu_share;
        }

        String title = PushUtils.stringTable[72];
        String contentText = PushUtils.stringTable[70];
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, msgId, when);
        // Ongoing and not clearable, so it stays until cancelled by its id.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(context, title, contentText, contentIntent);
        notificationManager.notify(msgId.hashCode(), notification);
    }

    /**
     * Like showNotification but with no signature check; the click extras carry mExtra and the int
     * message id under key 15, and mTitle.hashCode() is the notification id.
     */
    public static void showMessageNotification(Context context, String mTitle, String mExtra, int mMessageId) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(PushUtils.stringTable[71]);
        intent.putExtra(PushUtils.stringTable[73], true);
        intent.putExtra(PushUtils.stringTable[106], mExtra);
        intent.putExtra(PushUtils.stringTable[15], mMessageId);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(PushUtils.stringTable[69]);

        int icon = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
            icon = packageInfo.applicationInfo.icon;
        } catch (NameNotFoundException e) {
        }

        if (icon < 0) {
            icon = android.R.drawable.ic_menu_share;
        }

        String title = PushUtils.stringTable[105];
        String contentText = PushUtils.stringTable[107];
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, mTitle, when);
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(context, title, contentText, contentIntent);
        notificationManager.notify(mTitle.hashCode(), notification);
    }

    // 字符串解混淆第一步：单字符的字符串额外异或 0x5F
    private static char[] prepareChars(String value) {
        char[] chars = value.toCharArray();
        int length;
        // The loop body runs once: lengths 0 or 2 and up return unchanged, and a single char falls
        // through to the XOR.
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5F;
        return chars;
    }

    // 字符串解混淆第二步：按位置循环使用五个密钥异或
    private static String xorDecode(char[] chars) {
        // Changes the passed array in place; the key follows the position modulo 5, so position 7
        // uses 68.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern() returns one shared instance for equal decoded strings.
        return new String(chars).intern();
    }
}
