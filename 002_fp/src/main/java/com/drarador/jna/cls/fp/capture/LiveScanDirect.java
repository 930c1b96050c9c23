/*
 * Binds each static native method here to the same-named function in the native capture library
 * through JNA direct mapping, so a Java call goes straight to native code with no interface proxy.
 * Every function returns an int status, which the sample program treats as success only when it is
 * zero. Results come back through IntByReference or PointerByReference out-parameters, or through
 * byte arrays the caller allocates.
 */
package com.drarador.jna.cls.fp.capture;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class LiveScanDirect {

	static {
		// Runs once when the class is first initialized, before any native method can be called.
		// If the library cannot be found or loaded, the error surfaces here.
		Native.register("CLSFPCaptureDLL");
	}

	public static native int CLS_Initialize();

	public static native int CLS_Terminate();

	public static native int CLS_SetTransNo(String transactionNumber);

	public static native int CLS_Clear();

	public static native int CLS_CaptureFP(int captureType, int fingerPosition);

	public static native int CLS_Capture(int captureType);

	public static native int CLS_GetLastErr();

	public static native int CLS_SaveAllImages(int impressionType, String path, int imageSaveType, boolean firstFlag, boolean secondFlag);

	public static native int CLS_GetFlowStatus();

	/**
	 * The caller owns and sizes the array. The native side fills it and reports the byte count
	 * through bufferLength.
	 */
	public static native int CLS_ExtractMMF(int fingerPosition, byte[] buffer, IntByReference bufferLength);

	public static native int CLS_GetImageNFIQ(int fingerPosition, IntByReference nfiq, int impressionType);

	/**
	 * The native side allocates the returned buffer. The caller must copy it out and then hand the
	 * pointer back to CLS_FreeBuffer.
	 */
	public static native int CLS_ExtractFIR381(int compressionAlgorithm, PointerByReference buffer, IntByReference bufferLength);

	public static native int CLS_ExtractFMR378(PointerByReference buffer, IntByReference bufferLength);

	public static native int CLS_EnableManualCut(int enable);

	public static native int CLS_EnableNFIQ(int enable);

	public static native int CLS_ExtractEFTS(int fingerPosition, byte[] buffer, IntByReference bufferLength);

	public static native int CLS_SetLanguage(int language);

	public static native int CLS_ShowTPCard(int show);

	public static native int CLS_GetImageSize(int fingerPosition, IntByReference width, IntByReference height, int impressionType);

	public static native int CLS_GetImageQuality(int fingerPosition, IntByReference quality, int impressionType);

	public static native int CLS_GetImageSegInfo(int fingerPosition, IntByReference left, IntByReference top, IntByReference right, IntByReference bottom);

	public static native int CLS_GetImageException(int fingerPosition, IntByReference exception);

	/**
	 * Same ownership rule as CLS_ExtractFIR381: the buffer returned through the reference must be
	 * released with CLS_FreeBuffer.
	 */
	public static native int CLS_GetImage(int impressionType, int fingerPosition, int imageSaveType, PointerByReference buffer, IntByReference bufferLength);

	public static native int CLS_FreeBuffer(Pointer buffer);
}
