/*
 * Stand-in for the maker's account server (TMS) and push server: the state of accounts, devices,
 * shares, unlock keys and SMS codes, the answers to the app's requests (the XML of PROTOCOL.md b) and
 * the push links with their messages (c). Server carries the requests to it.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.ralrilor.application.JNI;

public class Tms {
	static class Account {
		String name, password, userId, smsCode;
	}

	static class Dev {
		String id, key, did, type, owner, name, unlockKey;
		List<String> sharedWith = new ArrayList<>();
	}

	/** A pushed link of one phone, bound to an account by its heartbeats. */
	static class Link {
		DataOutputStream out;
		String account;
	}

	static final int SHARE_LIMIT = 5;
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Dev> devices = new LinkedHashMap<>();
	/** Per device type: the newest firmware the server offers, and the one its devices start on. */
	final Map<String, String> firmware = new LinkedHashMap<>(), firmwareStart = new LinkedHashMap<>();
	final List<Link> links = new ArrayList<>();
	/** Open share requests: "asker devId" to the timer that answers 143. */
	final Map<String, ScheduledFuture<?>> shareRequests = new LinkedHashMap<>();
	final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-timers");
		t.setDaemon(true);
		return t;
	});
	final Random random = new Random();

	Tms(List<String> seed) {
		for (String line : seed) {
			String[] f = line.trim().split("\\s+", 7);
			if (f[0].equals("account")) {
				Account a = new Account();
				a.name = f[1];
				a.password = f[2];
				a.userId = String.valueOf(1000 + accounts.size());
				accounts.put(a.name, a);
			} else if (f[0].equals("device")) {
				Dev d = new Dev();
				d.id = f[1];
				d.key = f[2];
				d.did = f[3];
				d.type = f[4];
				d.owner = f[5].equals("-") ? null : f[5];
				d.name = f[6];
				devices.put(d.id, d);
			} else if (f[0].equals("share")) {
				devices.get(f[1]).sharedWith.add(f[2]);
			} else if (f[0].equals("firmware")) {
				firmware.put(f[1], f[2]);
				firmwareStart.put(f[1], f[3]);
			}
		}
	}

	/** The reply to one request, or null for a command this server does not answer. */
	synchronized String handle(char cmd, String xml, String ownAddress) {
		Document req = parse(xml);
		if (req == null)
			return null;
		Account user = byUserId(text(req, "userId"));
		Dev dev = devices.get(text(req, "devId"));
		switch (cmd) {
		case 0xF1:
		case 0xF2:
			return reply("<tmsIP>" + ownAddress + "</tmsIP>");
		case 0x80:
			return login(text(req, "account"), text(req, "password"));
		case 0x85:
			return addDevice(user, text(req, "devId"));
		case 0x8B:
			return askShare(user, dev, text(req, "ownerAccount"));
		case 0x8D:
			return answerShare(user, accounts.get(text(req, "askAccount")), dev, text(req, "result"));
		case 0x86:
			if (user == null || dev == null)
				return result(1);
			if (user.name.equals(dev.owner)) {
				dev.owner = null;
				dev.sharedWith.clear();
				dev.unlockKey = null;
			} else if (!dev.sharedWith.remove(user.name)) {
				return result(1);
			}
			return result(0);
		case 0x87:
			if (dev == null)
				return result(1);
			dev.name = decode(text(req, "devName"));
			return result(0);
		case 0x93:
			if (user == null || !user.password.equals(text(req, "keyOld")))
				return result(1);
			user.password = text(req, "keyNew");
			return result(0);
		case 0x97:
			if (user == null || dev == null || !user.name.equals(dev.owner))
				return result(1);
			StringBuilder sb = new StringBuilder("<result>0</result>");
			for (String account : dev.sharedWith)
				sb.append("<account>").append(esc(account)).append("</account>");
			return reply(sb.toString());
		case 0x98:
			return result(dev != null && dev.sharedWith.remove(text(req, "account")) ? 0 : 1);
		case 'r':
			if (dev == null)
				return result(1);
			if (dev.unlockKey != null)
				return result(2);
			dev.unlockKey = text(req, "appUnlockKey");
			return result(0);
		case 'u':
			if (dev == null)
				return result(1);
			if (dev.unlockKey == null || !dev.unlockKey.equals(text(req, "keyPrevious")))
				return result(2);
			dev.unlockKey = text(req, "appUnlockKey");
			return result(0);
		case 'v':
			if (dev == null)
				return result(2);
			if (dev.unlockKey == null)
				return result(1);
			return reply("<result>0</result><appUnlockKey>" + esc(dev.unlockKey) + "</appUnlockKey>");
		case 0x83: {
			Account a = accounts.get(text(req, "account"));
			if (a == null)
				return result(2);
			a.smsCode = String.format("%06d", random.nextInt(1000000));
			// The code is only written to the log, not sent to the account's phone as a text
			// message the way the maker's server sends it.
			Server.log("SMS to " + a.name + ": your code is " + a.smsCode);
			return result(0);
		}
		case 's': {
			Account a = accounts.get(text(req, "account"));
			if (a == null || dev == null)
				return result(1);
			if (a.smsCode == null || !a.smsCode.equals(text(req, "check")))
				return result(2);
			a.smsCode = null;
			dev.unlockKey = null;
			return result(0);
		}
		case 0x3B:
			return dev == null ? result(1) : reply(Cloud.settings());
		case '5':
			if (dev == null || !firmware.containsKey(dev.type))
				return result(1);
			return reply("<result>0</result><version>" + firmware.get(dev.type) + "</version>");
		default:
			return null;
		}
	}

	private String login(String account, String password) {
		Account a = accounts.get(account);
		if (a == null || !a.password.equals(password))
			return result(1);
		StringBuilder sb = new StringBuilder("<result>0</result><userId>" + a.userId + "</userId>");
		for (Dev d : devices.values()) {
			boolean own = a.name.equals(d.owner);
			if (own || d.sharedWith.contains(a.name))
				sb.append("<dev><devId>").append(d.id).append("</devId><devName>").append(esc(d.name))
						.append("</devName><devKey>").append(d.key).append("</devKey><devDID>").append(d.did)
						.append("</devDID><own>").append(own ? "1" : "0").append("</own><devType>")
						.append(d.type).append("</devType></dev>");
		}
		return reply(sb.toString());
	}

	/** 0x85: the scan is the 16-char devId and the 5-char devKey. */
	private String addDevice(Account user, String scan) {
		Dev d = scan.length() == 21 ? devices.get(scan.substring(0, 16)) : null;
		if (user == null || d == null || !d.key.equals(scan.substring(16)))
			return result(1);
		if (d.owner != null && !d.owner.equals(user.name))
			return reply("<result>2</result><account>" + esc(d.owner) + "</account>");
		d.owner = user.name;
		return result(0);
	}

	/** 0x8B: the owner gets 140 on its push link; no answer in time gives the asker 143. */
	private String askShare(Account asker, Dev d, String owner) {
		if (asker == null || d == null || d.owner == null || !d.owner.equals(owner))
			return result(2);
		if (d.sharedWith.size() >= SHARE_LIMIT)
			return result(3);
		String key = asker.name + " " + d.id;
		ScheduledFuture<?> old = shareRequests.put(key, timers.schedule(() -> {
			synchronized (Tms.this) {
				if (shareRequests.remove(key) != null)
					push(asker.name, 143, "<account>" + esc(owner) + "</account><devId>" + d.id + "</devId>");
			}
		}, Long.getLong("ralrilor.shareTimeout", 60), TimeUnit.SECONDS));
		if (old != null)
			old.cancel(false);
		push(owner, 140, "<askAccount>" + esc(asker.name) + "</askAccount><devId>" + d.id
				+ "</devId><devName>" + encode(d.name, "gb2312") + "</devName>");
		return result(0);
	}

	/** 0x8D from the owner: result 0 shares the device; the asker gets 142 either way. */
	private String answerShare(Account owner, Account asker, Dev d, String answer) {
		if (owner == null || asker == null || d == null || !owner.name.equals(d.owner))
			return result(1);
		ScheduledFuture<?> timer = shareRequests.remove(asker.name + " " + d.id);
		if (timer == null)
			return result(1);
		timer.cancel(false);
		if (answer.equals("0") && !d.sharedWith.contains(asker.name))
			d.sharedWith.add(asker.name);
		push(asker.name, 142, "<account>" + esc(owner.name) + "</account><devId>" + d.id
				+ "</devId><result>" + answer + "</result>");
		return result(0);
	}

	// ---- push links ----

	synchronized void addLink(Link link) {
		links.add(link);
	}

	synchronized void removeLink(Link link) {
		links.remove(link);
	}

	/** A heartbeat binds the link to the account whose userId it names; 46 answers it. */
	synchronized void heartbeat(Link link, String xml) {
		Document req = parse(xml);
		Account a = req == null ? null : byUserId(text(req, "userId"));
		link.account = a == null ? null : a.name;
		Server.log("heartbeat of " + link.account);
		send(link, 46, reply("<result>0</result>"));
	}

	/** Sends a message to every link of that account. */
	synchronized void push(String account, int code, String body) {
		Server.log("push " + code + " to " + account + ": " + body);
		for (Link link : new ArrayList<>(links))
			if (account.equals(link.account))
				send(link, code, reply(body));
	}

	private void send(Link link, int code, String xml) {
		try {
			JNI.writeFrame(link.out, JNI.PUSH, code, xml.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			links.remove(link);
		}
	}

	// ---- helpers ----

	private Account byUserId(String userId) {
		for (Account a : accounts.values())
			if (a.userId.equals(userId))
				return a;
		return null;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "gb2312");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	static String encode(String s, String charset) {
		try {
			return URLEncoder.encode(s, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String result(int code) {
		return reply("<result>" + code + "</result>");
	}

	static String reply(String body) {
		return "<?xml version=\"1.0\"?><RESP>" + body + "</RESP>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	/** Text of the first element of that name, "" when it is missing or empty. */
	static String text(Document doc, String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}
}
