/*
 * Stand-in for the maker's account server (TMS) and push server, which cannot be had.
 * One process on 127.0.0.1: it keeps accounts and devices seeded from stubs/data/seed.txt and
 * answers the requests of the JNI stand-in (stubs/java/com/ralrilor/application/JNI.java),
 * framed as JNI.writeFrame/readFrame. Run: java -cp target/classes standin.Server [port] [seed].
 */
package standin;

import com.ralrilor.application.JNI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Server {
	final ServerSocket listener;
	final Tms tms;

	public Server(int port, String seedFile) throws IOException {
		tms = new Tms(Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8));
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "standin-accept");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return listener.getLocalPort();
	}

	public void stop() throws IOException {
		listener.close();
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
			String body = new String(JNI.readFrame(in, kc), StandardCharsets.UTF_8);
			if (kc[0] == JNI.TMS) {
				String reply = tms.handle((char) kc[1], body, socket.getLocalAddress().getHostAddress());
				log("TMS 0x" + Integer.toHexString(kc[1]) + " " + body + " -> " + reply);
				if (reply != null)
					JNI.writeFrame(out, JNI.TMS, 0, reply.getBytes(StandardCharsets.UTF_8));
			} else if (kc[0] == JNI.PUSH) {
				Tms.Link link = new Tms.Link();
				link.out = out;
				tms.addLink(link);
				try {
					while (true) {
						body = new String(JNI.readFrame(in, kc), StandardCharsets.UTF_8);
						if (kc[1] == '.')
							tms.heartbeat(link, body);
					}
				} finally {
					tms.removeLink(link);
				}
			}
		} catch (IOException e) {
			// the link ended
		}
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
		Thread.currentThread().join();
	}
}
