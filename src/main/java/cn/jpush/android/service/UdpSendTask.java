/*
 * Sends one UDP datagram made of the host string's bytes followed by the payload, with a two-byte
 * length prefix in front. The target endpoint comes from the ServiceInterface fields: the
 * alternate pair is used when host equals strings[0], and the default pair is used otherwise. If
 * creating the socket, building the data or sending fails with an I/O error, the payload is stored
 * through DataShare under the same host so it can be sent later. The socket is always closed in
 * finally.
 */
package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.data.DataShare;
import cn.jpush.android.util.ByteUtil;
import cn.jpush.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

final class UdpSendTask implements Runnable{
	
	final Context context;
	final String host;
	final byte[] payload;
	
	UdpSendTask(Context context, String host, byte[] payload){
		this.context = context;
		this.host = host;
		this.payload = payload;
	}

	@Override
	public final void run() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// The timeout is twenty seconds, in milliseconds.
			socket.setSoTimeout(20000);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// getBytes uses the platform default charset, so host and payload are joined with no
			// separator. For example, a 3-byte host and a 10-byte payload give a 13-byte request.
			bos.write(this.host.getBytes());
			bos.write(this.payload);
			final byte[] request = bos.toByteArray();
			bos = new ByteArrayOutputStream();
			// two-byte length prefix followed by the request
			bos.write(ByteUtil.intToBytes(request.length, 2));
			bos.write(request);
			final byte[] data = bos.toByteArray();
			String host;
			int port;
			// The comparison is made against the original host field, not the local variable that
			// shadows it below.
			if(strings[0].equals(this.host)){
				host = ServiceInterface.alternateUdpHost;
				port = ServiceInterface.alternateUdpPort;
			}else{
				host = ServiceInterface.defaultUdpHost;
				port = ServiceInterface.defaultUdpPort;
			}
			// getByName may do a DNS lookup here. If that fails, it raises an IOException, which
			// is handled by the save path.
			socket.send(new DatagramPacket(data, data.length,
					InetAddress.getByName(host), port));
		} catch (SocketException e) {
			Logger.error();
			final String payload = new String(this.payload);
			new StringBuilder(strings[1]).append(payload).toString();
			Logger.debug();
			// The payload is kept as a String decoded with the default charset, not as the raw
			// bytes.
			DataShare.saveUnsentData(this.context, this.host, payload);
		} catch (IOException e) {
			Logger.error();
			final String payload = new String(this.payload);
			new StringBuilder(strings[1]).append(payload).toString();
			Logger.debug();
			DataShare.saveUnsentData(this.context, this.host, payload);
		}finally{
			// The socket is closed on both the success and failure paths. It is skipped only when
			// the DatagramSocket constructor itself threw.
			if(socket!=null)
				socket.close();
		}
	}
	
	private static final String[] strings;

	static {
		String[] decoded = new String[] { "", "" };
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = decoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 17; break;
					case 1: key = 31; break;
					case 2: key = 75; break;
					case 3: key = 107; break;
					default: key = 74; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
}
