/*
 * Sends two reports with reportAction: one to a loopback UDP socket, checking the datagram's
 * layout and fields, and one to a host that does not resolve, checking it lands in the push_unsent
 * preferences. The second send completes off the test thread, so the test polls up to 100 times 50
 * ms for the key. tearDown puts the host and port back for other tests.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.AppConfig;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ServiceInterface.reportAction sends the report with UdpSendTask to the server
 * the service's settings name (a UDP receiver on loopback here); a send that fails is kept by
 * DataShare.saveUnsentData, in the caller's context, under the host it was meant for.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpReportTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    PushService.setServerHost("");
    PushService.setServerPort(3000);
  }

  @Test
  public void theReportReachesTheServerOrIsKeptWhenTheSendFails() throws Exception {
    // the service has not run in this process: the report goes with the caller's context alone
    AppConfig.appContext = null;
    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // receive blocks at most 10 s, then throws SocketTimeoutException and fails the test.
      receiver.setSoTimeout(10000);
      String host = InetAddress.getLoopbackAddress().getHostAddress();
      PushService.setServerHost(host);
      PushService.setServerPort(receiver.getLocalPort());
      ServiceInterface.reportAction("42", 1018, context);
      DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
      receiver.receive(packet);
      byte[] data = packet.getData();
      // two-byte length, then the host the report is meant for, then the report
      assertEquals(packet.getLength() - 2, ByteUtil.readInt(data, 0, 2));
      String request = ByteUtil.readString(data, 2, packet.getLength() - 2);
      assertTrue(request.startsWith(host));
      // The host is followed directly by the JSON, with no separator, so cutting off the host's
      // length leaves the report.
      JSONObject report = new JSONObject(request.substring(host.length()));
      assertEquals("42", report.getString("msg_id"));
      assertEquals(1018, report.getInt("result"));
    }

    // a host that does not resolve: the report is kept for a later send
    PushService.setServerHost("[::1");
    ServiceInterface.reportAction("43", 1006, context);
    SharedPreferences unsent = context.getSharedPreferences("push_unsent", 0);
    for (int i = 0; i < 100 && !unsent.contains("[::1"); i++) {
      Thread.sleep(50);
    }
    // The stored value is a JSON array of report strings; with nothing stored the "[]" default
    // makes getString(0) throw JSONException, failing the test.
    JSONObject kept = new JSONObject(new JSONArray(unsent.getString("[::1", "[]")).getString(0));
    assertEquals("43", kept.getString("msg_id"));
  }
}
