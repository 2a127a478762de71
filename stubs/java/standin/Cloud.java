/*
 * The stand-in server's client of the real S3 server s3proxy (org.gaul:s3proxy, which Maven copies to
 * target/s3proxy/ beside the keystore keytool makes for its TLS), and the one place that starts it.
 * s3proxy runs in memory with authorization=none: any key is accepted and objects are readable
 * without signing, as the app's picture addresses need. Settings (system properties):
 *   ralrilor.s3        host:port of s3proxy's https endpoint, the 0x3B domainName (127.0.0.1:7443)
 *   ralrilor.s3http    host:port of its plain http endpoint, used by put and list (127.0.0.1:7880)
 *   ralrilor.s3bucket  the bucket (ralrilor-events)
 *   ralrilor.s3id, ralrilor.s3secret, ralrilor.s3region  keys and region sent in 0x3B
 * Server.main starts s3proxy on those ports; tests start it on free ones (startForTests).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Cloud {
	/** Made by Maven (pom.xml: s3proxy jar and keytool), relative to the project folder. */
	static final String DIR = "target/s3proxy";
	/** Password of DIR/keystore.p12, as in pom.xml */
	static final String PASSWORD = "ralrilor";

	static String https() {
		return System.getProperty("ralrilor.s3", "127.0.0.1:7443");
	}

	static String http() {
		return System.getProperty("ralrilor.s3http", "127.0.0.1:7880");
	}

	static String bucket() {
		return System.getProperty("ralrilor.s3bucket", "ralrilor-events");
	}

	/** Body of the 0x3B reply (PROTOCOL.md b). */
	static String settings() {
		return "<result>0</result><awsAccessKeyId>" + System.getProperty("ralrilor.s3id", "RALRILOR")
				+ "</awsAccessKeyId><awsSecretAccessKey>" + System.getProperty("ralrilor.s3secret", "ralrilor-secret")
				+ "</awsSecretAccessKey><awsBucketName>" + bucket() + "</awsBucketName><domainName>" + https()
				+ "</domainName><region>" + System.getProperty("ralrilor.s3region", "us-east-1") + "</region>";
	}

	/** Stores a picture under that key. */
	public static void put(String key, byte[] jpeg) throws IOException {
		StringBuilder path = new StringBuilder();
		for (String segment : key.split("/"))
			path.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
		HttpURLConnection c = open("PUT", path.toString());
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "image/jpeg");
		c.setFixedLengthStreamingMode(jpeg.length);
		try (OutputStream out = c.getOutputStream()) {
			out.write(jpeg);
		}
		if (c.getResponseCode() != 200)
			throw new IOException("s3proxy answered " + c.getResponseCode() + " to " + key);
	}

	/**
	 * The objects under prefix as JNI.listFile's JSON (PROTOCOL.md d): key, ETag as hash, the type
	 * the name tells, time of the upload in ms. Null when s3proxy does not answer.
	 */
	public static String list(String prefix) {
		try {
			HttpURLConnection c = open("GET", "?prefix=" + URLEncoder.encode(prefix, StandardCharsets.UTF_8));
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.getInputStream());
			NodeList items = doc.getElementsByTagName("Contents");
			StringBuilder json = new StringBuilder("{\"items\":[");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				String key = text(item, "Key");
				String type = URLConnection.guessContentTypeFromName(key);
				json.append(i == 0 ? "" : ",").append("{\"key\":\"").append(jsonText(key))
						.append("\",\"hash\":\"").append(text(item, "ETag").replace("\"", ""))
						.append("\",\"mimeType\":\"").append(type == null ? "application/octet-stream" : type)
						.append("\",\"putTime\":").append(Instant.parse(text(item, "LastModified")).toEpochMilli())
						.append('}');
			}
			return json.append("]}").toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String jsonText(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** A request to the bucket over s3proxy's plain http endpoint. */
	private static HttpURLConnection open(String method, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + http() + "/" + bucket() + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	/** Starts s3proxy on the ports of the settings and makes the bucket; it ends with this JVM. */
	public static void start() throws IOException, InterruptedException {
		Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx128m",
				"-Dlogback.statusListenerClass=ch.qos.logback.core.status.NopStatusListener",
				"-Ds3proxy.endpoint=http://" + http(), "-Ds3proxy.secure-endpoint=https://" + https(),
				"-Ds3proxy.keystore-path=" + DIR + "/keystore.p12", "-Ds3proxy.keystore-password=" + PASSWORD,
				"-Ds3proxy.authorization=none", "-Djclouds.provider=transient",
				"-jar", DIR + "/s3proxy.jar", "--properties", "/dev/null")
				.redirectErrorStream(true).redirectOutput(new File(DIR, "s3proxy.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(proxy::destroy));
		// s3proxy keeps buckets in memory: make it as soon as s3proxy answers
		for (int tries = 0; ; tries++) {
			int code;
			try {
				code = open("PUT", "").getResponseCode();
			} catch (IOException e) {
				if (tries > 150 || !proxy.isAlive())
					throw new IOException("s3proxy did not start, see " + DIR + "/s3proxy.log", e);
				Thread.sleep(200);
				continue;
			}
			if (code != 200)
				throw new IOException("s3proxy answered " + code + " to making the bucket " + bucket());
			return;
		}
	}

	/**
	 * For tests: starts s3proxy once per JVM on free ports and names them in the settings. When
	 * ralrilor.s3 is already set, the s3proxy it names is used.
	 */
	public static synchronized void startForTests() throws IOException, InterruptedException {
		if (System.getProperty("ralrilor.s3") != null)
			return;
		System.setProperty("ralrilor.s3http", "127.0.0.1:" + freePort());
		System.setProperty("ralrilor.s3", "127.0.0.1:" + freePort());
		start();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
