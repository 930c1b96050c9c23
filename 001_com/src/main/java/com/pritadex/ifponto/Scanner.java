/*
 * Abstract base for scanner drivers. Subclasses implement the device operations, all of which take
 * String arrays, and this base keeps the shared image size, quality and the last image and
 * template buffers. Progress text and captured images go back to native code through callbackC as
 * alternating key/value strings. Enrollment and verification are handed to Matcher, and a progress
 * message is sent before each.
 */
package com.pritadex.ifponto;

import com.pritadex.matcher.Matcher;
import com.pritadex.utils.Producer;

public abstract class Scanner extends Producer {

	protected int width = 0;
	protected int height = 0;
	/**
	 * Default quality until a subclass sets it.
	 */
	protected int quality = 10;
	protected byte[] img = null;
	protected byte[] template = null;
	/**
	 * Values of the cb_type key, telling callbackC which kind of callback a call carries.
	 */
	protected static String MESSAGE_CALLBACK = "MESSAGE_CALLBACK";
	protected static String IMAGE_CALLBACK = "IMAGE_CALLBACK";
	protected static String TEMPLATE_CALLBACK = "TEMPLATE_CALLBACK";

	public Scanner(long[] state, String[] capabilities) {
		super(state, capabilities);
	}

	/**
	 * args holds alternating keys and values, starting with cb_type; windowsBufferArray carries
	 * binary data for the call or null.
	 */
	protected native int callbackC(long[] native_context, String[] args, byte[][] windowsBufferArray);
	
	protected int messageCallback(String message) {
		String[] args = {"cb_type", MESSAGE_CALLBACK, "message", message};
		int ret = 0;
		try {
			ret = callbackC(native_context, args, null);
		} catch(java.lang.UnsatisfiedLinkError e) {
			sendMessage(2, "Metodo nativo não encontrado: " + e.getMessage());
		}
		return ret;
	}

	protected int imageCallback(byte[] data, int width, int height) {
		int ret = 0;
		// The single data buffer is wrapped as the first row, and width and height are passed as
		// decimal strings.
		byte[][] buf = {data};
		String[] args = {
		 "cb_type", IMAGE_CALLBACK,
		 "width", Integer.toString(width),
		 "height", Integer.toString(height)};

		try {
			ret = callbackC(native_context, args, buf);
		} catch(java.lang.UnsatisfiedLinkError e) {
			sendMessage(2, "Metodo nativo não encontrado: " + e.getMessage());
		}
		return ret;
	}

	protected byte[] javaEnroll(int width, int height, double quality, byte[] data) {
		messageCallback("Processando... AFIS MATCHER");
		// Returns the enrolled template serialized to bytes, for storage or later javaVerify
		// calls.
		return Matcher.enroll(width, height, quality, data).toByteArray();
	}

	public long javaVerify(int width, int height, double quality, byte[] data, byte[] template) {
		messageCallback("Verificando... AFIS MATCHER");
		// The Matcher result is passed back unchanged as the return value.
		return Matcher.verify(width, height, quality, data, template);
	}

	public abstract long init(String[] args);

	public abstract long finalize(String[] args);

	public abstract String getInfo(String[] args);

	public abstract byte[] captureImage(String[] args);

	public abstract byte[] getTemplate(String[] args);

	public abstract long getWidth(String[] args);

	public abstract long getHeight(String[] args);

	public abstract long getQuality(String[] args);

	public abstract long enroll(String[] args);

	public abstract long identify(String[] args);

	public abstract long verify(String[] args);

	public abstract long delete_all(String[] args);

	public abstract String getEvents(String[] args);

	public abstract long deleteBio(String[] args);

	public abstract String sendUsers(String[] args);

	public abstract String getUsers(String[] args);

	public abstract String sendBio(String[] args);

	public abstract String getBio(String[] args);
}
