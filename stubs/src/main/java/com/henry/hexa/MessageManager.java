/*
 * Stand-in: replacement of the clock SDK's MessageManager, written from Hexa2's calls (not the
 * maker's code). Frame: 0x02, 2-byte little-endian length of the rest, body. The plain body is
 * "<index>+<cmd>+<erro>+<data>"; with a session key it travels AES/ECB/PKCS5-encrypted.
 */
package com.henry.hexa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MessageManager {
	public static final byte START = 0x02;

	private static byte[] aes(int mode, String key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES"));
		return c.doFinal(data);
	}

	/** Request frame (empty erro field); opened[0] gets the plain body. */
	public static byte[] loadHeader(int index, byte[] cmd, byte[] data, String aesKey, byte[][] opened) {
		return frame(index, new String(cmd, StandardCharsets.ISO_8859_1), "", data, aesKey, opened);
	}

	public static byte[] frame(int index, String cmd, String erro, byte[] data, String aesKey, byte[][] opened) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(String.format("%02d+%s+%s+", index, cmd, erro).getBytes(StandardCharsets.ISO_8859_1));
		body.writeBytes(data == null ? new byte[0] : data);
		byte[] plain = body.toByteArray();
		if (opened != null) opened[0] = plain;
		byte[] net = plain;
		try {
			if (aesKey != null && !aesKey.equals("")) net = aes(Cipher.ENCRYPT_MODE, aesKey, plain);
		} catch (Exception e) {
			return null;
		}
		byte[] out = new byte[net.length + 3];
		out[0] = START;
		out[1] = (byte) (net.length & 0xFF);
		out[2] = (byte) ((net.length >> 8) & 0xFF);
		System.arraycopy(net, 0, out, 3, net.length);
		return out;
	}

	/** Decodes one frame; null when it is malformed or does not open with the key. */
	public static MessagePack loadObject(byte[] bytes, String aesKey, byte[][] opened) {
		if (bytes == null || bytes.length < 3 || bytes[0] != START) return null;
		int len = (bytes[1] & 0xFF) + (bytes[2] & 0xFF) * 256;
		if (bytes.length - 3 < len) return null;
		byte[] body = new byte[len];
		System.arraycopy(bytes, 3, body, 0, len);
		try {
			if (aesKey != null && !aesKey.equals("")) body = aes(Cipher.DECRYPT_MODE, aesKey, body);
		} catch (Exception e) {
			return null;
		}
		if (opened != null) opened[0] = body;
		int[] plus = new int[3];
		for (int i = 0, n = 0; n < 3; i++) {
			if (i >= body.length) return null;
			if (body[i] == '+') plus[n++] = i;
		}
		String head = new String(body, 0, plus[2], StandardCharsets.ISO_8859_1);
		String[] f = head.split("\\+", -1);
		byte[] data = new byte[body.length - plus[2] - 1];
		System.arraycopy(body, plus[2] + 1, data, 0, data.length);
		return new MessagePack(f[1], f[2], data);
	}
}
