/*
 * Stand-in for one device of the seed (a doorbell with its smart lock), reached by DID through the
 * JNI stand-in's P2P calls: it keeps its settings, lock users and SD-card pictures, answers the
 * commands of PROTOCOL.md d, and raises events when the server's control input says so.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Doorbell {
	static final String ADMIN = "管理员";
	final Tms tms;
	final Tms.Dev dev;
	public String pir = "1", theft = "0", version;
	public boolean lockBound, audioOn;
	public int battery = 85;
	/** How often the lock was opened over P2P (0x33). */
	public int unlocks;
	public long talkBytes;
	/** SD card: folder (IR20240131, 20240131, THEFT…, MSG…, LOCK…) to file name to JPEG. */
	public final Map<String, TreeMap<String, byte[]>> sd = new ConcurrentHashMap<>();
	/** Lock users: name, password, push flag ("1" on). */
	public final List<String[]> lockUsers = new ArrayList<>();
	/** Wi-Fi settings received in setup mode: server address, SSID, password. */
	public String wifiServer, wifiSsid, wifiPassword;

	Doorbell(Tms tms, Tms.Dev dev) {
		this.tms = tms;
		this.dev = dev;
		version = tms.firmwareStart.getOrDefault(dev.type, "1");
		lockUsers.add(new String[] { ADMIN, "123456", "1" });
	}

	/** Devices whose id holds this answer the older command set (0x29, 0x35, bare 0x38). */
	boolean older() {
		return dev.id.contains("MY800173N");
	}

	/** One command on channel 4; null means the device gives no answer. */
	synchronized String command(Server.Session session, int cmd, String payload) {
		switch (cmd) {
		case 0x29:
		case 0x30:
			return "0";
		case 0x31:
		case 0x32:
			audioOn = cmd == 0x31;
			return "0";
		case 0x33:
			unlocks++;
			return "0";
		case 0x34:
			if (tms.firmware.containsKey(dev.type))
				version = tms.firmware.get(dev.type);
			return "0";
		case 0x35:
			return version;
		case 0x36:
			return String.valueOf(battery);
		case 0x37:
			pir = payload;
			return "0";
		case 0x38:
			if (older())
				return pir;
			return "<?xml version=\"1.0\"?><RESP><f>" + String.format(java.util.Locale.ROOT, "%.1f", 8 - used() / 1e9) + "</f><t>8</t><PIR>" + pir
					+ "</PIR><VERSION>" + version + "</VERSION><THEFT>" + theft + "</THEFT></RESP>";
		case 0x39:
			session.picture = jpeg(new Color(0x4f, 0x8f, 0xd8));
			return "0";
		case 0x3A:
			theft = payload;
			return "0";
		case 0x40: {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><RESP>");
			for (String name : sd.getOrDefault(payload, new TreeMap<>()).keySet())
				sb.append("<fn>").append(name).append("</fn>");
			return sb.append("</RESP>").toString();
		}
		case 0x41: {
			int slash = payload.indexOf('/');
			TreeMap<String, byte[]> folder = slash < 0 ? null : sd.get(payload.substring(0, slash));
			byte[] pic = folder == null ? null : folder.get(payload.substring(slash + 1));
			session.picture = pic;
			return "<?xml version=\"1.0\"?><RESP><Result>" + (pic == null ? 1 : 0) + "</Result></RESP>";
		}
		case 0x43:
		case 0x44:
			lockBound = cmd == 0x43;
			return "0";
		case 0x50: {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><RESP>");
			for (int i = 0; i < lockUsers.size(); i++)
				sb.append("<USER><KEY>").append(lockUsers.get(i)[1]).append("</KEY><NAME>").append(Tms.encode(lockUsers.get(i)[0], "gb2312"))
						.append("</NAME><BPUSH>").append(lockUsers.get(i)[2]).append("</BPUSH></USER>");
			return sb.append("</RESP>").toString();
		}
		case 0x51: {
			String name = Tms.decode(Tms.text(Tms.parse(payload), "USER"));
			String pwd = Tms.text(Tms.parse(payload), "PWD");
			for (String[] user : lockUsers) {
				if (user[1].equals(pwd))
					return "1";
				if (user[0].equals(name))
					return "2";
			}
			lockUsers.add(new String[] { name, pwd, "1" });
			return "0";
		}
		case 0x52:
		case 0x53:
		case 0x54: {
			String[] user = lockUser(Tms.decode(payload));
			if (user == null)
				return "1";
			if (cmd == 0x52)
				lockUsers.remove(user);
			else
				user[2] = cmd == 0x53 ? "0" : "1";
			return "0";
		}
		default:
			return null;
		}
	}

	/** Bytes the pictures take on the SD card. */
	private long used() {
		long n = 0;
		for (TreeMap<String, byte[]> folder : sd.values())
			for (byte[] pic : folder.values())
				n += pic.length;
		return n;
	}

	private String[] lockUser(String name) {
		for (String[] user : lockUsers)
			if (user[0].equals(name))
				return user;
		return null;
	}

	/**
	 * Raises an event: the device stores its pictures on the SD card and in the cloud and the server
	 * pushes it to every user of the device. kind: ring, motion, alarm TT, unlock USER TT, battery N,
	 * theft.
	 */
	synchronized void event(String kind, String[] args) {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String day = time.substring(0, 8), hms = time.substring(8);
		String devName = "<devName>" + Tms.encode(dev.name, "gb2312") + "</devName><devId>" + dev.id + "</devId>";
		String did = "<devDID>" + dev.did + "</devDID>";
		switch (kind) {
		case "ring":
			pictures(day, "", hms, "00", "", "/" + day + "/" + hms, new Color(0x2e, 0x7d, 0x32));
			push(50, devName + did + "<devType>" + dev.type + "</devType><event>call</event><time>" + time + "</time>");
			break;
		case "motion":
			pictures(day, "IR", hms, "00", "", "/IR" + day + "/" + hms, new Color(0xef, 0x6c, 0x00));
			push(57, devName + did + "<devType>" + dev.type + "</devType>");
			break;
		case "alarm":
			pictures(day, "MSG", hms, args[0], "", "/MSG" + day + "/" + args[0] + "_" + hms, new Color(0xc6, 0x28, 0x28));
			push(52, devName + did + "<message>" + args[0] + "</message><time>" + time + "</time>");
			break;
		case "unlock":
			pictures(day, "LOCK", hms, args[1], Tms.encode(args[0], "utf-8"),
					"/LOCK" + day + "/" + args[0] + "/" + args[1] + "/" + hms, new Color(0x6a, 0x1b, 0x9a));
			push(51, devName + did + "<userName>" + Tms.encode(args[0], "gb2312") + "</userName><keyType>" + args[1]
					+ "</keyType><time>" + time + "</time>");
			break;
		case "battery":
			battery = Integer.parseInt(args[0]);
			push(56, devName + "<devBattery>" + battery + "</devBattery>");
			break;
		case "theft":
			pictures(day, "THEFT", hms, "00", "", null, new Color(0x42, 0x42, 0x42));
			push(58, devName + did + "<devType>" + dev.type + "</devType><event>antitheft</event>");
			break;
		default:
			throw new IllegalArgumentException("no event " + kind);
		}
	}

	/** Three shots of one moment: on the SD card as HHmmss NN TT user .jpg, in the cloud as key + 01/02/03.jpg. */
	private void pictures(String day, String kind, String hms, String type, String user, String cloudKey, Color color) {
		TreeMap<String, byte[]> folder = sd.computeIfAbsent(kind + day, k -> new TreeMap<>());
		for (int i = 0; i < 3; i++) {
			byte[] pic = jpeg(color);
			folder.put(hms + "0" + i + type + user + ".jpg", pic);
			if (cloudKey != null)
				try {
					Cloud.put(dev.id + cloudKey + "0" + (i + 1) + ".jpg", pic);
				} catch (IOException e) {
					Server.log("cloud: " + e);
				}
			color = color.brighter();
		}
	}

	private void push(int code, String body) {
		if (dev.owner != null)
			tms.push(dev.owner, code, body);
		for (String account : new ArrayList<>(dev.sharedWith))
			tms.push(account, code, body);
	}

	/** A solid picture in that colour. */
	static byte[] jpeg(Color color) {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
