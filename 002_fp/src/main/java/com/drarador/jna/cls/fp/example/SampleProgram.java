/*
 * Command-line driver that runs one capture session against LiveScanDirect. It parses options,
 * then calls initialize, set transaction number, an optional NFIQ enable, and capture, in that
 * order. Optional steps follow: NFIQ query, FIR extraction, image retrieval, and MMF and EFTS
 * extraction, with the last three written to files. The session ends with clear, two status reads
 * and terminate. A step selector left at 0 skips its step. Once initialization has succeeded, any
 * checked step that returns nonzero calls CLS_Terminate and exits with status 1.
 */
package com.drarador.jna.cls.fp.example;

import com.drarador.jna.cls.fp.capture.LiveScanDirect;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public final class SampleProgram {

	public static void main(final String[] args) {

		// Both "?" and "h" print help. Every other option takes one argument.
		Options options = new Options();
		// @formatter:off
		options.addOption("?",false,"help");
		options.addOption("h",false,"help");
		options.addOption("a",true,"FIR compression algorithm (1-uncompressed, 2-WSQ)");
		options.addOption("c",true,"capture type (1 - 9)");
		options.addOption("e",true,"EFTS finger position (1 - 10)");
		options.addOption("f",true,"capture finger position (1 - 16)");
		options.addOption("g",true,"get image finger position (1 - 10)");
		options.addOption("i",true,"impression type (0-plain, 1-roll, 2-plain single, 3-palm)");
		options.addOption("m",true,"MMF finger position (1 - 10)");
		options.addOption("n",true,"NFIQ finger position (1 - 10)");
		options.addOption("s",true,"get image save compression algorithm (0-uncompressed, 1-BMP, 2-WSQ, 3-J2K)");
		options.addOption("t",true,"transaction number");
		// @formatter:on

		int captureType = 1, captureFP = 13;
		// These defaults apply when an option is absent: capture type 1, finger 13, this
		// transaction number, and save type 2. The selectors for NFIQ, FIR, get-image, MMF and
		// EFTS default to 0, which means that step is skipped.
		String transactionNumber = "TX0000001";
		int impType = 0, nfiqFP = 0, firType = 0, saveType = 2, getFP = 0, mmfFP = 0, eftsFP = 0;
		CommandLineParser clp = new PosixParser();

		try {

			// The parser throws ParseException for an unknown option or a missing argument. That
			// exception is handled by the catch below.
			CommandLine commandLine = clp.parse(options,args);
			if (commandLine.hasOption("?") || commandLine.hasOption("h")) {
				usage(options);
				return;
			}

			if (commandLine.hasOption("a")) {
				// Integer.valueOf throws NumberFormatException on non-numeric text, for example
				// "-a x". No range check is made here, so any integer reaches the native calls
				// unchanged.
				firType = Integer.valueOf(commandLine.getOptionValue("a"));
			}

			if (commandLine.hasOption("c")) {
				captureType = Integer.valueOf(commandLine.getOptionValue("c"));
			}

			if (commandLine.hasOption("e")) {
				eftsFP = Integer.valueOf(commandLine.getOptionValue("e"));
			}

			if (commandLine.hasOption("f")) {
				captureFP = Integer.valueOf(commandLine.getOptionValue("f"));
			}

			if (commandLine.hasOption("g")) {
				getFP = Integer.valueOf(commandLine.getOptionValue("g"));
			}

			if (commandLine.hasOption("i")) {
				impType = Integer.valueOf(commandLine.getOptionValue("i"));
			}

			if (commandLine.hasOption("m")) {
				mmfFP = Integer.valueOf(commandLine.getOptionValue("m"));
			}

			if (commandLine.hasOption("n")) {
				nfiqFP = Integer.valueOf(commandLine.getOptionValue("n"));
			}

			if (commandLine.hasOption("s")) {
				saveType = Integer.valueOf(commandLine.getOptionValue("s"));
			}

			if (commandLine.hasOption("t")) {
				transactionNumber = commandLine.getOptionValue("t");
			}

		} catch (ParseException e) {
			// Parsing fails before the native layer is initialized, so the program exits without
			// calling CLS_Terminate.
			e.printStackTrace(System.err);
			usage(options);
			System.exit(1);
		} catch (NumberFormatException e) {
			e.printStackTrace(System.err);
			usage(options);
			System.exit(1);
		}

		int return_code;

		// Initialization must come first. If it fails, the program exits directly because there is
		// no session to terminate.
		return_code = LiveScanDirect.CLS_Initialize();
		System.out.println("the return from CLS_Initialize was " + return_code);
		if (0 != return_code) System.exit(1);

		return_code = LiveScanDirect.CLS_SetTransNo(transactionNumber);
		System.out.println("the return from CLS_SetTransNo was " + return_code);
		if (0 != return_code) {
			System.out.println("terminating...");
			LiveScanDirect.CLS_Terminate();
			System.exit(1);
		}
		
		// NFIQ is enabled before capture, and only when an NFIQ finger is requested, ahead of the
		// CLS_GetImageNFIQ query further down.
		if (nfiqFP > 0) {
			return_code = LiveScanDirect.CLS_EnableNFIQ(1);
			System.out.println("the return from CLS_EnableNFIQ was " + return_code);
			if (0 != return_code) {
				System.out.println("terminating...");
				LiveScanDirect.CLS_Terminate();
				System.exit(1);
			}
		}

		System.out.println("capture fp...");
		return_code = LiveScanDirect.CLS_CaptureFP(captureType,captureFP);
		System.out.println("the return from CLS_CaptureFP was " + return_code);
		if (0 != return_code) {
			System.out.println("terminating...");
			LiveScanDirect.CLS_Terminate();
			System.exit(1);
		}

		if (nfiqFP > 0) {
			IntByReference nfiqReference = new IntByReference();
			// The score is read from nfiqReference only when the call returns 0.
			return_code = LiveScanDirect.CLS_GetImageNFIQ(nfiqFP,nfiqReference,impType);
			System.out.println("the return from CLS_GetImageNFIQ was " + return_code);
			if (0 == return_code) {
				System.out.println("nfiq = " + nfiqReference.getValue());
			} else {
				System.out.println("terminating...");
				LiveScanDirect.CLS_Terminate();
				System.exit(1);
			}
		}

		if (firType > 0) {
			PointerByReference bufferReference = new PointerByReference();
			IntByReference bufferLength = new IntByReference();
			return_code = LiveScanDirect.CLS_ExtractFIR381(firType,bufferReference,bufferLength);
			System.out.println("the return from CLS_ExtractFIR381 was " + return_code);
			if (0 == return_code) {
				Pointer bufferPointer = bufferReference.getValue();
				// getByteArray copies bufferLength bytes from native memory into a new Java array.
				// That copy stays valid after CLS_FreeBuffer releases the native buffer.
				ByteBuffer buffer = ByteBuffer.wrap(bufferPointer.getByteArray(0,bufferLength.getValue()));
				buffer.limit(bufferLength.getValue());
				System.out.println("buffer = " + buffer + "; length arg = " + bufferLength.getValue());
				System.out.println("free()ing buffer...");
				return_code = LiveScanDirect.CLS_FreeBuffer(bufferPointer);
				System.out.println("the return from CLS_FreeBuffer was " + return_code);
			} else {
				System.out.println("terminating...");
				LiveScanDirect.CLS_Terminate();
				System.exit(1);
			}
		}

		if (getFP > 0) {
			PointerByReference bufferReference = new PointerByReference();
			IntByReference bufferLength = new IntByReference();
			// The image is requested with the impression type from -i and the format from -s. The
			// same saveType later picks the file extension.
			return_code = LiveScanDirect.CLS_GetImage(impType,getFP,saveType,bufferReference,bufferLength);
			System.out.println("the return from CLS_GetImage was " + return_code);
			if (0 == return_code) {
				Pointer bufferPointer = bufferReference.getValue();
				ByteBuffer buffer = ByteBuffer.wrap(bufferPointer.getByteArray(0,bufferLength.getValue()));
				System.out.println("buffer = " + buffer + "; length arg = " + bufferLength.getValue());
				// The first 128 bytes of the copied image are printed as a quick look at the data.
				byte[] sample = new byte[128];
				System.arraycopy(buffer.array(),0,sample,0,sample.length);
				System.out.println("sample = " + Arrays.toString(sample));
				// dump2File reads the backing array up to limit(), so the whole copied image is
				// written. For example, getFP 3 with saveType 2 produces TX0000001_03.wsq.
				buffer.rewind();
				dump2File(transactionNumber, getFP, buffer, saveType);
				System.out.println("free()ing buffer...");
				// Freeing happens only after the file is written. The write uses the Java copy,
				// not the native buffer.
				return_code = LiveScanDirect.CLS_FreeBuffer(bufferPointer);
				System.out.println("the return from CLS_FreeBuffer was " + return_code);
			} else {
				System.out.println("terminating...");
				LiveScanDirect.CLS_Terminate();
				System.exit(1);
			}
		}

		if (mmfFP > 0) {
			// The caller supplies a fixed 10000-byte buffer, and the native side reports how much
			// of it was used. Only the first buflen bytes are written, for example to
			// TX0000001_05.mmf for finger 5.
			byte[] buffer = new byte[10000];
			IntByReference buflen = new IntByReference();
			return_code = LiveScanDirect.CLS_ExtractMMF(mmfFP,buffer,buflen);
			System.out.println("the return from CLS_ExtractMMF was " + return_code);
			if (0 == return_code) {
				System.out.println("buffer length = " + buflen.getValue());
				dump2MinuFile(transactionNumber, mmfFP, buffer, buflen.getValue(), "mmf");
			} else {
				System.out.println("terminating...");
				LiveScanDirect.CLS_Terminate();
				System.exit(1);
			}
		}

		if (eftsFP > 0) {
			// Same pattern as MMF but with a 2048-byte buffer and the "efts" extension.
			byte[] buffer = new byte[2048];
			IntByReference buflen = new IntByReference();
			return_code = LiveScanDirect.CLS_ExtractEFTS(eftsFP,buffer,buflen);
			System.out.println("the return from CLS_ExtractEFTS was " + return_code);
			if (0 == return_code) {
				System.out.println("buffer length = " + buflen.getValue());
				dump2MinuFile(transactionNumber, eftsFP, buffer, buflen.getValue(), "efts");
			} else {
				System.out.println("terminating...");
				LiveScanDirect.CLS_Terminate();
				System.exit(1);
			}
		}

		// Clear is the last step whose failure leads to exit status 1.
		return_code = LiveScanDirect.CLS_Clear();
		System.out.println("the return from CLS_Clear was " + return_code);
		if (0 != return_code) {
			System.out.println("terminating...");
			LiveScanDirect.CLS_Terminate();
			System.exit(1);
		}

		// Flow status, last error and the terminate result are only printed, never checked. The
		// program exits with 0 once it gets past CLS_Clear.
		return_code = LiveScanDirect.CLS_GetFlowStatus();
		System.out.println("the return from CLS_GetFlowStatus was " + return_code);

		return_code = LiveScanDirect.CLS_GetLastErr();
		System.out.println("the return from CLS_GetLastErr was " + return_code);

		return_code = LiveScanDirect.CLS_Terminate();
		System.out.println("the return from CLS_Terminate was " + return_code);

		System.exit(0);
	}

	private static void usage(Options options) {

		HelpFormatter formatter = new HelpFormatter();
		// Prints the usage text under the fully qualified class name.
		formatter.printHelp(SampleProgram.class.getName(),options);
	}

	/**
	 * Builds the file name as "<trn>_<finger>.<ext>", with the finger zero-padded to two digits:
	 * finger 7 with type 3 gives TX0000001_07.j2k. It then writes the buffer's backing array up to
	 * its limit.
	 */
	private static void dump2File(final String trn, final int finger, final ByteBuffer buffer, final int fileType) {

		String filename = String.format("%s_%02d.%s",trn,finger,getExtension(fileType));
		dumpBuffer(filename, buffer.array(), buffer.limit());
	}

	/**
	 * Creates or overwrites the file relative to the working directory and writes the first length
	 * bytes. An IOException is printed and swallowed, so the caller carries on. The stream is
	 * closed in finally, and any error from close is ignored.
	 */
	private static void dumpBuffer(final String filename, final byte[] buffer, final int length) {

		File f = new File(filename);
		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(f));
			bos.write(buffer,0,length);
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Builds the same "<trn>_<finger>.<ext>" name, but the caller supplies the extension and the
	 * valid byte count.
	 */
	private static void dump2MinuFile(final String trn, final int finger, final byte[] buffer, final int bufferLength, final String extension) {

		String filename = String.format("%s_%02d.%s",trn,finger,extension);
		dumpBuffer(filename, buffer, bufferLength);
	}

	/**
	 * Maps save types 0–3 to img, bmp, wsq and j2k, matching the -s help text. Any other value
	 * prints a warning and returns "unk", so the file is still written, for example as
	 * TX0000001_02.unk.
	 */
	private static String getExtension(int type) {

		String result = "unk";
		switch (type) {
			case 0:
				result = "img";
				break;
			case 1:
				result = "bmp";
				break;
			case 2:
				result = "wsq";
				break;
			case 3:
				result = "j2k";
				break;
			default:
				System.err.println("invalid image save type " + type);
				break;
		}

		return result;
	}
}
