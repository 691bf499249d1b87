/*
 * Each publish opens a new socket, sends CONNECT and accepts only a CONNACK with return code 0,
 * then sends one QoS 0 PUBLISH and a DISCONNECT before the socket closes.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stub server: publishes push wake-ups at the MQTT broker (MQTT 3.1.1, QoS 0), written by hand over a socket:
 * CONNECT, wait for CONNACK, PUBLISH, DISCONNECT.
 */
final class Mqtt {
	private final String host;
	private final int port;

	Mqtt(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** Publishes one message; returns false (and logs) when the broker cannot be reached. */
	synchronized boolean publish(String topic, String payload) {
		try (Socket so = new Socket()) {
			so.connect(new InetSocketAddress(host, port), 2000);
			so.setSoTimeout(3000);
			OutputStream out = so.getOutputStream();
			InputStream in = so.getInputStream();
			ByteArrayOutputStream v = new ByteArrayOutputStream();
			utf(v, "MQTT");
			v.write(4);            // protocol level 3.1.1
			v.write(0x02);         // clean session
			v.write(0); v.write(30); // keep alive
			utf(v, "stubserver-" + System.nanoTime());
			packet(out, 0x10, v.toByteArray());
			int t = in.read();
			int len = in.read();
			byte[] ack = new byte[Math.max(len, 0)];
			for (int k = 0; k < ack.length; k++) ack[k] = (byte) in.read();
			if (t != 0x20 || ack.length < 2 || ack[1] != 0) {
				System.err.println("[stubserver] mqtt refused: " + t);
				return false;
			}
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			utf(p, topic);
			p.write(payload.getBytes(StandardCharsets.UTF_8));
			packet(out, 0x30, p.toByteArray());
			packet(out, 0xE0, new byte[0]);
			out.flush();
			System.out.println("[stubserver] mqtt " + topic + " <- " + payload);
			return true;
		} catch (Exception e) {
			System.err.println("[stubserver] mqtt publish to " + topic + " failed: " + e);
			return false;
		}
	}

	private static void utf(ByteArrayOutputStream b, String s) {
		byte[] d = s.getBytes(StandardCharsets.UTF_8);
		b.write(d.length >> 8);
		b.write(d.length & 0xff);
		b.write(d, 0, d.length);
	}

	private static void packet(OutputStream out, int type, byte[] body) throws java.io.IOException {
		out.write(type);
		int n = body.length;
		do {
			int d = n % 128;
			n /= 128;
			if (n > 0) d |= 0x80;
			out.write(d);
		} while (n > 0);
		out.write(body);
	}
}
