package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import cn.jpush.android.util.ReportUploader;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service's location scan reaches the stand-in push server as a report over
 * the service's connection; PeriodicReporter hands the installed applications to ReportUploader
 * once a day (the upload itself stops in flushCache at isNetworkConnected: getSystemService("")
 * is null for the hidden service name).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    ReportUploader.cache = null;
  }

  @Test
  public void theLocationFixReachesTheServer() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager manager = app.getSystemService(LocationManager.class);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.25);
    fix.setLongitude(121.5);
    fix.setTime(System.currentTimeMillis());
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

    try (StandInPushServer server = new StandInPushServer(0)) {
      PushService service = Robolectric.buildService(PushService.class).get();
      service.connectionHandle = PushProtocol.InitConn();
      assertEquals(0, PushProtocol.InitPush(service.connectionHandle,
          InetAddress.getLoopbackAddress().getHostAddress(), server.getPort()));
      service.startLocationScan();
      String line;
      do {
        line = server.seen.poll(10, TimeUnit.SECONDS);
      } while (line != null && !line.startsWith("reply"));
      assertTrue(line.startsWith("reply type " + ServiceLocationScanner.LOCATION_REPORT + ": "));
      JSONObject report = new JSONObject(line.substring(line.indexOf('{')));
      assertEquals(31.25, report.getDouble("lat"), 0);
      assertEquals(121.5, report.getDouble("lng"), 0);
      PushProtocol.Close(service.connectionHandle);
    }
  }

  @Test
  public void installedAppsAreReportedOnceADay() throws Exception {
    JSONArray cache = new JSONArray();
    ReportUploader.cache = new JSONObject().put("", cache);
    PeriodicReporter.getInstance(app).check(app);
    for (int i = 0; i < 100 && cache.length() == 0; i++) {
      Thread.sleep(50);
    }
    assertEquals(1, cache.length());
    PeriodicReporter.getInstance(app).check(app);
    Thread.sleep(300);
    assertEquals(1, cache.length());
  }
}
