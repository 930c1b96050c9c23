/*
 * Stand-in for the time clock (a device that can't be had here): a TCP server on loopback that
 * answers the commands Hexa2 sends, holding users, templates and its clock in memory.
 * Usage: HexaClock <port> <user> <pass> [AFD file] [seconds off]
 */
package stubs;

import com.henry.hexa.MessageManager;
import com.henry.hexa.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;

public class HexaClock implements Runnable {
	private final ServerSocket server;
	private final String user, pass;
	private final List<String> afd = new ArrayList<>();
	private final KeyPair rsa;
	private long offsetMs;
	/** pis -> user string as Hexa2 builds it ("pis[nome[bio[n[card}card"). */
	public final Map<String, String> users = new LinkedHashMap<>();
	/** card -> templates. */
	public final Map<String, List<byte[]>> templates = new LinkedHashMap<>();

	public HexaClock(int port, String user, String pass, String afdFile, long secondsOff) throws Exception {
		this.user = user;
		this.pass = pass;
		this.offsetMs = secondsOff * 1000;
		if (afdFile != null)
			for (String l : Files.readAllLines(Paths.get(afdFile))) if (l.length() >= 10) afd.add(l);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		rsa = g.generateKeyPair();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this, "HexaClock-" + port).start();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> session(s)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void session(Socket s) {
		String key = "";
		try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			while (true) {
				byte[] head = in.readNBytes(3);
				if (head.length < 3) return;
				int len = (head[1] & 0xFF) + (head[2] & 0xFF) * 256;
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.writeBytes(head);
				frame.writeBytes(in.readNBytes(len));
				byte[][] opened = new byte[1][];
				MessagePack req = MessageManager.loadObject(frame.toByteArray(), key, opened);
				if (req == null) return;
				String plain = new String(opened[0], StandardCharsets.ISO_8859_1);
				int index = Integer.parseInt(plain.substring(0, plain.indexOf('+')));
				String[] reply = {"0", ""};
				String replyKey = key;
				if (req.getCmd().equals("EA")) {
					replyKey = "";
					key = login(req.getData());
					if (key == null) {
						key = "";
						reply[0] = "1";
					}
				} else {
					reply = answer(req.getCmd(), req.getRawData());
				}
				out.write(MessageManager.frame(index, req.getCmd(), reply[0],
						reply[1].getBytes(StandardCharsets.ISO_8859_1), replyKey, null));
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	/** "1]user]pass]aesKey" RSA-encrypted; returns the session key, null when refused. */
	private String login(String data) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			String[] f = new String(c.doFinal(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8).split("\\]");
			if (f.length == 4 && f[1].equals(user) && f[2].equals(pass)) return f[3];
		} catch (Exception e) {
		}
		return null;
	}

	private synchronized String[] answer(String cmd, byte[] raw) {
		String data = new String(raw, StandardCharsets.ISO_8859_1);
		String[] f = data.split("\\]");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		try {
			switch (cmd) {
			case "RA": {
				RSAPublicKey k = (RSAPublicKey) rsa.getPublic();
				Base64.Encoder enc = Base64.getEncoder();
				return new String[] {"0", enc.encodeToString(k.getModulus().toByteArray()) + "]"
						+ enc.encodeToString(k.getPublicExponent().toByteArray())};
			}
			case "RH":
				return new String[] {"0", sdf.format(new Date(System.currentTimeMillis() + offsetMs)) + "]00/00/00]00/00/00"};
			case "EH":
				offsetMs = sdf.parse(f[0]).getTime() - System.currentTimeMillis();
				return new String[] {"0", ""};
			case "RC": {
				StringBuilder sb = new StringBuilder();
				for (String field : f) {
					String v = field.equals("MODELO") ? "HexaClock" : field.equals("SERVER_PORT") ? "" + server.getLocalPort() : "1";
					sb.append(sb.length() > 0 ? "]" : "").append(field).append("[").append(v);
				}
				return new String[] {"0", sb.toString()};
			}
			case "RR": {
				int max = Integer.parseInt(f[1]), from = Integer.parseInt(f[2]);
				StringBuilder sb = new StringBuilder();
				int n = 0;
				for (String l : afd)
					if (n < max && Integer.parseInt(l.substring(0, 9)) >= from) {
						sb.append("\r\n").append(l);
						n++;
					}
				return new String[] {"0", n + "]" + sb.toString().trim()};
			}
			case "RU": {
				int max = Integer.parseInt(f[0]), start = Integer.parseInt(f[1]);
				List<String> page = new ArrayList<>(users.values());
				page = page.subList(Math.min(start, page.size()), Math.min(start + max, page.size()));
				return new String[] {"0", page.size() + "+" + String.join("]", page)};
			}
			case "EU": {
				String u = data.substring(data.indexOf('[') + 1);
				String pis = u.split("\\[")[0];
				if (data.startsWith("1+I[")) users.put(pis, u);
				else if (!data.startsWith("1+E[") || users.remove(pis) == null) return new String[] {"2", ""};
				return new String[] {"0", ""};
			}
			case "ED": {
				if (f[0].equals("E")) {
					templates.remove(f[1]);
					return new String[] {"0", ""};
				}
				int brace = data.indexOf('{');
				String card = data.substring(2, data.indexOf('}'));
				byte[] t = new byte[raw.length - brace - 1];
				System.arraycopy(raw, brace + 1, t, 0, t.length);
				templates.computeIfAbsent(card, c -> new ArrayList<>()).add(t);
				return new String[] {"0", ""};
			}
			case "RD": {
				if (f[0].equals("L")) return new String[] {"0", ""};
				List<byte[]> l = templates.get(f[1]);
				if (l == null) return new String[] {"3", ""};
				StringBuilder sb = new StringBuilder(f[1] + "]" + l.size());
				for (byte[] t : l) sb.append("{").append(new String(t, StandardCharsets.ISO_8859_1));
				return new String[] {"0", sb.toString()};
			}
			default:
				return new String[] {"9", ""};
			}
		} catch (Exception e) {
			return new String[] {"8", ""};
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Uso: HexaClock <porta> <usuario> <senha> [arquivo AFD] [segundos de diferenca]");
			System.exit(1);
		}
		new HexaClock(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null,
				args.length > 4 ? Long.parseLong(args[4]) : 0);
		System.out.println("HexaClock: 127.0.0.1:" + args[0]);
	}
}
