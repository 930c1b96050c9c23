/*
 * Turns raw grayscale fingerprint images into SourceAFIS templates and scores them against a
 * stored template. The String[] entry points read named values through Util, reject bad sizes, and
 * pass the rest to the typed enroll. verify(String[]) enrolls the probe, rebuilds it from its
 * serialized bytes, and matches it against the "template" argument. Failures come back as null or
 * negative codes instead of exceptions.
 */
package com.pritadex.matcher;

import com.pritadex.utils.Util;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Matcher {
	public static Object getInstance(String[] args) {
		return null;
	}

	public String identify(String[] args) {
		return null;
	}

	/**
	 * Wraps img as a width by height grayscale image at the given dpi and extracts its minutiae
	 * template.
	 */
	public static FingerprintTemplate
	enroll(int width, int height, double dpi, byte[] img) {

		FingerprintImage fprint = new FingerprintImage();

		fprint.grayscale(width, height, img);
		fprint.dpi(dpi);

		return new FingerprintTemplate(fprint);
	}

	public static byte[] enroll(String[] args) {

		double  dpi    = Util.getDoubleFromArgs(args, "dpi");
		int     width  = Util.getIntFromArgs(args, "width");
		int     height = Util.getIntFromArgs(args, "height");
		byte[] image  = Util.getBytesFromArgs(args, "image");

		// Width or height under 10 pixels, a dpi of zero or less, or a missing image is rejected
		// before any template work.
		if (width < 10 || height < 10 || dpi <= 0 || image == null) {
			System.err.println("enroll error ("+width+","+height+") dpi: "+dpi+"  -  image null");
			return null;
		}

		// Needs at least one byte per pixel; for example, 300 by 400 needs 120000 bytes, and
		// longer arrays pass.
		if (image.length < (width*height)) {
			System.err.println("enroll error: "+width+","+height+" -> "+image.length);
			return null;
		}

		FingerprintTemplate tmpl = enroll(width, height, dpi, image);

		if (tmpl == null) {
			System.err.println("enroll error: template null");
			return null;
		}

		// These serialized bytes are what verify(String[]) parses back into a template.
		return tmpl.toByteArray();
	}
	/**
	 * produz um template (proposta) a ser comparado a outro (original, indice)
	 * retorna um numero que representa grau de similaridade
	 *
	 * @param  proposal - imagem em binário com posicionamento geométrico de pixels
	 * @param  index    - template com possíveis similaridades
	 * @return grau de similaridade, -1 sem proposta, -2 em caso de falha
	 */
	public static long
	verify(int width, int height, double dpi, byte[] proposal, byte[] index) {
		FingerprintTemplate proposta = enroll(width, height, dpi, proposal);

		if (proposta == null)
			return -1;

		FingerprintTemplate original = null;

		try {
			// The stored template is parsed inside the try, so malformed bytes become -2 instead
			// of an exception.
			original = new FingerprintTemplate(index);

			FingerprintMatcher matcher    = new FingerprintMatcher();
			matcher.index(original);

			// The double score is truncated toward zero by the cast, so 41.7 becomes 41.
			return (long)matcher.match(proposta);
		} catch (RuntimeException x) {
			return -2;
		}
	}

	/**
	 * Returns -1 when enrollment fails, -2 with no "template" argument, and -3 when parsing or
	 * matching throws a RuntimeException.
	 */
	public static long verify(String[] args) {

		byte[] proposta = enroll(args);
		if (proposta == null)
			return -1;

		byte[] index = Util.getBytesFromArgs(args, "template");

		if (index == null)
			return -2;

		FingerprintTemplate proposalTML = null;

		try {
			proposalTML  = new FingerprintTemplate(proposta);

			FingerprintTemplate indexTML = new FingerprintTemplate(index);
			FingerprintMatcher m         = new FingerprintMatcher();

			m.index(indexTML);

			return (long)m.match(proposalTML);
		} catch (RuntimeException x) {
			System.err.println(x.getMessage());
			return -3;
		}
	}

	public static final void main(String argv[]) {

		System.out.println("Matcher...");
	}
}
