package cn.jpush.android.api;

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

/**
 * Serves {@link #body} with {@link #status} on 127.0.0.1 (port 0) to every request, after {@link #gate} opens.
 * It skips header lines it cannot read: the SDK sends one whose name is hidden text ("").
 */
final class FileServer implements Closeable {
	private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	volatile CountDownLatch gate = new CountDownLatch(0);
	volatile int status = 200;
	volatile byte[] body;

	FileServer(byte[] body) throws IOException {
		this.body = body;
		Thread thread = new Thread(this::serve, "file-server");
		thread.setDaemon(true);
		thread.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + socket.getLocalPort() + path;
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				requests.add(in.readLine());
				while (!in.readLine().isEmpty()) {
				}
				gate.await();
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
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
