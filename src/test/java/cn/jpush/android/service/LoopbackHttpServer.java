package cn.jpush.android.service;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 (port 0) for the download and notification tests. The SDK sends header lines whose names are hidden
 * text (""); like many servers (nginx by default) this one skips header lines it cannot read, where the JDK's
 * HttpServer answers 400 to the whole request. It answers every request with {@link #status} and {@link #body};
 * status 0 closes the connection without a word. {@link #hold()} makes it wait for {@link #release()}.
 */
public final class LoopbackHttpServer implements Closeable {
  private final ServerSocket socket;
  public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final Semaphore received = new Semaphore(0);
  private volatile CountDownLatch gate = new CountDownLatch(0);
  volatile int status = 200;
  public volatile byte[] body = new byte[0];

  public LoopbackHttpServer() throws IOException {
    socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(this::serve, "loopback-http");
    thread.setDaemon(true);
    thread.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + socket.getLocalPort() + path;
  }

  public void hold() {
    gate = new CountDownLatch(1);
  }

  public void release() {
    gate.countDown();
  }

  /** Waits for the next request and answers its request line and header lines. */
  String awaitRequest() throws InterruptedException {
    if (!received.tryAcquire(20, TimeUnit.SECONDS)) {
      throw new AssertionError("no request reached the server");
    }
    return requests.get(requests.size() - 1);
  }

  private void serve() {
    while (!socket.isClosed()) {
      try (Socket client = socket.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        StringBuilder head = new StringBuilder();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
          head.append(line).append('\n');
        }
        requests.add(head.toString());
        received.release();
        gate.await();
        if (status == 0) {
          continue;
        }
        byte[] content = body;
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
      } catch (IOException | InterruptedException e) {
        // closed by the test
      }
    }
  }

  @Override
  public void close() throws IOException {
    gate.countDown();
    socket.close();
  }
}
