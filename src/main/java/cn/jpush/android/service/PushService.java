/*
 * Runs the background push service: it finds a push server through a UDP directory lookup,
 * registers the device over a PushProtocol connection handle, and turns incoming frames into
 * broadcasts, notifications, configuration changes and tag/alias callbacks. Outgoing requests that
 * cannot be sent at once are stored as prefixed strings in pendingCommands. processPendingCommands
 * replays them, onDestroy writes them to PendingCommandStore, and onCreate reads them back.
 * Tag/alias requests also stay in unackedMessages until the server acknowledges them, and delayed
 * handler messages (codes 1001 to 1008) act as stop, reconnect, heartbeat and acknowledgement
 * timers. Session, server and interval settings are static and are also reached from the static
 * helpers at the end, which take the service as a parameter.
 */
package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.AppConfig;
import cn.jpush.android.CommandType;
import cn.jpush.android.api.CallbackRecord;
import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.MessageKey;
import cn.jpush.android.data.MessageParser;
import cn.jpush.android.data.PendingCommandStore;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.location.LocationScanner;
import cn.jpush.android.util.ByteUtil;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.DeviceInfoReporter;
import cn.jpush.android.util.JLogger;
import cn.jpush.android.util.JRecorder;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PermissionUtils;
import cn.jpush.android.util.PushUtils;
import cn.jpush.android.util.ReportUploader;
import cn.jpush.android.util.StatCounter;
import cn.jpush.android.util.StringUtil;
import cn.jpush.android.util.Tracer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService
  extends Service
{
  /**
   * Thread id recorded in onCreate, so other code can tell whether it is running on the thread
   * that created the service.
   */
  public static long mainThreadId;
  public static boolean initFlag;
  public static boolean reportFlag;
  public static int defaultLevel;
  public static long locationScanInterval;
  public static long deviceReportInterval;
  public static long retryInterval;
  public static long checkInterval;
  /**
   * Heartbeat and alarm period in seconds. The value 86401 is a marker written by shutdownService
   * after the server refuses the app; onConnectionFailed then stops retrying, and the next
   * successful registration puts 300 back.
   */
  public static int heartbeatInterval;
  /**
   * Time in milliseconds of the last location scan. Zero means not yet read from ConfigUtil;
   * sendHeartbeat loads it lazily.
   */
  public static long lastLocationScanTime;
  /**
   * Time in milliseconds of the last device-info report, loaded lazily from ConfigUtil the same
   * way as lastLocationScanTime.
   */
  public static long lastDeviceReportTime;
  public static long lastPushTime;
  /**
   * When true, processPendingCommands asks ServiceInterface to start the service again after each
   * replay pass.
   */
  private static boolean needServiceStart;
  private static boolean alarmEnabled;
  /**
   * Second entry of the directory server's host list. It is saved to ConfigUtil only when it
   * differs from the current value.
   */
  public static String alternateHost;
  public static int alternatePort;
  /**
   * Push server used by InitPush in doConnect. refreshServerList overwrites it with the first host
   * returned by the directory.
   */
  static String serverHost;
  static String backupHost;
  static int serverPort;
  /**
   * Directory server host. The lookup falls back to secondaryHost when this name cannot be
   * resolved.
   */
  private static String primaryHost;
  private static String secondaryHost;
  /**
   * Base UDP port of the directory lookup. Any value other than 80 is sent to port udpPort +
   * 10000, so 9000 reaches 19000.
   */
  private static int udpPort;
  /**
   * Raised to 1 by processPendingCommands when it is zero or less, and persisted; nothing here
   * raises it any higher.
   */
  private static int failureCount;
  public static boolean pushEnabled;
  public static boolean silentEnabled;
  /**
   * App key sent at login and registration. buildLoginPacket cuts it to 49 characters when it is
   * longer than 50.
   */
  private static String appKey;
  /**
   * Current session id; zero means no session. getSessionId reads it from the session cache file
   * when it is zero.
   */
  protected static long sessionId;
  protected static String sessionData;
  protected static String deviceId;
  /**
   * Handle from PushProtocol.InitConn; zero means no connection. Most send paths check it and
   * queue the request instead of sending when it is zero.
   */
  protected int connectionHandle = 0;
  /**
   * Single receive buffer shared by doConnect and handleIncoming. fitsBuffer checks every
   * length-prefixed field against its 2048-byte size before copying.
   */
  protected byte[] recvBuffer = new byte[2048];
  /**
   * Queue of outgoing commands, each a prefix string followed by fields joined with a separator.
   * The queue helpers skip an entry that is already present, and unsent entries survive a restart
   * through PendingCommandStore.
   */
  Queue<String> pendingCommands = new LinkedList<>();
  /**
   * Tag/alias requests waiting for a server acknowledgement, each stored as "sequence, key,
   * tagAlias" joined by strings[77]. The queue is concurrent because handler callbacks and the
   * connect thread both walk it.
   */
  Queue<String> unackedMessages = new ConcurrentLinkedQueue<>();
  ConnectThread connectThread;
  private boolean sessionRestored;
  private boolean registrationPending;
  /**
   * Whether onCreate finished setting up. Several onStartCommand actions are ignored while it is
   * false.
   */
  private boolean initialized = false;
  /**
   * Result of PushUtils.checkPushSetup. When false, onStartCommand only posts message 1003 and
   * returns.
   */
  private boolean sdkEnabled = true;
  static boolean sessionLoaded;
  static boolean persistentMode;
  private static int stopDelay;
  public static boolean debugMode;
  private LocationScanner locationScanner;
  static boolean locationScanEnabled;
  public static String connectionMode;
  public static boolean silentMode;
  public static boolean vibrateMode;
  /**
   * Three directory entries, picked by serverIndex. The index moves on modulo 3 after a failed
   * lookup.
   */
  private static List<String> serverList;
  public static int serverIndex;
  int heartbeatCount;
  private int retryCount;
  /**
   * Time of the last successful heartbeat. sendHeartbeat uses it to skip a beat that comes less
   * than 30 s after the previous one, unless the beat is forced.
   */
  long lastHeartbeatTime;
  /**
   * Time of the last successful directory lookup. Resetting it to 0 makes the next
   * refreshServerList skip its 10-minute throttle.
   */
  long lastServerListTime;
  int failedAttempts;
  /**
   * Starts at -1 so that the first broadcastStatus call, with either 0 or 1, always differs from
   * it and is sent.
   */
  private int connectionStatus = -1;
  /**
   * Last notify mode stored by broadcastMessage: 0 or 1 depending on the action; any other action
   * keeps the previous value.
   */
  private int notifyMode = -1;
  /**
   * Checked by onStartCommand so that a restart task is started only while it is false.
   */
  volatile boolean threadStarted = false;
  /**
   * Keys of the last 200 data messages, shared by every instance, used to drop a message that
   * arrives twice.
   */
  private static Queue<MessageKey> receivedMessages;
  static String pendingAlias;
  static String pendingTopic;
  static String pendingSetting;
  Handler handler = new PushHandler(this);
  /**
   * Lookup table of decoded constants, indexed by number throughout the class. All of its 211
   * entries are decoded once when the class loads.
   */
  static final String[] strings;
  
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      ""
    };
    // Decodes each entry in place into a new array of the same length, so indexes into strings
    // match indexes into encoded.
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    strings = decoded;
    initFlag = false;
    reportFlag = false;
    defaultLevel = 2;
    locationScanInterval = 7200000L;
    deviceReportInterval = 86400000L;
    retryInterval = 300000L;
    checkInterval = 3600000L;
    heartbeatInterval = 300;
    lastLocationScanTime = 0L;
    lastDeviceReportTime = 0L;
    lastPushTime = 0L;
    needServiceStart = false;
    alarmEnabled = true;
    alternateHost = decode("");
    alternatePort = 3000;
    serverHost = decode("");
    backupHost = decode("");
    serverPort = 3000;
    primaryHost = decode("");
    secondaryHost = decode("");
    udpPort = 9000;
    failureCount = 0;
    pushEnabled = true;
    silentEnabled = true;
    appKey = decode("");
    sessionId = 0L;
    sessionData = null;
    deviceId = "";
    sessionLoaded = false;
    persistentMode = false;
    stopDelay = 10;
    debugMode = false;
    locationScanEnabled = true;
    // The default connection mode; handleSwitchCommand maps mode values 0 to 3 onto strings[203],
    // [208], [204] and [206].
    connectionMode = strings[203];
    silentMode = false;
    vibrateMode = false;
    serverList = new ArrayList<>();
    // Each directory entry is built from the host strings as they are when the class loads; later
    // calls to setPrimaryHost or setSecondaryHost do not rebuild this list.
    serverList.add(primaryHost + "" + secondaryHost);
    serverList.add(new StringBuilder(strings[209]).append(secondaryHost).toString());
    serverList.add(new StringBuilder(strings[210]).append(secondaryHost).toString());
    serverIndex = 0;
    receivedMessages = new LinkedList<>();
    pendingAlias = null;
    pendingTopic = null;
    pendingSetting = null;
  }
  
  // String constants are stored XOR-encoded with a five-value rolling key.
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      // The key depends only on the character's position modulo 5, and XOR with the same key
      // undoes itself, so running decode twice on a string gives the input back.
      switch (index % 5)
      {
      case 0: 
        key = 93;
        break;
      case 1: 
        key = 8;
        break;
      case 2: 
        key = 113;
        break;
      case 3: 
        key = 110;
        break;
      default: 
        key = 76;
        break;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    // intern() returns the shared pooled instance, so equal decoded constants are one object.
    return new String(chars).intern();
  }
  
  public static void setNeedServiceStart(boolean enabled)
  {
    needServiceStart = enabled;
  }
  
  public static boolean isAlarmEnabled()
  {
    return alarmEnabled;
  }
  
  public static void setAlarmEnabled(boolean enabled)
  {
    alarmEnabled = enabled;
  }
  
  public static void setServerHost(String host)
  {
    serverHost = host;
  }
  
  public static void setBackupHost(String host)
  {
    backupHost = host;
  }
  
  public static void setServerPort(int port)
  {
    serverPort = port;
  }
  
  public static void setPrimaryHost(String host)
  {
    primaryHost = host;
  }
  
  public static void setSecondaryHost(String host)
  {
    secondaryHost = host;
  }
  
  public static void setUdpPort(int port)
  {
    udpPort = port;
  }
  
  public static void setFailureCount(int count)
  {
    failureCount = count;
  }
  
  public static void setPersistentMode(boolean enabled)
  {
    persistentMode = enabled;
  }
  
  public static void setStopDelay(int delay)
  {
    stopDelay = delay;
  }
  
  /**
   * Returns the cached id when it is non-zero. Otherwise it reads the cache file on every call and
   * records in sessionLoaded whether that produced a usable session.
   */
  public static long getSessionId(Context context)
  {
    if (sessionId != 0L) {
      return sessionId;
    }
    sessionLoaded = loadSessionCache(context);
    return sessionId;
  }
  
  /**
   * Same lazy pattern as getSessionId, keyed on sessionData being empty instead of on a zero id.
   */
  public static String getSessionData(Context context)
  {
    if (!StringUtil.isEmpty(sessionData)) {
      return sessionData;
    }
    sessionLoaded = loadSessionCache(context);
    return sessionData;
  }
  
  public static void setLocationScanEnabled(boolean enabled)
  {
    locationScanEnabled = enabled;
  }
  
  public static boolean isAvailable()
  {
    return true;
  }
  
  /**
   * Sends a connection-state broadcast only when status differs from the last one, and persists it
   * first. The boolean extra is true only for status 1. The broadcast is limited to the app's
   * package category and to a permission formatted from strings[14] with that package.
   */
  protected final void broadcastStatus(int status, String action)
  {
    String packageName = AppConfig.packageName;
    String key = AppConfig.appKey;
    Logger.debug();
    if (status == this.connectionStatus) {
      return;
    }
    this.connectionStatus = status;
    ConfigUtil.put(getApplicationContext(), strings[141], status);
    Intent intent = new Intent(action);
    if (key != null) {
      intent.putExtra(strings[17], key);
    }
    intent.putExtra(strings[140], status == 1);
    // AppConfig.packageName may be empty before configuration has loaded, so the service's own
    // package name stands in for both the category and the permission.
    if (StringUtil.isEmpty(packageName)) {
      packageName = getPackageName();
    }
    intent.addCategory(packageName);
    sendBroadcast(intent, String.format(strings[14], packageName));
  }
  
  /**
   * Broadcasts a value such as a hex key or settings string to one category. It also persists
   * notifyMode, even when the action matches neither known action and the mode therefore stays
   * unchanged.
   */
  private void broadcastMessage(String category, String key, String value, String action)
  {
    if (action.equals(strings[56])) {
      this.notifyMode = 0;
    } else if (action.equals(strings[44])) {
      this.notifyMode = 1;
    }
    ConfigUtil.put(getApplicationContext(), strings[79], this.notifyMode);
    Intent intent = new Intent(action);
    if (key != null) {
      intent.putExtra(strings[17], key);
    }
    intent.putExtra(strings[78], value);
    intent.addCategory(category);
    sendBroadcast(intent, String.format(strings[14], category));
  }
  
  /**
   * Posts the delayed stop message 1001 after stopDelay seconds, 10000 ms with the default of 10.
   */
  final void scheduleStop()
  {
    new StringBuilder(strings[2]).append(stopDelay).append("").toString();
    Logger.debug();
    // Removing any pending 1001 first means repeated calls push the stop later instead of queueing
    // several stops.
    this.handler.removeMessages(1001);
    this.handler.sendEmptyMessageDelayed(1001, 1000 * stopDelay);
  }
  
  // Asks the UDP directory server for the current push host list.
  public final void refreshServerList()
  {
    // Throttles lookups to one per 600000 ms (10 minutes). Math.abs also lets a lookup through
    // when the clock has moved backwards by more than that.
    if (Math.abs(System.currentTimeMillis() - this.lastServerListTime) < 600000L)
    {
      Logger.info();
      return;
    }
    DatagramSocket socket = null;
    try
    {
      socket = new DatagramSocket();
      byte[] buffer = new byte[1024];
      String server = serverList.get(serverIndex);
      if ((server != null) && (server.indexOf("") > 0))
      {
        new StringBuilder(strings[89]).append(server).toString();
        Logger.info();
        String[] parts = server.split(strings[91]);
        primaryHost = parts[0];
        secondaryHost = parts[1];
      }
      InetAddress address;
      try
      {
        // Uses the first address of the primary host. When that name cannot be resolved, the
        // secondary host is resolved instead, and any failure there falls through to the outer
        // catch.
        address = InetAddress.getAllByName(primaryHost)[0];
      }
      catch (UnknownHostException e)
      {
        address = InetAddress.getByName(secondaryHost);
        new StringBuilder(strings[94]).append(primaryHost).toString();
        Logger.info();
      }
      byte[] loginPacket = buildLoginPacket();
      int length = loginPacket.length;
      // The request is capped at 256 bytes; the 128-byte packet from buildLoginPacket is always
      // sent whole.
      if (length > 256) {
        length = 256;
      }
      DatagramPacket packet;
      // Port 80 is used as it stands, and any other base port is shifted by 10000. The catch block
      // below moves between 80 and 9000 after a failure.
      if (udpPort == 80)
      {
        new StringBuilder(strings[88]).append(udpPort).toString();
        Logger.info();
        packet = new DatagramPacket(loginPacket, length, address, udpPort);
      }
      else
      {
        new StringBuilder(strings[84]).append(udpPort + 10000).toString();
        Logger.info();
        packet = new DatagramPacket(loginPacket, length, address, udpPort + 10000);
      }
      // Waits 3 s for the reply. A timeout throws, so the whole lookup counts as failed and goes
      // to the catch block.
      socket.setSoTimeout(3000);
      socket.send(packet);
      DatagramPacket response = new DatagramPacket(buffer, buffer.length);
      Logger.debug();
      socket.receive(response);
      // Copies only the received length out of the 1024-byte buffer, so leftover bytes from the
      // buffer never reach the JSON parser.
      byte[] responseData = new byte[response.getLength()];
      System.arraycopy(response.getData(), 0, responseData, 0, responseData.length);
      String responseText = new String(responseData);
      new StringBuilder(strings[87]).append(responseText).toString();
      Logger.info();
      // Cleared before parsing, so a reply that fails to parse still leaves backupHost null.
      backupHost = null;
      JSONObject object = new JSONObject(responseText);
      // The reply is a JSON object whose array lists endpoints in order: the push server, an
      // alternate host:port, and a report URL.
      JSONArray hosts = object.getJSONArray(strings[83]);
      if ((hosts != null) && (hosts.length() != 0))
      {
        if (hosts.length() > 0)
        {
          String host = hosts.optString(0);
          // An entry without a colon replaces only the host and keeps the previous port. "h:3001"
          // gives serverHost "h" and serverPort 3001.
          int colon = host.indexOf(':');
          if (colon == -1)
          {
            serverHost = host;
          }
          else
          {
            Logger.debug(strings[22], strings[93]);
            serverHost = host.substring(0, colon);
            serverPort = Integer.parseInt(host.substring(colon + 1));
          }
        }
        if (hosts.length() >= 2)
        {
          String alternate = hosts.optString(1);
          int colon;
          // The alternate entry is used only when the colon comes after at least one character.
          // Host and port are each persisted only when they differ from the current value.
          if ((!StringUtil.isEmpty(alternate)) && ((colon = alternate.indexOf(':')) > 0))
          {
            String host = alternate.substring(0, colon);
            if (!alternateHost.equals(host))
            {
              alternateHost = host;
              new StringBuilder(strings[85]).append(host).toString();
              Logger.debug();
              ConfigUtil.put(getApplicationContext(), strings[86], host);
            }
            int port = Integer.parseInt(alternate.substring(colon + 1));
            if (alternatePort != port)
            {
              alternatePort = port;
              new StringBuilder(strings[90]).append(port).toString();
              Logger.debug();
              ConfigUtil.put(getApplicationContext(), strings[81], alternatePort);
            }
          }
          String reportUrl;
          // Replaces the report base URL only when a third entry exists, is non-empty, and is not
          // already contained in the current URL.
          if ((hosts.length() >= 3) && (!StringUtil.isEmpty(reportUrl = hosts.optString(2))) && (!ReportUploader.getBaseUrl().contains(reportUrl)))
          {
            ReportUploader.setBaseUrl(reportUrl);
            ConfigUtil.put(getApplicationContext(), strings[92], reportUrl);
          }
        }
        // The timestamp is set only when the list has entries, so an empty reply leaves the
        // throttle open and the next call tries again.
        this.lastServerListTime = System.currentTimeMillis();
      }
    }
    catch (Exception e)
    {
      // On the first failure with a non-80 port, switches to port 80 and retries once through
      // recursion; a failure inside that retry sets the port back to 9000 without recursing.
      // Afterwards the directory index advances, for example from 2 to 0, and is persisted,
      // whether or not the retry succeeded.
      Logger.debug();
      if (udpPort != 80)
      {
        udpPort = 80;
        refreshServerList();
        serverIndex = (serverIndex + 1) % 3;
        ConfigUtil.put(getApplicationContext(), strings[82], serverIndex);
      }
      else
      {
        udpPort = 9000;
      }
    }
    finally
    {
      if (socket != null) {
        socket.close();
      }
    }
  }
  
  // Fixed 128-byte login request: header, network type, operator, session, app key, sdk info.
  private byte[] buildLoginPacket()
  {
    // Offsets in the packet: type string at 2, operator int at 34, session at 38, app key at 42,
    // SDK string at 92, report flag int at 102.
    String networkType = PushUtils.getNetworkType(this);
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(strings[142]);
    String networkOperator = telephonyManager.getNetworkOperator();
    String typeField = new StringBuilder(strings[143]).append(networkType).toString();
    int operator;
    try
    {
      // The operator code is parsed as a number, so "46000" becomes 46000. A null, empty or
      // non-numeric value throws and is replaced with 0.
      operator = Integer.valueOf(networkOperator);
    }
    catch (Exception e)
    {
      operator = 0;
    }
    byte[] packet = new byte[128];
    byte[] header = { 0, 80 };
    System.arraycopy(header, 0, packet, 0, header.length);
    ByteUtil.writeString(packet, typeField, 2);
    ByteUtil.writeInt(packet, operator, 34);
    // Only the low 32 bits of the 64-bit session id fit in this field.
    ByteUtil.writeInt(packet, (int)sessionId, 38);
    // A key longer than 50 characters is cut to 49; a key of exactly 50 is kept as it is.
    if (appKey.length() > 50) {
      appKey = appKey.substring(0, 49);
    }
    ByteUtil.writeString(packet, appKey, 42);
    ByteUtil.writeString(packet, strings[144], 92);
    ByteUtil.writeInt(packet, reportFlag ? 1 : 0, 102);
    return packet;
  }
  
  /**
   * Deletes the session cache file and zeroes the id, so the next connection has to register
   * afresh. onCreate calls it when the app key has changed.
   */
  private synchronized void clearSessionCache()
  {
    Logger.debug();
    try
    {
      deleteFile(strings[39]);
      sessionLoaded = false;
      sessionId = 0L;
    }
    catch (Exception e) {}
  }
  
  /**
   * Reads the session cache file, whose layout is 8 bytes of big-endian session id followed by the
   * session data. It returns true only when the id is non-zero and a device id is known.
   */
  protected static synchronized boolean loadSessionCache(Context context)
  {
    Logger.info();
    try
    {
      byte[] bytes = new byte[8];
      try (FileInputStream stream = context.openFileInput(strings[39])) {
        stream.read(bytes, 0, 8);
        sessionId = 0L;
        for (int index = 0; index < 8; index++) {
          // Builds the id big-endian: bytes 00 00 00 00 00 00 01 02 give 258. The & 0xFF keeps
          // negative bytes from sign-extending.
          sessionId = (sessionId << 8) + (bytes[index] & 0xFF);
        }
        StringBuilder builder = new StringBuilder();
        int read;
        while ((read = stream.read()) != -1) {
          // Each remaining byte becomes one char as it is, with no charset decoding.
          builder.append((char)read);
        }
        sessionData = builder.toString();
      }
    }
    catch (FileNotFoundException e)
    {
      Logger.debug();
      sessionId = 0L;
    }
    catch (IOException e)
    {
      Logger.warnTrace();
    }
    if (sessionId == 0L) {
      return false;
    }
    // With no device id in memory, the stored app key from PushUtils fills it. If that is empty
    // too, the session is reported as unusable.
    if (StringUtil.isEmpty(deviceId)) {
      deviceId = PushUtils.getStoredAppKey(context);
    }
    if (StringUtil.isEmpty(deviceId))
    {
      Logger.debug();
      return false;
    }
    return true;
  }
  
  /**
   * Uses the current handle without reconnecting; if the handle is zero, doConnect returns without
   * registering.
   */
  protected final void tryConnect()
  {
    doConnect(false, false, false);
  }
  
  protected final void connectAndRegister()
  {
    doConnect(false, true, false);
  }
  
  /**
   * Registers the device over the current connection. retried stops more than one automatic retry
   * after error 1007. reconnect closes any old handle, opens a new one, refreshes the server list
   * and calls InitPush. reloadMetaData rereads the app key from the manifest and suppresses both
   * the failure callback and the settings broadcast.
   */
  private void doConnect(boolean retried, boolean reconnect, boolean reloadMetaData)
  {
    Logger.debug();
    if (reloadMetaData)
    {
      Logger.debug();
      try
      {
        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        if (applicationInfo != null)
        {
          Bundle metaData = applicationInfo.metaData;
          if (metaData != null) {
            // Overwrites appKey with the manifest meta-data value; a missing key stores null.
            appKey = metaData.getString(strings[161]);
          }
        }
      }
      catch (NameNotFoundException e)
      {
        new StringBuilder(strings[162]).append(e).toString();
        Logger.error();
      }
    }
    if (reconnect)
    {
      // Any existing handle is closed first, and the handle takes whatever Close returns.
      if (this.connectionHandle != 0) {
        this.connectionHandle = PushProtocol.Close(this.connectionHandle);
      }
      this.connectionHandle = PushProtocol.InitConn();
      refreshServerList();
      new StringBuilder(strings[165]).append(serverHost).append(strings[166]).append(serverPort).toString();
      Logger.debug();
      // A non-zero InitPush result counts as failure. The new handle is closed, and
      // onConnectionFailed(0) starts the back-off retry unless this call was made with
      // reloadMetaData.
      if (PushProtocol.InitPush(this.connectionHandle, serverHost, serverPort) != 0)
      {
        Logger.debug();
        if (this.connectionHandle != 0) {
          this.connectionHandle = PushProtocol.Close(this.connectionHandle);
        }
        if (!reloadMetaData) {
          onConnectionFailed(0);
        }
        return;
      }
    }
    if (this.connectionHandle == 0) {
      return;
    }
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(strings[142]);
    String deviceSerial = PushUtils.getDeviceId(getApplicationContext());
    String subscriberId = null;
    if (PushUtils.hasPermission(getApplicationContext(), strings[175])) {
      subscriberId = telephonyManager.getSubscriberId();
    }
    // Missing identifiers are replaced with a single space so that the strings[77]-joined fields
    // keep their positions.
    if (deviceSerial == null) {
      deviceSerial = " ";
    }
    if (subscriberId == null) {
      subscriberId = " ";
    }
    String packageName = getPackageName();
    // Registration info is device id, subscriber id, package name and app key, in that order,
    // joined by strings[77].
    String registerInfo = deviceSerial + strings[77] + subscriberId + strings[77] + packageName + strings[77] + appKey;
    String appVersion = getAppVersion();
    String sdkInfo = PushUtils.getAppInfoString(getApplicationContext(), strings[144]);
    new StringBuilder(strings[158]).append(registerInfo).toString();
    Logger.debug();
    new StringBuilder(strings[169]).append(appVersion).toString();
    Logger.debug();
    Logger.debug();
    int handle = this.connectionHandle;
    String uniqueId = PushUtils.getUniqueId(getApplicationContext());
    String androidId = PushUtils.getAndroidId(getApplicationContext());
    String macAddress = PushUtils.getMacAddressOr(getApplicationContext(), " ");
    String imei = PushUtils.getImei(getApplicationContext(), " ");
    if (StringUtil.isEmpty(uniqueId)) {
      uniqueId = " ";
    }
    if (StringUtil.isEmpty(androidId)) {
      androidId = " ";
    }
    if (StringUtil.isEmpty(macAddress)) {
      macAddress = " ";
    }
    PushProtocol.RegPush(handle, registerInfo, appVersion, sdkInfo, PushUtils.platformInfo + strings[77] + uniqueId + strings[77] + imei + strings[77] + androidId + strings[77] + macAddress);
    int code = 0;
    // Waits for the registration reply in recvBuffer, passing 30 as the last argument. A result of
    // zero or less goes to the error path at the end of the method.
    int received = PushProtocol.RecvPush(this.connectionHandle, this.recvBuffer, 30);
    if (received > 0)
    {
      int type = PushUtils.readHeaderByte(this.recvBuffer);
      int totalLength = PushUtils.readUnsignedShort(this.recvBuffer);
      // Only a REGISTER reply is handled. Any other frame type is logged and registration ends
      // without a session.
      if (type != CommandType.REGISTER.ordinal())
      {
        new StringBuilder(strings[164]).append(type).toString();
        Logger.error();
        return;
      }
      // The result code is read big-endian from bytes 6 and 7: bytes 03 EF give 1007.
      for (int index = 0; index < 2; index++) {
        code = (code << 8) + (this.recvBuffer[(6 + index)] & 0xFF);
      }
      if (code == 0)
      {
        // A successful registration after a server-ordered shutdown restores the 300 s heartbeat,
        // persists it, and re-arms the alarm.
        if (heartbeatInterval == 86401)
        {
          Logger.debug();
          ConfigUtil.put(getApplicationContext(), strings[27], 300);
          heartbeatInterval = 300;
          scheduleAlarm();
        }
        long newSessionId = 0L;
        // On success the new session id is read from bytes 8 to 11, so it never uses more than 32
        // bits.
        for (int index = 0; index < 4; index++) {
          newSessionId = (newSessionId << 8) + (this.recvBuffer[(8 + index)] & 0xFF);
        }
        int dataLength = 0;
        for (int index = 0; index < 2; index++) {
          dataLength = (dataLength << 8) + (this.recvBuffer[(12 + index)] & 0xFF);
        }
        // Checks the session data and the 2-byte settings length that follows it. With dataLength
        // 5, the data fills bytes 14 to 18 and the settings length sits at bytes 19 and 20.
        if (!fitsBuffer(14, dataLength + 2))
        {
          Logger.error();
          return;
        }
        byte[] data = new byte[dataLength];
        for (int index = 0; index < data.length; index++) {
          data[index] = ((byte)(this.recvBuffer[(14 + index)] & 0xFF));
        }
        String newSessionData = new String(data);
        new StringBuilder(strings[168]).append(newSessionId).toString();
        Logger.info();
        sessionId = newSessionId;
        sessionData = newSessionData;
        sessionLoaded = true;
        try
        {
          // Writes the cache in the layout loadSessionCache reads: an 8-byte big-endian long
          // followed by the session data bytes. A write failure is logged and the in-memory
          // session is still used.
          try (FileOutputStream stream = openFileOutput(strings[39], MODE_PRIVATE)) {
            stream.write(ByteBuffer.allocate(8).putLong(sessionId).array());
            stream.write(sessionData.getBytes());
          }
        }
        catch (FileNotFoundException e)
        {
          Logger.warnTrace();
        }
        catch (IOException e)
        {
          Logger.warnTrace();
        }
        int offset = 14 + dataLength;
        int settingsLength = 0;
        for (int index = 0; index < 2; index++) {
          settingsLength = (settingsLength << 8) + (this.recvBuffer[(offset + index)] & 0xFF);
        }
        offset += 2;
        if (!fitsBuffer(offset, settingsLength))
        {
          Logger.error();
          return;
        }
        byte[] settingsBytes = new byte[settingsLength];
        for (int index = 0; index < settingsBytes.length; index++) {
          settingsBytes[index] = ((byte)(this.recvBuffer[(offset + index)] & 0xFF));
        }
        String settings = new String(settingsBytes);
        new StringBuilder(strings[160]).append(settings).toString();
        Logger.debug();
        // Non-empty settings are persisted, and also broadcast to the app unless this is a
        // meta-data reload.
        if (!StringUtil.isEmpty(settings))
        {
          ConfigUtil.put(getApplicationContext(), strings[159], settings);
          if (!reloadMetaData) {
            broadcastMessage(AppConfig.packageName, AppConfig.appKey, settings, strings[44]);
          }
        }
        int position = offset + settingsLength;
        // An optional unique-id field follows only when the frame's total length goes past the
        // settings.
        if (position >= totalLength) {
          return;
        }
        if (!fitsBuffer(position, 2))
        {
          Logger.error();
          return;
        }
        int idLength = 0;
        for (int index = 0; index < 2; index++) {
          idLength = (idLength << 8) + (this.recvBuffer[(position + index)] & 0xFF);
        }
        position += 2;
        byte[] idBytes = new byte[idLength];
        // The unique id is accepted only when it ends exactly at the frame's total length and fits
        // in the buffer; otherwise it is logged as an error and ignored.
        if ((totalLength == idLength + position) && (fitsBuffer(position, idLength)))
        {
          for (int index = 0; index < idBytes.length; index++) {
            idBytes[index] = ((byte)(this.recvBuffer[(position + index)] & 0xFF));
          }
          String newUniqueId = new String(idBytes);
          new StringBuilder(strings[157]).append(newUniqueId).toString();
          Logger.debug();
          PushUtils.saveUniqueId(getApplicationContext(), newUniqueId);
          return;
        }
        Logger.error();
      }
      else
      {
        // For error 1007 the reply carries a reason string, whose length is in bytes 8 and 9 and
        // whose text starts at byte 10. The reason is added to PushUtils' ignored values, and
        // registration is tried once more on the same handle.
        if (code == 1007)
        {
          int reasonLength = 0;
          for (int index = 0; index < 2; index++) {
            reasonLength = (reasonLength << 8) + (this.recvBuffer[(8 + index)] & 0xFF);
          }
          if (!fitsBuffer(10, reasonLength))
          {
            Logger.error();
            return;
          }
          byte[] reasonBytes = new byte[reasonLength];
          for (int index = 0; index < reasonBytes.length; index++) {
            reasonBytes[index] = ((byte)(this.recvBuffer[(10 + index)] & 0xFF));
          }
          String reason = new String(reasonBytes);
          new StringBuilder(strings[173]).append(reason).toString();
          Logger.error();
          PushUtils.addIgnoredValue(reason);
          if (!retried) {
            doConnect(true, false, reloadMetaData);
          }
          return;
        }
        // Other codes are logged together with any text ErrorMessages has for them.
        Logger.error(strings[22], new StringBuilder(strings[171]).append(code).toString());
        String message = ErrorMessages.get(code);
        if (message != null) {
          Logger.error(strings[22], new StringBuilder(strings[167]).append(message).toString());
        }
        // Code 1006 shuts the service down, leaving the 86401 heartbeat marker behind.
        if (1006 == code)
        {
          shutdownService();
          return;
        }
        if (1007 == code)
        {
          Logger.info();
          return;
        }
        // Code 1005 shows the user a notification built from the package name and app key, then
        // shuts the service down the same way.
        if (1005 == code)
        {
          PushUtils.showNotification(getApplicationContext(), new StringBuilder(strings[174]).append(getPackageName()).append(strings[163]).append(AppConfig.appKey).append(strings[170]).toString(), new StringBuilder(strings[174]).append(getPackageName()).append(strings[163]).append(AppConfig.appKey).append(strings[170]).toString());
          shutdownService();
        }
      }
      return;
    }
    // A failed receive resets lastServerListTime, so the next reconnect asks the directory again
    // instead of reusing the same server.
    Logger.error(strings[22], new StringBuilder(strings[172]).append(received).toString());
    this.lastServerListTime = 0L;
  }
  
  /**
   * True when offset..offset+length lies inside recvBuffer and neither value is negative. Every
   * length-prefixed copy is checked with it.
   */
  private boolean fitsBuffer(int offset, int length)
  {
    return (offset >= 0) && (length >= 0) && (offset + length <= this.recvBuffer.length);
  }
  
  /**
   * Persists the 86401 marker before stopping, so a later process still sees that the server
   * ordered the shutdown and onConnectionFailed does not retry.
   */
  private void shutdownService()
  {
    Logger.debug();
    ConfigUtil.put(getApplicationContext(), strings[27], 86401);
    heartbeatInterval = 86401;
    stopSelf();
  }
  
  /**
   * The version name is cut to 30 characters. Any failure, including a missing package or a null
   * versionName, returns the fallback strings[154].
   */
  private String getAppVersion()
  {
    try
    {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String versionName = packageInfo.versionName;
      if (versionName.length() > 30)
      {
        Logger.error(strings[22], strings[153]);
        versionName = versionName.substring(0, 30);
      }
      return versionName;
    }
    catch (Exception e) {}
    return strings[154];
  }
  
  /**
   * Sends each queued command by its prefix: replies, tag/alias updates, channel enable and
   * disable, push-time settings, and message acknowledgements. It then resends unacknowledged
   * tag/alias requests and handles the stop flag. retryCount is reset at the start, so the
   * connection back-off starts again at 3 s.
   */
  protected final void processPendingCommands()
  {
    Logger.debug();
    this.retryCount = 0;
    String command;
    int queued = this.pendingCommands.size(); // a command that fails again is queued for the next pass
    while (queued-- > 0 && (command = this.pendingCommands.poll()) != null)
    {
      new StringBuilder(strings[190]).append(command).toString();
      Logger.debug();
      if (command.startsWith(strings[117]))
      {
        // For reply entries, parts[1] holds the reply type and the text after the second separator
        // is the reply body.
        String[] parts = command.split("");
        String reply = command.substring(command.indexOf("", command.indexOf("") + 1) + 1);
        if (reply != null)
        {
          // A failed reply is only logged; it is not put back in the queue.
          int result = PushProtocol.RepPush(this.connectionHandle, sessionId, Integer.valueOf(parts[1]).byteValue(), reply);
          if (result >= 0)
          {
            new StringBuilder(strings[132]).append(reply).toString();
            Logger.verbose();
            continue;
          }
          new StringBuilder(strings[197]).append(result).toString();
          Logger.verbose();
        }
        continue;
      }
      if (command.startsWith(strings[185]))
      {
        // Tag/alias entries need at least four fields: prefix, key, JSON and sequence. A sequence
        // that does not parse becomes 0.
        String[] parts = command.split(strings[8]);
        if (parts.length > 3)
        {
          int sequence = 0;
          try
          {
            sequence = Integer.valueOf(parts[3]);
          }
          catch (Exception e) {}
          int result = sendTagAlias(this.connectionHandle, sessionId, parts[1], parts[2], sequence);
          if (result >= 0)
          {
            Logger.info(strings[22], new StringBuilder(strings[156]).append(parts[2]).toString());
            continue;
          }
          // On failure the request goes back through queueAliasCommand, which may merge it with
          // another queued tag/alias entry before the next pass.
          queueAliasCommand(parts[2], appKey, sequence);
          Logger.info(strings[22], new StringBuilder(strings[182]).append(result).toString());
          continue;
        }
        new StringBuilder(strings[198]).append(command).toString();
        Logger.error();
        continue;
      }
      if (command.startsWith(strings[177]))
      {
        String[] parts = command.split("");
        if (parts.length > 2)
        {
          // Channel enable and disable, and push-time updates below, are each attempted once in a
          // pass; a failed send is logged and dropped.
          int result = PushProtocol.EnChannel(this.connectionHandle, sessionId, parts[1], parts[2]);
          if (result >= 0)
          {
            new StringBuilder(strings[188]).append(parts[1]).append(strings[199]).append(parts[2]).toString();
            Logger.verbose();
            continue;
          }
          new StringBuilder(strings[178]).append(result).toString();
          Logger.verbose();
          continue;
        }
        new StringBuilder(strings[184]).append(command).toString();
        Logger.error();
        continue;
      }
      if (command.startsWith(strings[192]))
      {
        String[] parts = command.split("");
        if (parts.length > 2)
        {
          int result = PushProtocol.UnChnelId(this.connectionHandle, sessionId, parts[1], parts[2]);
          if (result >= 0)
          {
            new StringBuilder(strings[187]).append(parts[1]).append(strings[199]).append(parts[2]).toString();
            Logger.verbose();
            continue;
          }
          new StringBuilder(strings[186]).append(result).toString();
          Logger.verbose();
          continue;
        }
        new StringBuilder(strings[191]).append(command).toString();
        Logger.error();
        continue;
      }
      if (command.startsWith(strings[181]))
      {
        String[] parts = command.split(strings[8]);
        if (parts.length > 2)
        {
          int result = PushProtocol.PushTime(this.connectionHandle, sessionId, parts[1], parts[2]);
          if (result >= 0)
          {
            new StringBuilder(strings[194]).append(parts[1]).append(strings[199]).append(parts[2]).toString();
            Logger.verbose();
            continue;
          }
          new StringBuilder(strings[179]).append(result).toString();
          Logger.verbose();
          continue;
        }
        new StringBuilder(strings[196]).append(command).toString();
        Logger.error();
        continue;
      }
      if (command.startsWith(strings[195]))
      {
        String[] parts = command.split(strings[8]);
        if (parts.length > 2)
        {
          try
          {
            // Acknowledgement entries carry command type and message id. A non-zero MsgResponse
            // puts the acknowledgement back through queueCommand for the next pass.
            int commandType = Integer.parseInt(parts[1]);
            int messageId = Integer.parseInt(parts[2]);
            if (PushProtocol.MsgResponse(this.connectionHandle, 0, sessionId, (byte)commandType, messageId) != 0)
            {
              queueCommand(commandType, messageId);
              continue;
            }
            new StringBuilder(strings[69]).append(messageId).toString();
            Logger.verbose();
            continue;
          }
          catch (Exception e)
          {
            e.getMessage();
            Logger.error();
            continue;
          }
        }
        new StringBuilder(strings[189]).append(command).toString();
        Logger.error();
      }
    }
    // Every unacknowledged tag/alias request is resent on the fresh connection, which also re-arms
    // its 1008 timeout.
    resendPendingAcks();
    cancelHeartbeatTimeout();
    // The stop flag is the value handleServiceConfig writes under strings[37] when the server
    // orders a stop.
    boolean stopped = ConfigUtil.get(getApplicationContext(), strings[37], strings[3]).equals(strings[38]);
    if (stopped)
    {
      if (this.connectionHandle != 0)
      {
        Logger.info();
        JSONObject object = new JSONObject();
        try
        {
          object.put(strings[180], getPackageName());
          object.put(strings[193], appKey);
        }
        catch (JSONException e) {}
        // Reports the stop to the server before stopping, with reply type 4 when push is stopped
        // locally and 5 otherwise. The stop itself happens after stopDelay seconds.
        if (ServiceInterface.isPushStopped(getApplicationContext())) {
          PushProtocol.RepPush(this.connectionHandle, sessionId, (byte)4, object.toString());
        } else {
          PushProtocol.RepPush(this.connectionHandle, sessionId, (byte)5, object.toString());
        }
      }
      scheduleStop();
    }
    if (needServiceStart) {
      ServiceInterface.requestStart(getApplicationContext());
    }
    if (persistentMode)
    {
      Logger.debug();
      // In persistent mode, message 1002 is posted with no delay after every pass.
      this.handler.sendEmptyMessageDelayed(1002, 0L);
    }
    if (failureCount <= 0)
    {
      failureCount++;
      ConfigUtil.put(getApplicationContext(), strings[183], failureCount);
    }
  }
  
  /**
   * Adds a field to the tag/alias JSON and sends it. It returns -1 when there is no connection or
   * session, or when the JSON does not parse; otherwise it returns the protocol result.
   */
  private static int sendTagAlias(int handle, long session, String key, String tagAlias, int sequence)
  {
    try
    {
      JSONObject object = new JSONObject(tagAlias);
      object.put(strings[200], "");
      if ((handle == 0) || (session == 0L)) {
        return -1;
      }
      return PushProtocol.TagAlias(handle, session, key, object.toString(), sequence);
    }
    catch (Exception e) {}
    return -1;
  }
  
  /**
   * Handles one frame already in recvBuffer, choosing by the type byte. Types 3 and 9 carry
   * addressed data messages and commands; types 6, 7, 11, 14, 16, 17 and 19 carry channel, notice,
   * short and control frames. Type 10 is ignored without logging, and any other type is logged.
   */
  protected final void handleIncoming(int length)
  {
    if (this.connectionHandle == 0) {
      return;
    }
    int type = PushUtils.readHeaderByte(this.recvBuffer);
    new StringBuilder(strings[68]).append(type).toString();
    Logger.info();
    if ((type == 3) || (type == 9))
    {
      // Type 9 carries length-prefixed fields; type 3 carries newline-separated text.
      int compact = type == 9 ? 1 : 0;
      new StringBuilder(strings[67]).append(length).toString();
      Logger.debug();
      // Data frames put the command at byte 10 and a 4-byte message id at bytes 11 to 14.
      int command = ByteUtil.readInt(this.recvBuffer, 10, 1);
      int messageId = ByteUtil.readInt(this.recvBuffer, 11, 4);
      String content = null;
      new StringBuilder(strings[48]).append(command).append(strings[53]).append(messageId).toString();
      Logger.debug();
      String appPackage;
      String senderId;
      if (compact != 0)
      {
        int packageLength = ByteUtil.readInt(this.recvBuffer, 15, 2);
        // Checks the package name plus the following 2-byte sender length. With packageLength 10,
        // the sender length is at bytes 27 and 28 and the sender starts at 29.
        if (!fitsBuffer(17, packageLength + 2))
        {
          Logger.error();
          return;
        }
        appPackage = ByteUtil.readString(this.recvBuffer, 17, packageLength);
        int offset = 17 + packageLength;
        int senderLength = ByteUtil.readInt(this.recvBuffer, offset, 2);
        offset += 2;
        // The extra 3 bytes cover the encoding byte and the 2-byte content length that follow the
        // sender id.
        if (!fitsBuffer(offset, senderLength + 3))
        {
          Logger.error();
          return;
        }
        senderId = ByteUtil.readString(this.recvBuffer, offset, senderLength);
        offset += senderLength;
        int encoding = ByteUtil.readInt(this.recvBuffer, offset, 1);
        new StringBuilder(strings[64]).append(encoding).toString();
        Logger.info();
        offset++;
        int contentLength = ByteUtil.readInt(this.recvBuffer, offset, 2);
        offset += 2;
        if (!fitsBuffer(offset, contentLength))
        {
          Logger.error();
          return;
        }
        // Encoding 1 goes through readEncodedString and 0 is read plain. Any other value leaves
        // content null, which the message path below logs as an error.
        if (encoding == 1)
        {
          content = ByteUtil.readEncodedString(this.recvBuffer, offset, contentLength);
        }
        else if (encoding == 0)
        {
          content = ByteUtil.readString(this.recvBuffer, offset, contentLength);
        }
        else
        {
          new StringBuilder(strings[63]).append(encoding).toString();
          Logger.error();
        }
      }
      else
      {
        int bodyLength = ByteUtil.readInt(this.recvBuffer, 15, 2);
        if (!fitsBuffer(17, bodyLength))
        {
          Logger.error();
          return;
        }
        String body = ByteUtil.readString(this.recvBuffer, 17, bodyLength);
        // Type 3 bodies carry the package on the first line, the sender on the second, and the
        // content after that.
        LineNumberReader reader = new LineNumberReader(new StringReader(body));
        try
        {
          appPackage = reader.readLine();
          if (appPackage == null)
          {
            Logger.error();
            return;
          }
          senderId = reader.readLine();
          if (senderId == null)
          {
            Logger.error();
            return;
          }
          // Assumes one newline character after each of the two header lines. With package "a.b"
          // and sender "x", headerLength is 6, so "a.b\nx\nhi" (length 8, more than 7) gives
          // content "hi".
          int headerLength = appPackage.length() + senderId.length() + 2;
          // A body with exactly one character after the header is not more than headerLength + 1,
          // so its content becomes the empty string.
          if (body.length() > headerLength + 1)
          {
            content = body.substring(headerLength);
          }
          else
          {
            Logger.debug();
            content = "";
          }
        }
        catch (IOException e)
        {
          Logger.errorTrace();
          return;
        }
      }
      new StringBuilder(strings[50]).append(appPackage).append(strings[45]).append(senderId).append(strings[54]).append(content).toString();
      Logger.debug();
      switch (command)
      {
      case 0: 
      case 2: 
        // Commands 0 and 2 are user messages. A frame of 6 bytes or less is ignored.
        if (length > 6) {
          try
          {
            new StringBuilder(strings[42]).append(messageId).toString();
            Logger.debug();
            // While push is stopped, the message is dropped without acknowledgement, so the server
            // may deliver it again later.
            if (ServiceInterface.isPushStopped(getApplicationContext()))
            {
              Logger.info();
              break;
            }
            // Outside the active hours, the message is acknowledged and reported with action code
            // 1030 but not shown.
            if (!PushUtils.isWithinActiveHours(getApplicationContext()))
            {
              if (this.connectionHandle != 0) {
                PushProtocol.MsgResponse(this.connectionHandle, 0, sessionId, (byte)command, messageId);
              }
              PushMessage message = MessageParser.parse(getApplicationContext(), content, appPackage, senderId, new StringBuilder().append(messageId).toString());
              if (message != null) {
                ServiceInterface.reportAction(message.messageId, 1030, AppConfig.appContext);
              }
              Logger.info();
              break;
            }
            // The acknowledgement is queued when there is no connection or the send fails, and
            // processPendingCommands sends it later.
            if (this.connectionHandle == 0)
            {
              queueCommand(command, messageId);
              new StringBuilder(strings[57]).append(messageId).toString();
              Logger.error();
            }
            else if (PushProtocol.MsgResponse(this.connectionHandle, 0, sessionId, (byte)command, messageId) != 0)
            {
              queueCommand(command, messageId);
            }
            else
            {
              new StringBuilder(strings[69]).append(messageId).toString();
              Logger.verbose();
            }
            Tracer tracer = new Tracer(strings[22], strings[65]);
            if ((!TextUtils.isEmpty(appPackage)) && (!TextUtils.isEmpty(senderId)))
            {
              if (!TextUtils.isEmpty(content))
              {
                new StringBuilder(strings[62]).append(messageId).toString();
                Logger.debug();
                PushMessage message = MessageParser.parse(getApplicationContext(), content, appPackage, senderId, new StringBuilder().append(messageId).toString());
                if (message != null)
                {
                  MessageKey key = message.getKey();
                  // Duplicates are found by MessageKey among the last 200 keys; once the queue
                  // holds 200, the oldest key is dropped before the new one is added.
                  if (receivedMessages.contains(key))
                  {
                    new StringBuilder(strings[59]).append(key).toString();
                    Logger.error();
                  }
                  else
                  {
                    if (receivedMessages.size() >= 200) {
                      receivedMessages.poll();
                    }
                    receivedMessages.offer(key);
                    // Bit 1: broadcast to the app, bit 2: show a notification.
                    int delivery = 0;
                    // Messages from the sender strings[61] are handled inside the SDK, and
                    // delivery stays 0. Custom messages are broadcast (1), and type-4 custom
                    // messages are also notified (3). All others are notified only (2).
                    if (senderId.equalsIgnoreCase(strings[61]))
                    {
                      MessageParser.handleInternal(getApplicationContext(), message);
                    }
                    else if (message.isCustomMessage)
                    {
                      delivery = 1;
                      if (message.type == 4) {
                        delivery = 3;
                      }
                    }
                    else
                    {
                      delivery = 2;
                    }
                    String idText = new StringBuilder().append(messageId).toString();
                    new StringBuilder(strings[41]).append(delivery).toString();
                    Logger.debug();
                    if ((1 & delivery) != 0)
                    {
                      Logger.debug();
                      message.broadcasted = true;
                      Intent intent = new Intent(strings[58]);
                      intent.putExtra(strings[60], senderId);
                      intent.putExtra(strings[55], appPackage);
                      intent.putExtra(strings[40], content);
                      intent.putExtra(strings[43], idText);
                      intent.putExtra(strings[49], message.extras);
                      intent.addCategory(appPackage);
                      // An ordered broadcast limited to the target package's category and to a
                      // permission named from the package plus strings[66].
                      sendOrderedBroadcast(intent, appPackage + strings[66]);
                    }
                    if ((2 & delivery) != 0)
                    {
                      Logger.debug();
                      if (!StringUtil.isEmpty(message.notificationContent))
                      {
                        message.appPackage = appPackage;
                        message.senderId = senderId;
                        // A message that needs a download is passed to DownloadService, which
                        // receives the whole message as an extra; otherwise the notification is
                        // shown at once.
                        if (!message.needsDownload())
                        {
                          NotificationHelper.showNotification(getApplicationContext(), message);
                        }
                        else
                        {
                          startService(new Intent(this, DownloadService.class).putExtra(DownloadService.EXTRA_MESSAGE, message));
                        }
                      }
                    }
                  }
                }
              }
              else
              {
                Logger.error();
              }
            }
            else
            {
              Logger.warn();
            }
            tracer.finish();
            return;
          }
          catch (Exception e)
          {
            Logger.errorTrace();
            return;
          }
        }
        break;
      // The commands below carry their payload in content and return without acknowledging the
      // message id.
      case 3: 
        handleServiceConfig(content);
        return;
      case 4: 
        ServiceInterface.requestStart(getApplicationContext());
        return;
      case 5: 
        handleSwitchCommand(content);
        return;
      case 6: 
        handleSettingsJson(content);
        return;
      case 9: 
        // Command 9 sends the app's requested permissions to the server in batches.
        reportPermissions(getApplicationContext(), appKey);
        return;
      case 14: 
        sendOrQueueChannel(appPackage, appKey);
        return;
      case 15: 
        setTagAlias(content, 0);
        return;
      case 20: 
        handleTagAliasResult(content);
        return;
      case 21: 
        JLogger.parseModalJson(content, getApplicationContext());
        return;
      case 22: 
        JRecorder.parseRecordCommand(content);
        return;
      default: 
        new StringBuilder(strings[51]).append(command).toString();
        Logger.debug();
        break;
      }
      return;
    }
    if (type == 6)
    {
      handleChannelMessage(strings[44]);
      return;
    }
    if (type == 7)
    {
      broadcastNotice(strings[46]);
      return;
    }
    if (type == 11)
    {
      broadcastNotice(strings[52]);
      return;
    }
    if (type == 14)
    {
      handleChannelMessage(strings[56]);
      return;
    }
    if (type == 16)
    {
      handleShortMessage(strings[44]);
      return;
    }
    if (type == 17)
    {
      handleShortMessage(strings[56]);
      return;
    }
    if (type != 10)
    {
      if (type == 19)
      {
        handleControlMessage();
        return;
      }
      new StringBuilder(strings[47]).append(type).toString();
      Logger.debug();
    }
  }
  
  /**
   * Handles type-19 control frames by the subtype in byte 6. Subtype 2 answers a heartbeat and
   * cancels the 1007 timeout. Subtype 10 acknowledges a tag/alias request, whose 16-bit sequence
   * sits at bytes 4 and 5.
   */
  private void handleControlMessage()
  {
    if (this.recvBuffer.length < 17)
    {
      Logger.error();
      return;
    }
    int controlType = PushUtils.toUnsignedInt(this.recvBuffer[6]);
    for (int index = 0; index < 8; index++) {
      byte[] buffer = this.recvBuffer;
    }
    if (controlType == 2)
    {
      Logger.debug();
      cancelHeartbeatTimeout();
      return;
    }
    if (controlType == 10)
    {
      int messageId = 0;
      for (int index = 0; index < 2; index++) {
        // Only 16 bits are read, so a sequence above 65535 is not matched by its acknowledgement
        // here.
        messageId = (messageId << 8) + (this.recvBuffer[(4 + index)] & 0xFF);
      }
      new StringBuilder(strings[95]).append(messageId).toString();
      Logger.debug();
      cancelAckTimeout(messageId);
      removeAckById(messageId);
      return;
    }
    new StringBuilder(strings[47]).append(controlType).toString();
    Logger.warn();
  }
  
  /**
   * Reads a notice frame: 16-bit status at bytes 6 and 7, 32-bit id at 8 to 11, a NUL-terminated
   * topic of up to 100 bytes from byte 12, and a channel of up to 30 bytes from byte 112. It
   * broadcasts only when the status is 0.
   */
  private void broadcastNotice(String action)
  {
    Logger.debug();
    int status = 0;
    for (int index = 0; index < 2; index++) {
      status = (status << 8) + (this.recvBuffer[(6 + index)] & 0xFF);
    }
    String.format(strings[13], Integer.valueOf(status));
    Logger.debug();
    long messageId = 0L;
    for (int index = 0; index < 4; index++) {
      messageId = (messageId << 8) + (this.recvBuffer[(8 + index)] & 0xFF);
    }
    String.format(strings[18], Long.valueOf(messageId));
    Logger.debug();
    byte[] topicBytes = new byte[100];
    int topicLength;
    // Copying stops at the first zero byte or at 100 bytes, so an unterminated topic is cut to
    // 100.
    for (topicLength = 0; (topicLength < topicBytes.length) && (this.recvBuffer[(12 + topicLength)] != 0); topicLength++) {
      topicBytes[topicLength] = ((byte)(this.recvBuffer[(12 + topicLength)] & 0xFF));
    }
    String topic = new String(topicBytes, 0, topicLength);
    new StringBuilder(strings[15]).append(topic).toString();
    Logger.debug();
    byte[] channelBytes = new byte[30];
    int channelLength;
    for (channelLength = 0; (channelLength < channelBytes.length) && (this.recvBuffer[(112 + channelLength)] != 0); channelLength++) {
      channelBytes[channelLength] = ((byte)(this.recvBuffer[(112 + channelLength)] & 0xFF));
    }
    String channel = new String(channelBytes, 0, channelLength);
    new StringBuilder(strings[16]).append(channel).toString();
    Logger.debug();
    if (status == 0)
    {
      Intent intent = new Intent(action);
      intent.putExtra(strings[17], channel);
      intent.addCategory(topic);
      sendBroadcast(intent, String.format(strings[14], topic));
    }
  }
  
  /**
   * Completes a tag/alias request when the server result arrives. The error code defaults to
   * ErrorCode.DEFAULT when missing. Sequence 0 and unknown sequences are ignored, and any
   * exception is swallowed.
   */
  private void handleTagAliasResult(String json)
  {
    try
    {
      JSONObject object = new JSONObject(json);
      int errorCode = object.optInt(strings[71], ErrorCode.DEFAULT);
      int sequence = object.optInt(strings[73]);
      if (sequence == 0) {
        return;
      }
      CallbackRecord record = ServiceInterface.getCallback(sequence);
      if (record == null) {
        return;
      }
      TagAliasCallback callback = record.callback;
      new StringBuilder(strings[72]).append(sequence).toString();
      Logger.debug();
      if (callback == null)
      {
        new StringBuilder(strings[70]).append(sequence).toString();
        Logger.error();
        return;
      }
      // Removes the callback record, the pending entry and the 20 s timeout before calling back,
      // so the same result is not delivered twice.
      ServiceInterface.removeCallback(sequence);
      removeAckById(sequence);
      this.handler.removeMessages(1006, Integer.valueOf(sequence));
      callback.gotResult(errorCode, record.alias, record.tags);
    }
    catch (Exception e) {}
  }
  
  /**
   * Passes the JSON to ConfigUtil.applySettings. When a stored value read afterwards, lower-cased,
   * equals strings[3], it replies with type 3 and strings[5] on a live connection.
   */
  private void handleSettingsJson(String json)
  {
    Logger.debug();
    try
    {
      JSONObject object = new JSONObject(json);
      ConfigUtil.applySettings(getApplicationContext(), object);
      if (ConfigUtil.get(this, strings[4], strings[6]).toLowerCase().equals(strings[3]))
      {
        Logger.debug();
        if (this.connectionHandle != 0) {
          PushProtocol.RepPush(this.connectionHandle, sessionId, (byte)3, strings[5]);
        }
      }
    }
    catch (Exception e)
    {
      Logger.warnTrace();
    }
  }
  
  /**
   * Applies a switch command. Each flag uses 0 for true, any other value for false, and -1 when
   * absent; a missing switch id ends the command. Switch id 2 only starts a one-off scan with the
   * given mode and flags. Any other id updates the static flags and mode, and id 0 also restarts
   * the service with a trigger.
   */
  private void handleSwitchCommand(String json)
  {
    Logger.debug();
    try
    {
      JSONObject object = new JSONObject(json);
      int switchId = object.optInt(strings[202], -1);
      if (switchId == -1) {
        return;
      }
      HashMap<String, Boolean> switches = new HashMap<>();
      int scanFlag = object.optInt(strings[207], -1);
      if (scanFlag != -1) {
        // A scan flag of 0 turns location scanning on at once, even for switch id 2, which leaves
        // the other flags untouched.
        if (scanFlag == 0)
        {
          locationScanEnabled = true;
          switches.put(strings[207], true);
        }
        else
        {
          switches.put(strings[207], false);
        }
      }
      int vibrateFlag = object.optInt(strings[119], -1);
      new StringBuilder(strings[205]).append(vibrateFlag).toString();
      Logger.debug();
      if (vibrateFlag != -1) {
        if (vibrateFlag == 0) {
          switches.put(strings[119], true);
        } else {
          switches.put(strings[119], false);
        }
      }
      int silentFlag = object.optInt(strings[134], -1);
      if (silentFlag != -1) {
        if (silentFlag == 0) {
          switches.put(strings[134], true);
        } else {
          switches.put(strings[134], false);
        }
      }
      switches.toString();
      Logger.debug();
      if (switchId != 2)
      {
        if (null != switches.get(strings[134])) {
          silentMode = switches.get(strings[134]);
        }
        if (null != switches.get(strings[119])) {
          vibrateMode = switches.get(strings[119]);
        }
        if (null != switches.get(strings[207])) {
          locationScanEnabled = switches.get(strings[207]);
        }
        // Mode values 0 to 3 select a connection mode; other values leave connectionMode as it is.
        int mode = object.optInt(strings[121], -1);
        if (mode != -1) {
          if (mode == 0) {
            connectionMode = strings[203];
          } else if (mode == 1) {
            connectionMode = strings[208];
          } else if (mode == 2) {
            connectionMode = strings[204];
          } else if (mode == 3) {
            connectionMode = strings[206];
          }
        }
        if (switchId == 0)
        {
          Intent intent = new Intent(this, PushService.class);
          Bundle bundle = new Bundle();
          // The strings[30] extra is the trigger that onStartCommand reads; with no delay extra it
          // posts reconnect message 1005 at once.
          bundle.putString(strings[30], strings[30]);
          intent.putExtras(bundle);
          startService(intent);
        }
        return;
      }
      int mode = object.optInt(strings[121], -1);
      String modeValue = strings[203];
      if (mode != -1) {
        if (mode == 0) {
          modeValue = strings[203];
        } else if (mode == 1) {
          modeValue = strings[208];
        } else if (mode == 2) {
          modeValue = strings[204];
        } else if (mode == 3) {
          modeValue = strings[206];
        }
      }
      // Sends the mode and flags to this service's own onStartCommand, which starts a location
      // scanner with them without changing the static settings.
      Intent intent = new Intent(this, PushService.class);
      Bundle bundle = new Bundle();
      bundle.putString(strings[121], modeValue);
      if (null != switches.get(strings[119])) {
        bundle.putBoolean(strings[119], switches.get(strings[119]));
      }
      if (null != switches.get(strings[134])) {
        bundle.putBoolean(strings[134], switches.get(strings[134]));
      }
      intent.putExtras(bundle);
      startService(intent);
    }
    catch (JSONException e)
    {
      Logger.warnTrace();
    }
  }
  
  /**
   * Reads a short frame: status at bytes 6 and 7, an 8-byte key at 8 to 15 turned into text byte
   * by byte with strings[19], a flag at 16 and 17, and a topic from byte 18. It broadcasts the key
   * to the topic only when the status is 0.
   */
  private void handleShortMessage(String action)
  {
    try
    {
      Logger.debug();
      int status = 0;
      for (int index = 0; index < 2; index++) {
        status = (status << 8) + (this.recvBuffer[(6 + index)] & 0xFF);
      }
      String.format(strings[13], Integer.valueOf(status));
      Logger.debug();
      byte[] keyBytes = new byte[8];
      for (int index = 0; index < keyBytes.length; index++) {
        keyBytes[index] = ((byte)(this.recvBuffer[(8 + index)] & 0xFF));
      }
      StringBuilder builder = new StringBuilder(keyBytes.length * 2);
      for (byte value : keyBytes) {
        builder.append(String.format(strings[19], Integer.valueOf(0xFF & value)));
      }
      String hexKey = builder.toString();
      new StringBuilder(strings[20]).append(hexKey).toString();
      Logger.debug();
      int flag = 0;
      for (int index = 0; index < 2; index++) {
        flag = (flag << 8) + (this.recvBuffer[(16 + index)] & 0xFF);
      }
      new StringBuilder(strings[201]).append(flag).toString();
      Logger.debug();
      byte[] topicBytes = new byte[100];
      int topicLength;
      for (topicLength = 0; (topicLength < topicBytes.length) && (this.recvBuffer[(18 + topicLength)] != 0); topicLength++) {
        topicBytes[topicLength] = ((byte)(this.recvBuffer[(18 + topicLength)] & 0xFF));
      }
      String topic = new String(topicBytes, 0, topicLength);
      new StringBuilder(strings[15]).append(topic).toString();
      Logger.debug();
      if (status == 0)
      {
        broadcastMessage(topic, null, hexKey, action);
        return;
      }
      String.format(strings[21], Integer.valueOf(status));
      Logger.info();
    }
    catch (Exception e)
    {
      Logger.errorTrace();
    }
  }
  
  /**
   * Like handleShortMessage, but with a 32-bit session at bytes 8 to 11, the key at 12 to 19, the
   * topic from byte 20, and a channel of up to 30 bytes from byte 120. The channel becomes the
   * broadcast's key extra.
   */
  private void handleChannelMessage(String action)
  {
    try
    {
      Logger.debug();
      int status = 0;
      for (int index = 0; index < 2; index++) {
        status = (status << 8) + (this.recvBuffer[(6 + index)] & 0xFF);
      }
      String.format(strings[13], Integer.valueOf(status));
      Logger.debug();
      long messageSession = 0L;
      for (int index = 0; index < 4; index++) {
        messageSession = (messageSession << 8) + (this.recvBuffer[(8 + index)] & 0xFF);
      }
      String.format(strings[18], Long.valueOf(messageSession));
      Logger.debug();
      byte[] keyBytes = new byte[8];
      for (int index = 0; index < keyBytes.length; index++) {
        keyBytes[index] = ((byte)(this.recvBuffer[(12 + index)] & 0xFF));
      }
      StringBuilder builder = new StringBuilder(keyBytes.length * 2);
      for (byte value : keyBytes) {
        builder.append(String.format(strings[19], Integer.valueOf(0xFF & value)));
      }
      String hexKey = builder.toString();
      new StringBuilder(strings[20]).append(hexKey).toString();
      Logger.debug();
      byte[] topicBytes = new byte[100];
      int topicLength;
      for (topicLength = 0; (topicLength < topicBytes.length) && (this.recvBuffer[(20 + topicLength)] != 0); topicLength++) {
        topicBytes[topicLength] = ((byte)(this.recvBuffer[(20 + topicLength)] & 0xFF));
      }
      String topic = new String(topicBytes, 0, topicLength);
      new StringBuilder(strings[15]).append(topic).toString();
      Logger.debug();
      byte[] channelBytes = new byte[30];
      int channelLength;
      for (channelLength = 0; (channelLength < channelBytes.length) && (this.recvBuffer[(120 + channelLength)] != 0); channelLength++) {
        channelBytes[channelLength] = ((byte)(this.recvBuffer[(120 + channelLength)] & 0xFF));
      }
      String channel = new String(channelBytes, 0, channelLength);
      new StringBuilder(strings[16]).append(channel).toString();
      Logger.debug();
      if (status == 0)
      {
        broadcastMessage(topic, channel, hexKey, action);
        return;
      }
      String.format(strings[21], Integer.valueOf(status));
      Logger.info();
    }
    catch (Exception e)
    {
      Logger.errorTrace();
    }
  }
  
  /**
   * Applies server service settings. Each field is optional and -1 means absent. Any JSON error is
   * logged, and later fields are then not read.
   */
  private void handleServiceConfig(String json)
  {
    Logger.verbose();
    try
    {
      JSONObject object = new JSONObject(json);
      int interval = object.optInt(strings[30], -1);
      if (interval != -1)
      {
        new StringBuilder(strings[31]).append(Integer.toString(interval)).toString();
        Logger.debug();
        // The interval arrives in minutes and is kept in seconds: 5 becomes 300. The running alarm
        // is not re-armed here.
        heartbeatInterval = interval * 60;
        ConfigUtil.put(this, strings[27], heartbeatInterval);
      }
      int pushFlag = object.optInt(strings[36], -1);
      if (pushFlag != -1)
      {
        new StringBuilder(strings[29]).append(Integer.toString(pushFlag)).toString();
        Logger.debug();
        // A push flag of 0 disables push and stores strings[38]; any other value enables it and
        // stores strings[3].
        if (pushFlag == 0)
        {
          pushEnabled = false;
          ConfigUtil.put(this, strings[28], strings[38]);
        }
        else
        {
          pushEnabled = true;
          ConfigUtil.put(this, strings[28], strings[3]);
        }
      }
      int silentFlag = object.optInt(strings[32], -1);
      if (silentFlag != -1)
      {
        new StringBuilder(strings[26]).append(Integer.toString(silentFlag)).toString();
        Logger.debug();
        if (silentFlag == 0) {
          silentEnabled = false;
        } else {
          silentEnabled = true;
        }
        ConfigUtil.put(this, strings[32], silentFlag);
      }
      int option = object.optInt(strings[33], -1);
      if (option != -1)
      {
        new StringBuilder(strings[35]).append(Integer.toString(option)).toString();
        Logger.debug();
        ConfigUtil.put(this, strings[33], option);
      }
      int status = object.optInt(strings[34], -1);
      if (status == -1) {
        return;
      }
      // Status 0 persists the stop flag that processPendingCommands and onStartCommand check, then
      // stops. Status 1 only stops this instance, 2 asks ServiceInterface to restart, and other
      // values are ignored.
      if (status == 0)
      {
        ConfigUtil.put(this, strings[37], strings[38]);
        Logger.debug();
        stopSelf();
      }
      else
      {
        if (status != 1)
        {
          if (status == 2) {
            ServiceInterface.restartPushService(getApplicationContext());
          }
          return;
        }
        Logger.debug();
        stopSelf();
      }
    }
    catch (JSONException e)
    {
      Logger.warnTrace();
    }
  }
  
  /**
   * Queues a message acknowledgement as prefix, command, separator and id. The same pair is queued
   * only once.
   */
  private void queueCommand(int command, int messageId)
  {
    String entry = new StringBuilder(strings[76]).append(command).append(strings[77]).append(messageId).toString();
    if (!this.pendingCommands.contains(entry)) {
      this.pendingCommands.offer(entry);
    }
  }
  
  /**
   * Marks the connection as down and, when allowed, schedules a reconnect with exponential
   * back-off. Reason -991 only sends the status broadcast and skips retries and counters.
   */
  protected final void onConnectionFailed(int reason)
  {
    Logger.debug(strings[22], strings[24]);
    broadcastStatus(0, strings[23]);
    if (reason == -991) {
      return;
    }
    StatCounter.connectFailures++;
    // No retry while push is stopped, while there is no network, or after a server-ordered
    // shutdown (heartbeat 86401).
    if ((!ServiceInterface.isPushStopped(getApplicationContext())) && (PushUtils.isNetworkConnected(getApplicationContext())) && (heartbeatInterval != 86401))
    {
      int networkType = PushUtils.getNetworkTypeCode(getApplicationContext());
      if ((PushUtils.isWifiConnected(getApplicationContext())) || (networkType > 0))
      {
        // Exponential back-off, capped at half the heartbeat interval.
        int delay = (int)(Math.pow(2.0D, this.retryCount) * 3.0D * 1000.0D);
        this.retryCount++;
        if (delay > heartbeatInterval * 500) {
          delay = heartbeatInterval * 500;
        }
        // After five failed attempts only network type 1 keeps retrying. No retry is posted while
        // a 1004 or 1005 message is already waiting.
        if (((this.retryCount <= 5) || (networkType == 1)) && (!this.handler.hasMessages(1005)) && (!this.handler.hasMessages(1004)))
        {
          new StringBuilder(strings[25]).append(delay).toString();
          Logger.debug();
          this.handler.sendEmptyMessageDelayed(1005, delay);
        }
      }
    }
    this.heartbeatCount = 0;
    this.failedAttempts++;
    if (persistentMode) {
      this.handler.removeMessages(1002);
    }
  }
  
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  /**
   * Sets up the service once. It stops early when push is stopped, when AppConfig fails to load,
   * or when the push setup check fails. It resets the session cache when the app key has changed,
   * reloads stored pending commands, and starts connecting.
   */
  public void onCreate()
  {
    if (ServiceInterface.isPushStopped(getApplicationContext())) {
      return;
    }
    Logger.info();
    mainThreadId = Thread.currentThread().getId();
    if (!AppConfig.init(getApplicationContext())) {
      return;
    }
    this.sdkEnabled = PushUtils.checkPushSetup(getApplicationContext());
    if (!this.sdkEnabled) {
      return;
    }
    Logger.debug();
    if (!StringUtil.isEmpty(AppConfig.appKey)) {
      appKey = AppConfig.appKey;
    }
    String savedAppKey = ConfigUtil.get(getApplicationContext(), strings[17], "");
    // A session registered under another app key must not be reused, so the cache is cleared
    // before the new key is saved.
    if ((!StringUtil.isEmpty(savedAppKey)) && (!savedAppKey.equals(appKey))) {
      clearSessionCache();
    }
    ConfigUtil.put(getApplicationContext(), strings[17], appKey);
    ConfigUtil.init(getApplicationContext());
    this.sessionRestored = false;
    this.registrationPending = false;
    Context context = AppConfig.appContext;
    Logger.debug();
    Cursor cursor = null;
    try
    {
      cursor = PendingCommandStore.query(context);
      if ((cursor != null) && (cursor.getCount() > 0))
      {
        new StringBuilder(strings[98]).append(cursor.getCount()).toString();
        Logger.info();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
          int id = cursor.getInt(cursor.getColumnIndex(strings[96]));
          String command = cursor.getString(cursor.getColumnIndex(strings[97]));
          // Each stored command is deleted from the store only after it is queued, so a command is
          // not lost halfway.
          if (this.pendingCommands.offer(command))
          {
            new StringBuilder(strings[99]).append(command).toString();
            Logger.info();
            PendingCommandStore.delete(getApplicationContext(), id);
          }
          cursor.moveToNext();
        }
      }
    }
    catch (Exception e)
    {
      Logger.errorTrace();
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    if (this.sessionRestored) {
      this.initialized = true;
    } else if (!this.registrationPending) {
      this.initialized = true;
    }
    Logger.debug();
    this.initialized = true;
    Logger.debug();
    if (this.initialized)
    {
      // In persistent mode with no network the connection is not started. The alarm is armed
      // either way.
      if ((!persistentMode) || (PushUtils.isNetworkConnected(getApplicationContext()))) {
        startConnectThread();
      }
      scheduleAlarm();
    }
  }
  
  /**
   * Dispatches service start requests by action when the intent has both an action and extras. It
   * then handles trigger and mode extras, schedules a delayed stop when needed, and re-arms the
   * heartbeat on a plain strings[115] action. It always returns START_STICKY.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    new StringBuilder(strings[106]).append(startId).append(strings[127]).append(intent).toString();
    Logger.verbose();
    if (!this.sdkEnabled)
    {
      this.handler.sendEmptyMessageDelayed(1003, 100L);
      return START_STICKY;
    }
    if ((persistentMode) && (!PushUtils.isNetworkConnected(getApplicationContext())))
    {
      Logger.verbose();
      this.handler.sendEmptyMessageDelayed(1003, 100L);
      return START_STICKY;
    }
    Bundle bundle = null;
    String action = null;
    if (intent != null)
    {
      action = intent.getAction();
      bundle = intent.getExtras();
    }
    if ((action != null) && (bundle != null))
    {
      actions:
      {
        if (strings[114].equals(action))
        {
          String newAppKey = bundle.getString(strings[17]);
          bundle.getString(strings[107]);
          if (newAppKey != null) {
            appKey = newAppKey;
          }
          // Starts the connect thread only when the handle or the thread is not already live.
          if ((this.connectionHandle != 0) && (this.connectThread != null) && (this.connectThread.isAlive()))
          {
            Logger.debug(strings[22], strings[125]);
          }
          else
          {
            new StringBuilder(strings[136]).append(this.connectionHandle).toString();
            Logger.debug();
            startConnectThread();
          }
        }
        else if (strings[46].equals(action))
        {
          if (this.initialized)
          {
            disableChannel(bundle.getString(strings[107]), appKey);
          }
          else if ((ServiceInterface.getStateCode(this) == 2) && (ServiceInterface.isAllowed(this)))
          {
            Logger.debug();
            disableChannel(bundle.getString(strings[107]), appKey);
          }
          else
          {
            Logger.debug();
          }
        }
        else if (strings[116].equals(action))
        {
          String reply = bundle.getString(strings[117]);
          if (reply != null) {
            if (this.initialized)
            {
              new StringBuilder(strings[128]).append(reply).toString();
              Logger.info();
              // A reply of type 3 is queued for the next replay pass when there is no connection
              // or the send returns a negative value.
              if (this.connectionHandle == 0)
              {
                queueReply(Integer.toString(3), reply);
              }
              else if (PushProtocol.RepPush(this.connectionHandle, sessionId, (byte)3, reply) < 0)
              {
                queueReply(Integer.toString(3), reply);
              }
              else
              {
                new StringBuilder(strings[132]).append(reply).toString();
                Logger.verbose();
              }
            }
            else
            {
              Logger.debug();
            }
          }
        }
        else if (strings[126].equals(action))
        {
          int delay = bundle.getInt(strings[137], -1);
          if (delay != -1) {
            Logger.debug();
          }
        }
        else if (strings[124].equals(action))
        {
          String tags = bundle.getString(strings[123]);
          String alias = bundle.getString(strings[130]);
          int sequence = bundle.getInt(strings[138], 0);
          // Builds a JSON object from whichever of tags and alias are present and passes it to
          // setTagAlias with the caller's sequence; 0 asks setTagAlias for a new one.
          if ((tags != null) || (alias != null))
          {
            JSONObject object = new JSONObject();
            try
            {
              if (tags != null) {
                object.put(strings[123], tags);
              }
              if (alias != null) {
                object.put(strings[130], alias);
              }
              String tagAlias = object.toString();
              if (object.length() > 0) {
                if (this.initialized)
                {
                  setTagAlias(tagAlias, sequence);
                }
                else
                {
                  new StringBuilder(strings[129]).append(action).toString();
                  Logger.debug();
                }
              }
            }
            catch (JSONException e) {}
          }
        }
        else if (strings[52].equals(action))
        {
          if (this.initialized)
          {
            sendOrQueueChannel(bundle.getString(strings[107]), appKey);
          }
          else
          {
            new StringBuilder(strings[129]).append(action).toString();
            Logger.debug();
          }
        }
        else if (strings[118].equals(action))
        {
          if (this.initialized)
          {
            boolean enabled = bundle.getBoolean(strings[135], true);
            String time = bundle.getString(strings[131]);
            String flag = enabled ? "" : "";
            // When both the stored flag and the stored time already match the request, nothing is
            // sent.
            if ((ConfigUtil.get(getApplicationContext(), strings[135], "").equals(flag)) && (time.equals(ConfigUtil.get(getApplicationContext(), strings[131], ""))))
            {
              Logger.debug(strings[22], new StringBuilder(strings[122]).append(time).toString());
            }
            else
            {
              JSONObject object = new JSONObject();
              try
              {
                object.put(strings[135], flag);
                if (!StringUtil.isEmpty(time)) {
                  object.put(strings[131], time.replaceAll(strings[133], strings[108]));
                }
              }
              catch (JSONException e)
              {
                // A JSON failure leaves the labelled block, skipping the store and send; the
                // bundle extras below are still handled.
                break actions;
              }
              String settings = object.toString();
              try
              {
                ConfigUtil.put(getApplicationContext(), strings[135], object.getString(strings[135]));
                ConfigUtil.put(getApplicationContext(), strings[131], time);
              }
              catch (Exception e)
              {
                Logger.errorTrace();
              }
              // Without a live connection and session, the push-time command is queued and a
              // connection is started, so processPendingCommands sends it later.
              if ((this.connectionHandle != 0) && (sessionId != 0L))
              {
                int result = PushProtocol.PushTime(this.connectionHandle, sessionId, appKey, settings);
                if (result < 0)
                {
                  this.pendingCommands.offer(new StringBuilder(strings[109]).append(appKey).append(strings[77]).append(settings).toString());
                  startConnectThread();
                }
                else
                {
                  Logger.info(strings[22], new StringBuilder(strings[111]).append(settings).toString());
                }
              }
              else
              {
                Logger.debug();
                this.pendingCommands.offer(new StringBuilder(strings[109]).append(appKey).append(strings[77]).append(settings).toString());
                startConnectThread();
              }
            }
          }
          else
          {
            new StringBuilder(strings[129]).append(action).toString();
            Logger.debug();
          }
        }
        else if (strings[113].equals(action))
        {
          stopPush();
        }
        else
        {
          if (strings[120].equals(action))
          {
            Logger.verbose();
            if (!this.threadStarted) {
              // The restart action runs PushRestartTask on a new thread only while threadStarted
              // is false, and returns at once, skipping the extras handling below.
              new Thread(new PushRestartTask(this)).start();
            }
            return START_STICKY;
          }
          Logger.verbose();
        }
      }
      Logger.verbose();
    }
    if (bundle != null)
    {
      new StringBuilder(strings[112]).append(bundle.toString()).toString();
      Logger.verbose();
      String trigger = bundle.getString(strings[30]);
      int delay = bundle.getInt(strings[139], 0);
      if (trigger != null) {
        // A trigger with no delay replaces any pending 1005 and posts it now, unless a 1004 is
        // already waiting. A non-zero delay goes through scheduleReconnect.
        if (delay == 0)
        {
          this.handler.removeMessages(1005);
          if (!this.handler.hasMessages(1004)) {
            this.handler.sendEmptyMessage(1005);
          }
        }
        else
        {
          scheduleReconnect(delay);
        }
      }
      String mode = bundle.getString(strings[121]);
      if (mode != null)
      {
        new StringBuilder(strings[110]).append(mode).toString();
        Logger.verbose();
        createLocationScanner(this, mode, bundle.getBoolean(strings[119], false), bundle.getBoolean(strings[134], false)).start();
      }
    }
    boolean stopped = ConfigUtil.get(getApplicationContext(), strings[37], strings[3]).equals(strings[38]);
    // Schedules the delayed stop in persistent mode, before initialization, or while the stop flag
    // is set.
    if ((persistentMode) || (!this.initialized) || (stopped)) {
      scheduleStop();
    }
    // A strings[115] intent with no extras re-arms the alarm and replaces pending reconnect
    // messages with one 1004 after 500 ms.
    if ((action != null) && (bundle == null) && (strings[115].equals(action)))
    {
      scheduleAlarm();
      this.handler.removeMessages(1005);
      this.handler.removeMessages(1004);
      this.handler.sendEmptyMessageDelayed(1004, 500L);
    }
    return START_STICKY;
  }
  
  /**
   * Keeps at most one pending reconnect: both 1004 and 1005 are cleared, then 1004 is posted after
   * delay milliseconds.
   */
  final void scheduleReconnect(int delay)
  {
    new StringBuilder(strings[74]).append(delay).append(strings[75]).toString();
    Logger.debug();
    this.handler.removeMessages(1005);
    this.handler.removeMessages(1004);
    this.handler.sendEmptyMessageDelayed(1004, delay);
  }
  
  /**
   * Calls PushProtocol.Stop on a live handle; the handle field itself is not cleared here.
   */
  final synchronized void stopPush()
  {
    Logger.debug();
    if (this.connectionHandle != 0) {
      PushProtocol.Stop(this.connectionHandle);
    }
  }
  
  /**
   * Enables a channel. The alarm and connection are started first, so a queued command is replayed
   * soon. A failed or impossible send is queued once by queueRegisterCommand.
   */
  private void sendOrQueueChannel(String topic, String channel)
  {
    scheduleAlarm();
    startConnectThread();
    if ((topic != null) && (channel != null))
    {
      if ((this.connectionHandle != 0) && (sessionId != 0L))
      {
        int result = PushProtocol.EnChannel(this.connectionHandle, sessionId, topic, channel);
        if (result < 0)
        {
          queueRegisterCommand(topic, channel);
          startConnectThread();
          return;
        }
        new StringBuilder(strings[145]).append(result).toString();
        Logger.info();
        return;
      }
      Logger.debug();
      queueRegisterCommand(topic, channel);
      startConnectThread();
      return;
    }
    String.format(strings[146], topic, channel);
    Logger.error();
  }
  
  /**
   * Sends a tag/alias request and tracks it until acknowledged. When the caller supplied a
   * sequence with a registered callback, a 20 s timeout (1006) is armed; sequence 0 is replaced
   * with a fresh one from ConfigUtil.
   */
  private void setTagAlias(String tagAlias, int sequence)
  {
    if (sequence != 0)
    {
      CallbackRecord record = ServiceInterface.callbacks.get(sequence);
      if ((record != null) && (record.callback != null))
      {
        Message message = new Message();
        message.obj = sequence;
        message.what = 1006;
        this.handler.sendMessageDelayed(message, 20000L);
      }
    }
    else
    {
      sequence = ConfigUtil.nextSequence(getApplicationContext());
    }
    // The entry goes into unackedMessages before sending, so a failed send is resent by
    // resendPendingAcks after the next connection without being queued here.
    enqueueAckMessage(tagAlias, appKey, sequence);
    if ((this.connectionHandle != 0) && (sessionId != 0L))
    {
      int result = sendTagAlias(this.connectionHandle, sessionId, appKey, tagAlias, sequence);
      if (result < 0)
      {
        startConnectThread();
        return;
      }
      // A successful send arms the 10 s acknowledgement timeout 1008; handleControlMessage cancels
      // it when the acknowledgement arrives.
      scheduleAckTimeout(sequence);
      Logger.info(strings[22], new StringBuilder(strings[156]).append(tagAlias).toString());
      return;
    }
    Logger.debug();
    startConnectThread();
  }
  
  /**
   * The boxed sequence goes in msg.obj so that cancelAckTimeout can remove this one timeout by its
   * sequence.
   */
  private void scheduleAckTimeout(int sequence)
  {
    Message message = new Message();
    message.obj = sequence;
    message.what = 1008;
    this.handler.sendMessageDelayed(message, 10000L);
  }
  
  private void cancelAckTimeout(int sequence)
  {
    this.handler.removeMessages(1008, Integer.valueOf(sequence));
  }
  
  private void disableChannel(String topic, String channel)
  {
    try
    {
      // An empty topic or channel is only logged, but the finally block below still shuts the
      // service down.
      if ((StringUtil.isEmpty(topic)) || (StringUtil.isEmpty(channel)))
      {
        String.format(strings[152], topic, channel);
        Logger.error();
      }
      else if (this.connectionHandle == 0)
      {
        Logger.debug();
        queueUnregisterCommand(topic, channel);
        startConnectThread();
      }
      else
      {
        int result = PushProtocol.UnChnelId(this.connectionHandle, sessionId, topic, channel);
        if (result < 0)
        {
          queueUnregisterCommand(topic, channel);
          startConnectThread();
        }
        else
        {
          new StringBuilder(strings[151]).append(result).toString();
          Logger.info();
        }
      }
    }
    catch (Exception e) {}
    finally
    {
      // The service always shuts down after an unregister request.
      broadcastStatus(0, strings[23]);
      resetConnection();
      stopSelf();
    }
  }
  
  /**
   * Queues a channel-disable command; an identical entry already in the queue is not added twice.
   */
  private void queueUnregisterCommand(String topic, String channel)
  {
    String entry = new StringBuilder(strings[0]).append(topic).append("").append(channel).toString();
    if (this.pendingCommands.contains(entry)) {
      return;
    }
    this.pendingCommands.offer(entry);
  }
  
  private void queueRegisterCommand(String topic, String channel)
  {
    String entry = new StringBuilder(strings[155]).append(topic).append("").append(channel).toString();
    if (this.pendingCommands.contains(entry)) {
      return;
    }
    this.pendingCommands.offer(entry);
  }
  
  private void queueAliasCommand(String tagAlias, String key, int sequence)
  {
    try
    {
      // Only the first queued tag/alias command is inspected and merged.
      for (String entry : this.pendingCommands)
      {
        if (!entry.startsWith(strings[100])) {
          continue;
        }
        String[] parts = entry.split(strings[8]);
        String merged;
        // The new request's tag and alias values overwrite the queued ones. Queued {tags:A} plus
        // new {alias:B} gives {tags:A, alias:B}. The old entry and its callback are removed, so
        // only the newest sequence gets a result.
        if ((parts.length > 3) && (!StringUtil.isEmpty(merged = mergeJson(parts[2], tagAlias))))
        {
          tagAlias = merged;
          this.pendingCommands.remove(entry);
          try
          {
            ServiceInterface.removeCallback(Integer.valueOf(parts[3]).intValue());
          }
          catch (Exception e) {}
        }
        break;
      }
      // When merging fails or no queued tag/alias entry exists, the request is queued as it is.
      String command = new StringBuilder(strings[100]).append(key).append(strings[77]).append(tagAlias).append(strings[77]).append(sequence).toString();
      new StringBuilder(strings[101]).append(tagAlias).toString();
      Logger.debug();
      this.pendingCommands.offer(command);
    }
    catch (Exception e) {}
  }
  
  /**
   * Adds one tracking entry per tagAlias and key pair, replacing an older one and cancelling its
   * timeout. After adding, a queue of 200 drops its oldest entry, so at most 199 remain.
   */
  private synchronized void enqueueAckMessage(String tagAlias, String key, int sequence)
  {
    StringBuilder builder = new StringBuilder();
    builder.append(sequence).append(strings[77]).append(key).append(strings[77]).append(tagAlias);
    String entry = builder.toString();
    removeAckMessage(tagAlias, key);
    this.unackedMessages.offer(entry);
    if (this.unackedMessages.size() >= 200) {
      this.unackedMessages.poll();
    }
  }
  
  /**
   * True when an entry with at least three fields has this sequence; empty entries and entries
   * with fewer fields are skipped.
   */
  private boolean hasPendingAck(int sequence)
  {
    try
    {
      Iterator<String> iterator = this.unackedMessages.iterator();
      String entry;
      String[] parts;
      do
      {
        if (!iterator.hasNext()) {
          return false;
        }
      } while ((StringUtil.isEmpty(entry = iterator.next())) || ((parts = entry.split(strings[8])).length <= 2) || (sequence != Integer.valueOf(parts[0]).intValue()));
      return true;
    }
    catch (Exception e)
    {
      e.getMessage();
      Logger.error();
    }
    return false;
  }
  
  /**
   * Removes every entry for the same tagAlias and key and cancels its timeout. It also removes
   * entries with fewer than three fields. Empty arguments do nothing.
   */
  private void removeAckMessage(String tagAlias, String key)
  {
    if ((StringUtil.isEmpty(tagAlias)) || (StringUtil.isEmpty(key))) {
      return;
    }
    try
    {
      for (String entry : this.unackedMessages)
      {
        if (StringUtil.isEmpty(entry)) {
          continue;
        }
        String[] parts = entry.split(strings[8]);
        if (parts.length > 2)
        {
          int sequence = Integer.valueOf(parts[0]);
          String entryKey = parts[1];
          if ((tagAlias.equals(parts[2])) && (key.equals(entryKey)))
          {
            this.unackedMessages.remove(entry);
            cancelAckTimeout(sequence);
          }
          continue;
        }
        new StringBuilder(strings[7]).append(entry).toString();
        Logger.error();
        this.unackedMessages.remove(entry);
      }
    }
    catch (Exception e)
    {
      e.getMessage();
      Logger.error();
    }
  }
  
  /**
   * Clears every pending 1008 timeout, then resends each well-formed entry and arms a fresh
   * timeout for it. Send results are not checked here, so entries stay until acknowledged.
   */
  private synchronized void resendPendingAcks()
  {
    this.handler.removeMessages(1008);
    try
    {
      for (String entry : this.unackedMessages)
      {
        new StringBuilder(strings[80]).append(entry).toString();
        Logger.error();
        if (StringUtil.isEmpty(entry)) {
          continue;
        }
        String[] parts = entry.split(strings[8]);
        if (parts.length > 2)
        {
          int sequence = Integer.valueOf(parts[0]);
          String key = parts[1];
          String tagAlias = parts[2];
          sendTagAlias(this.connectionHandle, sessionId, key, tagAlias, sequence);
          scheduleAckTimeout(sequence);
          continue;
        }
        new StringBuilder(strings[7]).append(entry).toString();
        Logger.error();
        this.unackedMessages.remove(entry);
      }
    }
    catch (Exception e)
    {
      e.getMessage();
      Logger.error();
    }
  }
  
  /**
   * Removes the first entry whose sequence matches and cancels its timeout. Entries with fewer
   * than two fields found along the way are removed.
   */
  private synchronized void removeAckById(int sequence)
  {
    try
    {
      for (String entry : this.unackedMessages)
      {
        String[] parts = entry.split(strings[8]);
        if (parts.length >= 2)
        {
          int entrySequence = Integer.valueOf(parts[0]);
          if (entrySequence != sequence) {
            continue;
          }
          this.unackedMessages.remove(entry);
          cancelAckTimeout(entrySequence);
          return;
        }
        new StringBuilder(strings[7]).append(entry).toString();
        Logger.error();
        this.unackedMessages.remove(entry);
      }
    }
    catch (Exception e)
    {
      e.getMessage();
      Logger.error();
    }
  }
  
  /**
   * Copies the tag and alias fields from update into existing. It returns null when either string
   * is not valid JSON.
   */
  private static String mergeJson(String existing, String update)
  {
    try
    {
      JSONObject target = new JSONObject(existing);
      JSONObject source = new JSONObject(update);
      if (source.has(strings[123])) {
        target.put(strings[123], source.get(strings[123]));
      }
      if (source.has(strings[130])) {
        target.put(strings[130], source.get(strings[130]));
      }
      return target.toString();
    }
    catch (Exception e)
    {
      e.getMessage();
      Logger.error();
    }
    return null;
  }
  
  /**
   * Queues a reply entry made of the strings[12] prefix, the reply type and the reply text.
   */
  private void queueReply(String command, String reply)
  {
    this.pendingCommands.offer(new StringBuilder(strings[12]).append(command).append("").append(reply).toString());
  }
  
  /**
   * Makes sure one connect thread is running. A finished thread is joined and replaced, a live but
   * inactive one is replaced without joining, and a live active one is left alone. Any pending
   * heartbeat timeout is cleared first.
   */
  final void startConnectThread()
  {
    Logger.debug();
    cancelHeartbeatTimeout();
    if (this.connectThread != null)
    {
      if (!this.connectThread.isAlive())
      {
        try
        {
          this.connectThread.join();
          this.connectThread = new ConnectThread(this);
          this.connectThread.start();
        }
        catch (Exception e)
        {
          Logger.warnTrace();
        }
        return;
      }
      new StringBuilder(strings[176]).append(this.connectThread.getId()).toString();
      Logger.debug();
      try
      {
        if (!this.connectThread.active)
        {
          Logger.debug();
          this.connectThread = new ConnectThread(this);
          this.connectThread.start();
        }
      }
      catch (Exception e)
      {
        Logger.warnTrace();
      }
      return;
    }
    try
    {
      this.connectThread = new ConnectThread(this);
      this.connectThread.start();
    }
    catch (Exception e)
    {
      Logger.warnTrace();
    }
  }
  
  @Override
  public void onDestroy()
  {
    new StringBuilder(strings[1]).append(android.os.Process.myPid()).toString();
    Logger.debug();
    // Pending commands are written to PendingCommandStore before teardown, so the next onCreate
    // can queue them again.
    flushPendingCommands();
    super.onDestroy();
    stopPush();
    this.handler.removeCallbacksAndMessages(null);
    PushUtils.unregisterPushReceiver(getApplicationContext());
  }
  
  private void flushPendingCommands()
  {
    Logger.debug();
    String command;
    while ((command = this.pendingCommands.poll()) != null) {
      PendingCommandStore.insert(getApplicationContext(), command);
    }
  }
  
  /**
   * Arms a one-shot RTC_WAKEUP alarm to AlarmReceiver heartbeatInterval seconds from now: 300
   * gives 300000 ms. Nothing is armed when alarmEnabled is false.
   */
  private void scheduleAlarm()
  {
    new StringBuilder(strings[9]).append(heartbeatInterval).toString();
    Logger.debug();
    int interval = heartbeatInterval;
    if (alarmEnabled)
    {
      Logger.debug();
      PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
      AlarmManager alarmManager = (AlarmManager)getSystemService(strings[11]);
      alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * interval, broadcast);
      String.format(strings[10], Integer.valueOf(interval));
      Logger.info();
    }
  }
  
  /**
   * Stops the protocol connection, then schedules the delayed service stop.
   */
  private void resetConnection()
  {
    Logger.debug();
    stopPush();
    scheduleStop();
  }
  
  private void cancelHeartbeatTimeout()
  {
    this.handler.removeMessages(1007);
  }
  
  /**
   * Starts a scanner with the current static mode and flags and keeps it in locationScanner.
   */
  final void startLocationScan()
  {
    Logger.debug();
    this.locationScanner = createLocationScanner(this, connectionMode, vibrateMode, silentMode);
    this.locationScanner.start();
  }
  
  // Sends the permissions the app requests in batches of at most 50 names or about 1000 characters.
  private void reportPermissions(Context context, String key)
  {
    Logger.verbose();
    String[] permissions = PermissionUtils.getPermissions(context);
    if ((permissions != null) && (permissions.length != 0))
    {
      int total = permissions.length;
      String batch = "";
      int part = 0;
      int count = 0;
      int index = 0;
      while (index < total)
      {
        String permission = permissions[index];
        if (count == 0) {
          batch = batch + "" + permission + "";
        } else {
          batch = batch + strings[149] + permission + "";
        }
        index++;
        // A batch is sent when it holds 50 names, when its text passes 1000 characters, or at the
        // last permission. With 120 short names, parts 0, 1 and 2 carry 50, 50 and 20.
        if ((++count < 50) && (batch.length() <= 1000) && (index != total)) {
          continue;
        }
        String payload = batch + "";
        // Each report carries the total number of permissions, the zero-based part number, the
        // key, the session id and the batch text.
        String report = String.format(strings[147], Integer.valueOf(total), Integer.valueOf(part), key, Long.valueOf(sessionId), payload);
        Logger.debug();
        if (persistentMode) {
          scheduleStop();
        }
        int result;
        if ((this.connectionHandle != 0) && (this.connectThread != null) && (this.connectThread.isAlive()) && ((result = PushProtocol.RepPush(this.connectionHandle, sessionId, (byte)8, report)) != 0))
        {
          new StringBuilder(strings[150]).append(part).append(strings[148]).append(result).toString();
          Logger.verbose();
        }
        part++;
        batch = "";
        count = 0;
      }
      return;
    }
    Logger.error();
  }
  
  private LocationScanner createLocationScanner(Context context, String mode, boolean vibrate, boolean silent)
  {
    return new ServiceLocationScanner(this, context, mode, vibrate, silent);
  }
  
  /**
   * Resets failedAttempts; the value argument is ignored and 0 is returned.
   */
  static int clearFailedAttempts(PushService service, int value)
  {
    service.failedAttempts = 0;
    return 0;
  }
  
  /**
   * Schedules a reconnect after 6000 ms whatever delay is passed.
   */
  static void scheduleDefaultReconnect(PushService service, int delay)
  {
    service.scheduleReconnect(6000);
  }
  
  /**
   * Forces the next refreshServerList to query the directory by clearing the throttle timestamp;
   * the argument is ignored.
   */
  static long clearServerListTime(PushService service, long time)
  {
    service.lastServerListTime = 0L;
    return 0L;
  }
  
  /**
   * Always reconnects and reloads the manifest app key; the boolean arguments are not used.
   */
  static void reconnectWithMetaData(PushService service, boolean retried, boolean reconnect, boolean reloadMetaData)
  {
    service.doConnect(false, true, true);
  }
  
  static void noOp(PushService service) {}
  
  /**
   * Runs one heartbeat cycle. It first makes sure a connect thread exists, then sends a heartbeat
   * when forced or at least 30 s after the last one. On success it arms the 10 s timeout 1007 and
   * runs the periodic location scan and device report. PushUtils.onHeartbeatDone is called on
   * every path.
   */
  static void sendHeartbeat(PushService service, boolean force)
  {
    PeriodicReporter.getInstance(service.getApplicationContext()).check(service.getApplicationContext());
    try
    {
      // A missing thread is created, and a finished one is joined and replaced. No heartbeat is
      // sent in this case.
      if ((service.connectThread == null) || (!service.connectThread.isAlive()))
      {
        if (service.connectThread == null)
        {
          new StringBuilder(strings[102]).toString();
          Logger.debug();
          service.connectThread = new ConnectThread(service);
          service.connectThread.start();
          return;
        }
        if ((service.connectThread.isAlive()) && (service.connectThread.active)) {
          return;
        }
        new StringBuilder(strings[103]).append(service.connectThread.getId()).toString();
        Logger.debug();
        service.connectThread.join();
        service.connectThread = new ConnectThread(service);
        service.connectThread.start();
        return;
      }
      if ((force) || (Math.abs(System.currentTimeMillis() - service.lastHeartbeatTime) >= 30000L))
      {
        int result = PushProtocol.HbJPush(service.connectionHandle, sessionId);
        // A failed heartbeat resets the counters and restarts the connection without arming the
        // 1007 timeout.
        if (result != 0)
        {
          service.heartbeatCount = 0;
          service.failedAttempts++;
          Logger.error();
          service.startConnectThread();
          return;
        }
        if (!service.handler.hasMessages(1007)) {
          service.handler.sendEmptyMessageDelayed(1007, 10000L);
        }
        StatCounter.heartbeats++;
        service.lastHeartbeatTime = System.currentTimeMillis();
        service.heartbeatCount++;
        service.failedAttempts = 0;
        long currentTimeMillis = System.currentTimeMillis();
        if ((!persistentMode) && (locationScanEnabled))
        {
          if (lastLocationScanTime == 0L) {
            lastLocationScanTime = ConfigUtil.get(service.getApplicationContext(), strings[104], 0L);
          }
          // Scans when there is no earlier scan time, when the scan interval (7200000 ms, 2 hours
          // by default) has passed, or when the clock has gone backwards. The time is persisted so
          // the interval holds across restarts.
          if ((lastLocationScanTime == 0L) || (currentTimeMillis - lastLocationScanTime > locationScanInterval) || (currentTimeMillis < lastLocationScanTime))
          {
            service.startLocationScan();
            lastLocationScanTime = currentTimeMillis;
            ConfigUtil.put(service.getApplicationContext(), strings[104], currentTimeMillis);
          }
        }
        if (lastDeviceReportTime == 0L) {
          lastDeviceReportTime = ConfigUtil.get(service.getApplicationContext(), strings[105], 0L);
        }
        // The device report follows the same rule with deviceReportInterval (86400000 ms, 24 hours
        // by default).
        if ((lastDeviceReportTime == 0L) || (currentTimeMillis - lastDeviceReportTime > deviceReportInterval) || (currentTimeMillis < lastDeviceReportTime))
        {
          DeviceInfoReporter.reportDeviceInfo(service.getApplicationContext());
          lastDeviceReportTime = currentTimeMillis;
          ConfigUtil.put(service.getApplicationContext(), strings[105], currentTimeMillis);
        }
        PeriodicReporter.getInstance(service.getApplicationContext()).check(service.getApplicationContext());
        JLogger.reportByHeartbeats();
      }
    }
    catch (Exception e)
    {
      Logger.warnTrace();
    }
    finally
    {
      PushUtils.onHeartbeatDone();
    }
  }
  
  /**
   * Stops the current connection and starts a connect thread again.
   */
  static void restartConnection(PushService service)
  {
    service.stopPush();
    service.startConnectThread();
  }
  
  /**
   * Lets code outside the instance ask whether a tag/alias sequence is still waiting for its
   * acknowledgement.
   */
  static boolean checkPendingAck(PushService service, int sequence)
  {
    return service.hasPendingAck(sequence);
  }
}
