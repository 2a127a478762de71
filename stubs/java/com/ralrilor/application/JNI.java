/*
 * Stand-in for the app's native library (libJNI): the same static methods, written in Java.
 * It talks over TCP to the stand-in server (stubs/java/com/ralrilor/stub/StandInServer), on the
 * host the caller names and the port of the setting "ralrilor.port". A call the server does not
 * answer returns what the library returns when a server or device is unreachable.
 */
package com.ralrilor.application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class JNI {
	/** Frame kinds of the wire format shared with StandInServer. */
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

	// ---- P2P (no device yet: unreachable) ----
	public static int P2Pinit(String init) {
		return 0;
	}

	public static int P2Pconnect(String did) {
		return -1;
	}

	public static int P2PCheck(int handle) {
		return -1;
	}

	public static void P2PDisconnect(int handle) {
	}

	public static void P2PDeinit() {
	}

	public static String cmdFromP2P(int handle, int chan, int cmd, String payload, int len) {
		return null;
	}

	public static void PTZ(int handle, int chan, int cmd, String payload, int len) {
	}

	public static void pauseCmd() {
	}

	public static int recvPicFromP2P(int handle, int chan, ByteBuffer buf) {
		return -1;
	}

	public static int recvVencFromP2P(int handle, int chan) {
		return -1;
	}

	public static int getFrame(ByteBuffer buf) {
		return 0;
	}

	public static int getFrameSize(Integer w, Integer h) {
		return -1;
	}

	public static void DecodeInit() {
	}

	public static void DecodeRelease() {
	}

	public static void initVencBuf() {
	}

	public static int initRecord(String path, int w, int h) {
		return -1;
	}

	public static void loopRecord() {
	}

	public static void stopRecord() {
	}

	public static void encodeAudioG711(int handle, int chan, byte[] pcm, int len) {
	}

	public static void recvAudioFromP2P(int handle, int chan, int samples) {
	}

	public static int getAudioFrame(ByteBuffer buf) {
		return -1;
	}

	/** The cloud files under prefix: the objects of the S3 bucket (standin.Cloud). */
	public static String listFile(String prefix) {
		return standin.Cloud.list(prefix);
	}

	public static String peizhi0(char cmd, String data, int len) {
		return null;
	}

	public static String peizhi(char cmd, byte[] data, int len) {
		return null;
	}
}
