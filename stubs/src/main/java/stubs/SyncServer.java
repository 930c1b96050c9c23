/*
 * Stand-in for the sync server (a server that commands other machines, not rebuilt here): an HTTPS
 * server on loopback answering SIIN's form posts. Registers the client under its password and
 * then answers the devices of a JSON file, RC4 + Base64 as SIIN expects.
 * Usage: SyncServer <port> <client id> <password> <devices.json> [keystore.p12]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {
	private final HttpsServer server;
	private final String clientId, password, devicesFile;
	private final Set<String> keys = new HashSet<>();

	public SyncServer(int port, String clientId, String password, String devicesFile, String keystore) throws Exception {
		this.clientId = clientId;
		this.password = password;
		this.devicesFile = devicesFile;
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** RC4 as SIIN uses it: keys under 8 characters are left-padded with '0'. */
	static byte[] rc4(int mode, String key, byte[] data) throws Exception {
		String k = key.length() < 8 ? "00000000".substring(key.length()) + key : key;
		Cipher c = Cipher.getInstance("RC4");
		c.init(mode, new SecretKeySpec(k.getBytes(), "RC4"));
		return c.doFinal(data);
	}

	private static boolean isJSON(byte[] b) {
		String s = new String(b, StandardCharsets.UTF_8).trim();
		return s.startsWith("{") && s.endsWith("}") && s.contains("\"modulo\"");
	}

	private void handle(HttpExchange ex) {
		try (ex) {
			Map<String, String> form = new HashMap<>();
			for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] p = kv.split("=", 2);
				if (p.length == 2) form.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
			}
			String answer;
			if (!ex.getRequestURI().getPath().startsWith("/" + clientId + "/") || !form.containsKey("dados")) {
				answer = "{\"erro\":1,\"msg\":\"Cliente desconhecido.\"}";
			} else {
				byte[] dados = Base64.getMimeDecoder().decode(form.get("dados"));
				long ut = Long.parseLong(form.getOrDefault("unixtime", "0"));
				answer = null;
				for (String key : keys) {
					String passwd = String.format("%02X%s%02X", (ut >> 16) & 0xFF, key, (ut >> 8) & 0xFF);
					if (isJSON(rc4(Cipher.DECRYPT_MODE, passwd, dados))) {
						String devices = new String(Files.readAllBytes(Paths.get(devicesFile)), StandardCharsets.UTF_8);
						String json = "{\"erro\":0,\"equipamentos\":" + devices.trim() + "}";
						answer = Base64.getEncoder().encodeToString(rc4(Cipher.ENCRYPT_MODE, passwd, json.getBytes(StandardCharsets.UTF_8)));
					}
				}
				if (answer == null && isJSON(rc4(Cipher.DECRYPT_MODE, password, dados))) {
					byte[] b = new byte[8];
					new SecureRandom().nextBytes(b);
					String key = String.format("%016X", new java.math.BigInteger(1, b));
					keys.add(key);
					answer = "{\"erro\":0,\"id\":\"" + key + "\",\"msg\":\"Cliente registrado.\"}";
				}
				if (answer == null) answer = "{\"erro\":2,\"msg\":\"Senha ou chave invalida.\"}";
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Uso: SyncServer <porta> <cliente> <senha> <equipamentos.json> [keystore.p12]");
			System.exit(1);
		}
		new SyncServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : "stubs/target/siin.p12");
		System.out.println("SyncServer: https://localhost:" + args[0]);
	}
}
