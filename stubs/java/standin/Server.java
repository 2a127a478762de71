/*
 * Stand-in for the maker's account server (TMS), push server and P2P service with its devices,
 * which cannot be had. One process on 127.0.0.1: it keeps accounts and devices seeded from
 * stubs/data/seed.txt and answers the JNI stand-in (stubs/java/com/ralrilor/application/JNI.java),
 * framed as JNI.writeFrame/readFrame. Each line on its standard input is a control line (see
 * control()). Run: java -cp target/classes standin.Server [port] [seed].
 */
package standin;

import com.ralrilor.application.JNI;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Server {
	/** A P2P link to one device. */
	static class Session {
		final Doorbell bell;
		volatile boolean alive = true;
		/** The picture the next recvPicFromP2P gets (0x39 snapshot, 0x41 SD-card file). */
		volatile byte[] picture;

		Session(Doorbell bell) {
			this.bell = bell;
		}
	}

	final ServerSocket listener;
	final Tms tms;
	/** Devices by DID. */
	final Map<String, Doorbell> bells = new LinkedHashMap<>();
	final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	final AtomicInteger nextSession = new AtomicInteger();
	/** The device whose Wi-Fi access point ("IBELL") is up for setup, or null. */
	volatile Doorbell setup;

	public Server(int port, String seedFile) throws IOException {
		tms = new Tms(Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8));
		for (Tms.Dev d : tms.devices.values())
			bells.put(d.did, new Doorbell(tms, d));
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "standin-accept");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return listener.getLocalPort();
	}

	/** Whether a phone holds a push link bound to that account (its heartbeat named it). */
	public boolean linked(String account) {
		synchronized (tms) {
			for (Tms.Link link : tms.links)
				if (account.equals(link.account))
					return true;
			return false;
		}
	}

	public void stop() throws IOException {
		listener.close();
		for (Session s : sessions.values())
			s.alive = false;
	}

	/** The device stand-in of that device id. */
	public Doorbell bell(String devId) {
		for (Doorbell b : bells.values())
			if (b.dev.id.equals(devId))
				return b;
		throw new IllegalArgumentException("no device " + devId);
	}

	/**
	 * One control line: "EVENT DEVID [ARGS]" raises a device event (ring, motion, alarm 01|02,
	 * unlock USER KEYTYPE, battery PERCENT, theft); "drop DEVID" ends the device's P2P links;
	 * "setup DEVID" opens its Wi-Fi access point for setup.
	 */
	public void control(String line) {
		String[] f = line.trim().split("\\s+");
		Doorbell bell = bell(f[1]);
		if (f[0].equals("drop")) {
			for (Session s : sessions.values())
				if (s.bell == bell)
					s.alive = false;
		} else if (f[0].equals("setup")) {
			setup = bell;
		} else {
			bell.event(f[0], Arrays.copyOfRange(f, 2, f.length));
		}
		log("control: " + line);
	}

	private void acceptLoop() {
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				Thread t = new Thread(() -> serve(s), "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			int[] kc = new int[2];
			byte[] body = JNI.readFrame(in, kc);
			if (kc[0] == JNI.TMS) {
				String request = new String(body, StandardCharsets.UTF_8);
				String reply = tms.handle((char) kc[1], request, socket.getLocalAddress().getHostAddress());
				log("TMS 0x" + Integer.toHexString(kc[1]) + " " + request + " -> " + reply);
				if (reply != null)
					JNI.writeFrame(out, JNI.TMS, 0, reply.getBytes(StandardCharsets.UTF_8));
			} else if (kc[0] == JNI.P2P) {
				p2p(kc[1], ByteBuffer.wrap(body), out);
			} else if (kc[0] == JNI.PUSH) {
				Tms.Link link = new Tms.Link();
				link.out = out;
				tms.addLink(link);
				try {
					while (true) {
						body = JNI.readFrame(in, kc);
						if (kc[1] == '.')
							tms.heartbeat(link, new String(body, StandardCharsets.UTF_8));
					}
				} finally {
					tms.removeLink(link);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link ended
		}
	}

	/** One P2P request: session, command and payload in the body (see JNI.p2pBody). */
	private void p2p(int op, ByteBuffer body, DataOutputStream out) throws IOException, InterruptedException {
		int id = body.getInt(), cmd = body.getInt();
		byte[] payload = new byte[body.remaining()];
		body.get(payload);
		String text = new String(payload, StandardCharsets.UTF_8);
		Session session = sessions.get(id);
		if (op == JNI.CONNECT) {
			Doorbell bell = bells.get(text);
			int handle = -1;
			if (bell != null) {
				handle = nextSession.getAndIncrement();
				sessions.put(handle, new Session(bell));
			}
			reply(out, handle, "");
		} else if (op == JNI.LIST) {
			String json = Cloud.list(text);
			reply(out, json == null ? -1 : 0, json == null ? "" : json);
		} else if (op == JNI.WIFI) {
			Doorbell bell = setup;
			if (bell == null) {
				reply(out, -1, "");
				return;
			}
			synchronized (bell) {
				if (cmd == 0xF3)
					bell.wifiServer = text;
				else if (cmd == 0xF5)
					bell.wifiSsid = text;
				else if (cmd == 0xF4)
					bell.wifiPassword = text;
			}
			if (cmd == 0xF4)
				setup = null; // the last setting: the device leaves setup mode to join the network
			log("Wi-Fi setup of " + bell.dev.id + ": 0x" + Integer.toHexString(cmd) + " " + text);
			reply(out, 0, "0");
		} else if (session == null || !session.alive) {
			reply(out, -1, "");
		} else if (op == JNI.CHECK) {
			reply(out, 0, "");
		} else if (op == JNI.DISCONNECT) {
			session.alive = false;
			sessions.remove(id);
		} else if (op == JNI.CMD || op == JNI.PTZ_CMD) {
			String answer = session.bell.command(session, cmd, text);
			log("P2P " + session.bell.dev.id + " 0x" + Integer.toHexString(cmd) + " " + text + " -> " + answer);
			if (op == JNI.CMD)
				reply(out, answer == null ? -1 : 0, answer == null ? "" : answer);
		} else if (op == JNI.PIC) {
			byte[] pic = session.picture;
			session.picture = null;
			if (pic == null)
				reply(out, -1, "");
			else
				JNI.writeFrame(out, JNI.P2P, pic.length, pic);
		} else if (op == JNI.TALK) {
			synchronized (session.bell) {
				session.bell.talkBytes += payload.length;
			}
		} else if (op == JNI.VIDEO) {
			// solid-colour RGB565 frames, 10 a second, the shade changing each second
			int w = 320, h = 240;
			byte[] frame = new byte[w * h * 2];
			for (int n = 0; session.alive; n++) {
				int rgb = n / 10 % 2 == 0 ? 0x2e7dd7 : 0x43a047;
				int px = (rgb >> 19 & 0x1f) << 11 | (rgb >> 10 & 0x3f) << 5 | (rgb >> 3 & 0x1f);
				for (int i = 0; i < frame.length; i += 2) {
					frame[i] = (byte) px;
					frame[i + 1] = (byte) (px >> 8);
				}
				JNI.writeFrame(out, JNI.P2P, w << 16 | h, frame);
				Thread.sleep(100);
			}
			reply(out, -1, "");
		} else if (op == JNI.AUDIO) {
			// silence: cmd carries the samples per block, PCM16 mono 8 kHz
			byte[] block = new byte[2 * cmd];
			while (session.alive) {
				JNI.writeFrame(out, JNI.P2P, block.length, block);
				Thread.sleep(Math.max(1, cmd / 8));
			}
			reply(out, -1, "");
		}
	}

	private static void reply(DataOutputStream out, int code, String text) throws IOException {
		JNI.writeFrame(out, JNI.P2P, code, text.getBytes(StandardCharsets.UTF_8));
	}

	static void log(String line) {
		System.out.println("[standin] " + line);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : JNI.port();
		Cloud.start();
		log("s3proxy on https://" + Cloud.https() + " and http://" + Cloud.http() + ", bucket " + Cloud.bucket());
		Server server = new Server(port, args.length > 1 ? args[1] : "stubs/data/seed.txt");
		log("listening on 127.0.0.1:" + server.port());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			try {
				if (!line.trim().isEmpty())
					server.control(line);
			} catch (RuntimeException e) {
				log("control: " + e);
			}
		}
		Thread.currentThread().join();
	}
}
