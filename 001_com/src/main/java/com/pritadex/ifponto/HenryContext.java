package com.pritadex.ifponto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Conexao TCP com o relogio e a numeracao das mensagens (usado por Hexa2).
 */
public class HenryContext {
	private Socket sock = null ;
	private InputStream in = null ;
	private OutputStream out = null ;
	private int index = 0 ;

	public boolean connect(String ip, int port, int timeoutMs) {
		try {
			sock = new Socket() ;
			sock.connect(new InetSocketAddress(ip, port), timeoutMs) ;
			in = sock.getInputStream() ;
			out = sock.getOutputStream() ;
			return true ;
		}
		catch (IOException e) {
			disconnect() ;
			return false ;
		}
	}

	public boolean sendData(byte[] data) {
		try {
			out.write(data) ;
			out.flush() ;
			return true ;
		}
		catch (IOException | NullPointerException e) {
			return false ;
		}
	}

	public int availableData() {
		try {
			return in.available() ;
		}
		catch (IOException | NullPointerException e) {
			return 0 ;
		}
	}

	/**
	 * Reads at most len bytes already arrived; null when nothing could be read.
	 */
	public byte[] receiveData(int len) {
		try {
			byte[] buf = new byte[len] ;
			int n = in.read(buf) ;
			if (n < 1) return null ;
			byte[] ret = new byte[n] ;
			System.arraycopy(buf, 0, ret, 0, n) ;
			return ret ;
		}
		catch (IOException | NullPointerException e) {
			return null ;
		}
	}

	/**
	 * Number of the next message (1, 2, ...), counted since connect or reset.
	 */
	public int next() {
		return ++index ;
	}

	public void reset() {
		index = 0 ;
	}

	public void disconnect() {
		try {
			if (sock != null) sock.close() ;
		}
		catch (IOException e) {}
		sock = null ;
	}
}
