/*
 * Stand-in: replacement of the clock SDK's MessagePack, written from Hexa2's calls (not the
 * maker's code): one decoded message.
 */
package com.henry.hexa;

import java.nio.charset.StandardCharsets;

public class MessagePack {
	private final String cmd;
	private final String erro;
	private final byte[] data;

	public MessagePack(String cmd, String erro, byte[] data) {
		this.cmd = cmd;
		this.erro = erro;
		this.data = data;
	}

	public String getCmd() {
		return cmd;
	}

	public String getErro() {
		return erro;
	}

	/** Data as text, one character per byte. */
	public String getData() {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	public byte[] getRawData() {
		return data;
	}
}
