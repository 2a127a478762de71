/*
 * Stand-in for the app's native library (libJNI): the same static methods, written in Java.
 * It talks over TCP to the stand-in server (stubs/java/standin/Server.java), on the
 * host the caller names and the port of the setting "ralrilor.port". A call the server does not
 * answer returns what the library returns when a server or device is unreachable.
 */
package com.ralrilor.application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class JNI {
	/** Frame kinds of the wire format shared with standin.Server. */
	public static final int TMS = 'T';
	public static final int PUSH = 'P';

	public static int port() {
		return Integer.getInteger("ralrilor.port", 7800);
	}

	/** Writes one frame: kind, code, length, bytes. */
	public static void writeFrame(DataOutputStream out, int kind, int code, byte[] body)
			throws IOException {
		out.writeByte(kind);
		out.writeInt(code);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	/** Reads one frame's code and body; the kind byte is returned in code[0]. */
	public static byte[] readFrame(DataInputStream in, int[] kindCode) throws IOException {
		kindCode[0] = in.readUnsignedByte();
		kindCode[1] = in.readInt();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return body;
	}

	private static Socket open(String ip) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(ip, port()), 5000);
		s.setSoTimeout(15000);
		return s;
	}

	/** Account server request; null = no answer. */
	public static String getString(String ip, char cmd, String xml, int len) {
		if (ip == null)
			return null;
		try (Socket s = open(ip)) {
			writeFrame(new DataOutputStream(s.getOutputStream()), TMS, cmd,
					xml.getBytes(StandardCharsets.UTF_8));
			int[] kc = new int[2];
			byte[] body = readFrame(new DataInputStream(s.getInputStream()), kc);
			return new String(body, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Writes an int into an Integer the caller made, as the library's SetIntField does. */
	static void setInt(Integer target, int value) {
		try {
			java.lang.reflect.Field f = Integer.class.getDeclaredField("value");
			f.setAccessible(true);
			f.setInt(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- push link ----
	private static Socket push;

	public static void initService() {
	}

	public static void closeSocket() {
		try {
			if (push != null)
				push.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static int connectService(String ip) {
		try {
			Socket s = open(ip);
			s.setSoTimeout(5000);
			writeFrame(new DataOutputStream(s.getOutputStream()), PUSH, 0, new byte[0]);
			push = s;
			return 1;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int heartBeat(char cmd, String xml, int len) {
		try {
			writeFrame(new DataOutputStream(push.getOutputStream()), PUSH, cmd,
					xml.getBytes(StandardCharsets.UTF_8));
			return len;
		} catch (IOException | NullPointerException e) {
			return -1;
		}
	}

	/** One pushed message; "EAGAIN" with code 0 after 5 s without one, "ERROR" with -1 when the link is gone. */
	public static String recvBuff(Integer code) {
		Socket s = push;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			int kind = in.read();
			if (kind < 0)
				throw new IOException("closed");
			s.setSoTimeout(0);
			int msg = in.readInt();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			s.setSoTimeout(5000);
			setInt(code, msg);
			return new String(body, StandardCharsets.UTF_8);
		} catch (java.net.SocketTimeoutException e) {
			setInt(code, 0);
			return "EAGAIN";
		} catch (IOException | NullPointerException e) {
			setInt(code, -1);
			return "ERROR";
		}
	}

	// ---- P2P: the device stand-ins inside the server, reached by DID ----
	public static final int P2P = 'D';
	public static final int CONNECT = 1, CHECK = 2, CMD = 3, PTZ_CMD = 4, PIC = 5, VIDEO = 6, AUDIO = 7,
			TALK = 8, DISCONNECT = 9, WIFI = 10, LIST = 11;
	private static boolean p2pInit;
	/** Open stream sockets of each session, closed when it ends. */
	private static final Map<Integer, List<Socket>> streams = new ConcurrentHashMap<>();
	private static final Set<Socket> pending = ConcurrentHashMap.newKeySet();
	private static final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>(8);
	private static final LinkedBlockingQueue<byte[]> audio = new LinkedBlockingQueue<>(8);
	private static volatile int frameW, frameH;
	private static FileOutputStream record;
	private static CountDownLatch recordEnd;

	/** The P2P body: session, command, then the payload. */
	static byte[] p2pBody(int session, int cmd, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(8 + payload.length);
		b.putInt(session).putInt(cmd).put(payload);
		return b.array();
	}

	/** One P2P request on its own connection; the reply's code in kc[1], null when none came. */
	private static byte[] p2p(int op, int session, int cmd, byte[] payload, int[] kc) {
		Socket s = null;
		try {
			s = open(System.getProperty("ralrilor.server", "127.0.0.1"));
			pending.add(s);
			writeFrame(new DataOutputStream(s.getOutputStream()), P2P, op, p2pBody(session, cmd, payload));
			if (kc == null)
				return null;
			return readFrame(new DataInputStream(s.getInputStream()), kc);
		} catch (IOException e) {
			return null;
		} finally {
			if (s != null) {
				pending.remove(s);
				try {
					s.close();
				} catch (IOException e) {
					// closed
				}
			}
		}
	}

	/** A stream of frames from a session; each frame goes to the sink until the session ends. */
	private static int stream(int op, int session, int arg, java.util.function.BiConsumer<Integer, byte[]> sink) {
		try (Socket s = open(System.getProperty("ralrilor.server", "127.0.0.1"))) {
			s.setSoTimeout(0);
			List<Socket> list = streams.get(session);
			if (list == null)
				return -1;
			list.add(s);
			writeFrame(new DataOutputStream(s.getOutputStream()), P2P, op, p2pBody(session, arg, new byte[0]));
			DataInputStream in = new DataInputStream(s.getInputStream());
			int[] kc = new int[2];
			while (true) {
				byte[] body = readFrame(in, kc);
				if (kc[1] < 0)
					return 0;
				sink.accept(kc[1], body);
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static int P2Pinit(String init) {
		if (p2pInit)
			return -2;
		p2pInit = true;
		return 0;
	}

	public static int P2Pconnect(String did) {
		int[] kc = new int[2];
		if (p2p(CONNECT, -1, 0, did.getBytes(StandardCharsets.UTF_8), kc) == null || kc[1] < 0)
			return -1;
		streams.put(kc[1], new java.util.concurrent.CopyOnWriteArrayList<>());
		return kc[1];
	}

	public static int P2PCheck(int handle) {
		int[] kc = new int[2];
		return p2p(CHECK, handle, 0, new byte[0], kc) == null ? -1 : kc[1];
	}

	public static void P2PDisconnect(int handle) {
		p2p(DISCONNECT, handle, 0, new byte[0], new int[2]);
		List<Socket> list = streams.remove(handle);
		if (list != null)
			for (Socket s : list)
				try {
					s.close();
				} catch (IOException e) {
					// closed
				}
	}

	public static void P2PDeinit() {
		p2pInit = false;
	}

	/** A request whose answer is text; null when none came or the answer is a refusal. */
	private static String ask(int op, int session, int cmd, byte[] payload) {
		int[] kc = new int[2];
		byte[] reply = p2p(op, session, cmd, payload, kc);
		return reply == null || kc[1] < 0 ? null : new String(reply, StandardCharsets.UTF_8);
	}

	public static String cmdFromP2P(int handle, int chan, int cmd, String payload, int len) {
		return ask(CMD, handle, cmd, payload.getBytes(StandardCharsets.UTF_8));
	}

	public static void PTZ(int handle, int chan, int cmd, String payload, int len) {
		new Thread(() -> p2p(PTZ_CMD, handle, cmd, payload.getBytes(StandardCharsets.UTF_8), null)).start();
	}

	/** Aborts the commands waiting for the device's answer: they return null. */
	public static void pauseCmd() {
		for (Socket s : pending)
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
	}

	public static int recvPicFromP2P(int handle, int chan, ByteBuffer buf) {
		int[] kc = new int[2];
		byte[] pic = p2p(PIC, handle, 0, new byte[0], kc);
		if (pic == null || kc[1] < 0 || pic.length > buf.capacity())
			return -1;
		buf.put(0, pic);
		return pic.length;
	}

	/** Receives the device's video until the link ends; frames queue for getFrame and the recording. */
	public static int recvVencFromP2P(int handle, int chan) {
		return stream(VIDEO, handle, 0, (size, frame) -> {
			frameW = size >> 16;
			frameH = size & 0xffff;
			if (!frames.offer(frame)) {
				frames.poll();
				frames.offer(frame);
			}
			synchronized (JNI.class) {
				try {
					if (record != null)
						record.write(frame);
				} catch (IOException e) {
					record = null;
				}
			}
		});
	}

	public static int getFrame(ByteBuffer buf) {
		byte[] frame = frames.poll();
		if (frame == null)
			return 0;
		buf.put(0, frame);
		return frame.length;
	}

	public static int getFrameSize(Integer w, Integer h) {
		if (frameW == 0)
			return -1;
		setInt(w, frameW);
		setInt(h, frameH);
		return 0;
	}

	public static void DecodeInit() {
		frames.clear();
	}

	public static void DecodeRelease() {
		frames.clear();
		frameW = frameH = 0;
	}

	public static void initVencBuf() {
		frames.clear();
	}

	/** Starts recording the received frames into path + ".rgb565" (a "w h" line, then raw frames). */
	public static synchronized int initRecord(String path, int w, int h) {
		try {
			record = new FileOutputStream(path + ".rgb565");
			record.write((w + " " + h + "\n").getBytes(StandardCharsets.UTF_8));
			recordEnd = new CountDownLatch(1);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static void loopRecord() {
		CountDownLatch end = recordEnd;
		try {
			if (end != null)
				end.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void stopRecord() {
		synchronized (JNI.class) {
			try {
				if (record != null)
					record.close();
			} catch (IOException e) {
				// nothing more to write
			}
			record = null;
			if (recordEnd != null)
				recordEnd.countDown();
		}
	}

	/** Sends the talk audio to the device as it comes (PCM16, 8 kHz). */
	public static void encodeAudioG711(int handle, int chan, byte[] pcm, int len) {
		p2p(TALK, handle, 0, java.util.Arrays.copyOf(pcm, len), null);
	}

	/** Receives the device's audio until the link ends; blocks of 2 * samples bytes queue for getAudioFrame. */
	public static void recvAudioFromP2P(int handle, int chan, int samples) {
		stream(AUDIO, handle, samples, (size, block) -> {
			if (!audio.offer(block)) {
				audio.poll();
				audio.offer(block);
			}
		});
	}

	/**
	 * Aout plays the frame from buf.array(): a direct buffer has one on Android, not on a desktop
	 * JVM (Robolectric), where no frame can be handed over and none is taken from the queue.
	 */
	public static int getAudioFrame(ByteBuffer buf) {
		if (!buf.hasArray())
			return -1;
		byte[] block = audio.poll();
		if (block == null)
			return -1;
		buf.put(0, block);
		return 0;
	}

	/** The cloud files under prefix, as the server lists them; null when it does not answer. */
	public static String listFile(String prefix) {
		return ask(LIST, -1, 0, prefix.getBytes(StandardCharsets.UTF_8));
	}

	/** Wi-Fi setup: to the device whose access point the phone has joined; null when none answers. */
	public static String peizhi0(char cmd, String data, int len) {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		return peizhi(cmd, bytes, bytes.length);
	}

	public static String peizhi(char cmd, byte[] data, int len) {
		return ask(WIFI, -1, cmd, java.util.Arrays.copyOf(data, len));
	}
}
