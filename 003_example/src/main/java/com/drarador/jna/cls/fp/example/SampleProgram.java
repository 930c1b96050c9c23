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
import java.util.Formatter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * sample program that walks through a fingerprint capture using the live scan library.
 */
public final class SampleProgram {

    /**
     * initializes the live scan library, captures a fingerprint and then retrieves the requested
     * fingerprint capture related data.
     *
     * @param args
     *         an array possibly including the following:
     * <ul>
     *     <li>"-?"<br>
     *         print help/usage to stdout</li>
     *     <li>"-h"<br>
     *         print help/usage to stdout</li>
     *     <li>"-a &lt;value&gt;"<br>
     *     numeric value of compression algorithm --
     *         <ul>
     *             <li>1 (Uncompressed)</li>
     *             <li>2 (WSQ)</li>
     *         </ul>
     *     to be applied when generating the FIR buffer; 0 is used to indicate no action</li>
     *     <li>"-c &lt;value&gt;"<br>
     *     numeric value of capture type (1 - 9) to be acquired</li>
     *     <li>"-e &lt;value&gt;"<br>
     *     numeric value of EFTS finger position (1 - 10) to be used to generate an EFTS minutiae file;
     *     0 is used to indicate no action</li>
     *     <li>"-f &lt;value&gt;"<br>
     *     numeric value of finger position (1 - 16) to be captured</li>
     *     <li>"-g &lt;value&gt;"<br>
     *         numeric value of finger position (1 - 10) to be retrieved and dumped to a file;
     *         0 is used to indicate no action
     *     </li>
     *     <li>"-i &lt;value&gt;"<br>
     *         numeric value of impression type --
     *         <ul>
     *             <li>0 (Plain)</li>
     *             <li>1 (Roll)</li>
     *             <li>2 (Plain single)</li>
     *             <li>3 (Palm)</li>
     *         </ul>
     *         used in conjunction with NFIQ computation and image retrieval
     *     </li>
     *     <li>"-m &lt;value&gt;"<br>
     *         numeric value of finger position (1 - 10) to be used to generate an MMF
     *         minutiae file; 0 is used to indicate no action
     *     </li>
     *     <li>"-n &lt;value&gt;"<br>
     *         numeric value of finger position (1 - 10) to be used to compute and to display the
     *         NFIQ image quality metric; 0 is used to indicate no action
     *     </li>
     *     <li>"-s &lt;value&gt;"<br>
     *         numeric value of compression algorithm to be applied when saving a retrieved image --
     *         <ul>
     *             <li>0 (Uncompressed)</li>
     *             <li>1 (BMP)</li>
     *             <li>2 (WSQ)</li>
     *             <li>3 (JPEG2000)</li>
     *         </ul>
     *     </li>
     *     <li>"-t &lt;value&gt;"<br>
     *         character string value to be used as the transaction identifier;
     *         default value is "TX0000001"
     *     </li>
     * </ul>
     */
    public static void main(String[] args) {

        // command line arguments
        final Options options = new Options();
        options.addOption("?", false, "help");
        options.addOption("h", false, "help");
        options.addOption("a", true, "FIR compression algorithm (1-uncompressed, 2-WSQ)");
        options.addOption("c", true, "capture type (1 - 9)");
        options.addOption("e", true, "EFTS finger position (1 - 10)");
        options.addOption("f", true, "capture finger position (1 - 16)");
        options.addOption("g", true, "get image finger position (1 - 10)");
        options.addOption("i", true, "impression type (0-plain, 1-roll, 2-plain single, 3-palm)");
        options.addOption("m", true, "MMF finger position (1 - 10)");
        options.addOption("n", true, "NFIQ finger position (1 - 10)");
        options.addOption("s", true, "get image save compression algorithm (0-uncompressed, 1-BMP, 2-WSQ, 3-J2K)");
        options.addOption("t", true, "transaction number");

        // default values
        int fgrPosn = 13;
        int captType = 1;
        String txNumber = "TX0000001";
        int impType = 0;
        int firComp = 0;
        int nfiqFing = 0;
        int getImage = 0;
        int getImageComp = 2;
        int mmfFing = 0;
        int eftsFing = 0;

        // parse options
        final CommandLineParser parser = new PosixParser();
        CommandLine arguments;
        try {
            arguments = parser.parse( options, args );
            // Help is handled before CLS_Initialize, so asking for usage never touches the
            // library.
            if (arguments.hasOption("?") || arguments.hasOption("h")) {
                usage( options );
                return;
            }
            if(arguments.hasOption("a")) {
                // A non-numeric value makes Integer.valueOf throw NumberFormatException, which is
                // handled below. Values are not range-checked here and reach the library as given.
                firComp = Integer.valueOf(arguments.getOptionValue("a"));
            }
            if(arguments.hasOption("c")) {
                captType = Integer.valueOf(arguments.getOptionValue("c"));
            }
            if(arguments.hasOption("e")) {
                eftsFing = Integer.valueOf(arguments.getOptionValue("e"));
            }
            if(arguments.hasOption("f")) {
                fgrPosn = Integer.valueOf(arguments.getOptionValue("f"));
            }
            if(arguments.hasOption("g")) {
                getImage = Integer.valueOf(arguments.getOptionValue("g"));
            }
            if(arguments.hasOption("i")) {
                impType = Integer.valueOf(arguments.getOptionValue("i"));
            }
            if(arguments.hasOption("m")) {
                mmfFing = Integer.valueOf(arguments.getOptionValue("m"));
            }
            if(arguments.hasOption("n")) {
                nfiqFing = Integer.valueOf(arguments.getOptionValue("n"));
            }
            if(arguments.hasOption("s")) {
                getImageComp = Integer.valueOf(arguments.getOptionValue("s"));
            }
            if(arguments.hasOption("t")) {
                txNumber = arguments.getOptionValue("t");
            }
        }
        catch(final ParseException pe) {
            // Exiting here means a bad command line never reaches the library with partly parsed
            // settings.
            pe.printStackTrace(System.err);
            SampleProgram.usage( options );
            System.exit(1);
        }
        catch(final NumberFormatException nfe) {
            nfe.printStackTrace(System.err);
            SampleProgram.usage( options );
            System.exit(1);
        }

        // ===================
        // CLS_Initialize() --
        // ===================
        int ret = LiveScanDirect.CLS_Initialize();
        System.out.println( "the return from CLS_Initialize was " + ret );
        // Every later library call depends on a successful initialize.
        if(0 == ret) {

            // ======================
            // CLS_SetTransNo() --
            // ======================
            ret = LiveScanDirect.CLS_SetTransNo( txNumber );
            System.out.println( "the return from CLS_SetTransNo was " + ret );
            if(0 == ret) {

                // =====================
                // CLS_EnableNFIQ() --
                // =====================
                if( nfiqFing > 0 ) {
                    ret = LiveScanDirect.CLS_EnableNFIQ( 1 );
                    System.out.println( "the return from CLS_EnableNFIQ was " + ret );
                    if(0 != ret) {
                        SampleProgram.bailOnError();
                        return;
                    }
                }

                // ================
                // CLS_CaptureFP() --
                // ================
                System.out.println( "capture fp..." );
                ret = LiveScanDirect.CLS_CaptureFP( captType, fgrPosn );
                System.out.println( "the return from CLS_CaptureFP was " + ret );
                // Any failing step from here on goes through bailOnError, which calls
                // CLS_Terminate and then exits with status 1. The remaining steps and CLS_Clear
                // are skipped.
                if(0 != ret) {
                    SampleProgram.bailOnError();
                    return;
                }
                else {
                    if( nfiqFing > 0 ) {
                        // ===================
                        // CLS_GetImageNFIQ() --
                        // ===================
                        final IntByReference nfiq = new IntByReference();
                        // The quality value comes back through the IntByReference and is read only
                        // when the call returns 0.
                        ret = LiveScanDirect.CLS_GetImageNFIQ( nfiqFing,  //NFIQ finger position (1 - 10)
                                nfiq,
                                impType //impression type
                        );
                        System.out.println( "the return from CLS_GetImageNFIQ was " + ret );
                        if( 0 == ret ) {
                            System.out.println( "nfiq = " + nfiq.getValue() );
                        }
                        else {
                            SampleProgram.bailOnError();
                            return;
                        }
                    }

                    // A value of 0 or below skips FIR extraction entirely, as do the other
                    // per-step options below.
                    if(firComp > 0) {
                        // =======================
                        // CLS_ExtractFIR381() --
                        // =======================
                        final PointerByReference buffer = new PointerByReference();
                        final IntByReference bufferLength = new IntByReference();
                        ret = LiveScanDirect.CLS_ExtractFIR381( firComp, buffer, bufferLength );
                        System.out.println( "the return from CLS_ExtractFIR381 was " + ret );
                        if(0 == ret) {
                            final Pointer ptr = buffer.getValue(); // the actual data
                            // The native buffer is copied into a Java array here, before
                            // CLS_FreeBuffer releases it below, so nothing reads native memory
                            // after the free. The copy holds exactly bufferLength bytes.
                            final ByteBuffer bb = ByteBuffer.wrap(ptr.getByteArray( 0, bufferLength.getValue() ));
                            bb.limit(bufferLength.getValue());
                            // Printing the ByteBuffer shows its position, limit and capacity,
                            // which can be checked against the reported length.
                            System.out.println("buffer = " + bb + "; " + "length arg = " + bufferLength.getValue());
                            System.out.println( "free()ing buffer..." );
                            // A buffer returned through a PointerByReference is released with the
                            // library's own CLS_FreeBuffer, using the same Pointer it handed out.
                            // It is freed only on the success path.
                            ret = LiveScanDirect.CLS_FreeBuffer( ptr ); //ptr is of type Pointer
                            System.out.println( "the return from CLS_FreeBuffer was " + ret );
                        }
                        else {
                            SampleProgram.bailOnError();
                            return;
                        }
                    }

                    if(getImage > 0) {
                        // ====================
                        // CLS_GetImage() --
                        // ====================
                        final PointerByReference imageBuf = new PointerByReference();
                        final IntByReference bufferLength = new IntByReference();
                        // The impression type given with -i is used both here and for the NFIQ
                        // query.
                        ret = LiveScanDirect.CLS_GetImage( impType, // impression type
                                getImage, // finger position (1 - 10)
                                getImageComp, // int compression algorithm
                                imageBuf, // void **
                                bufferLength ); // int *
                        System.out.println( "the return from CLS_GetImage was " + ret );
                        if(0 == ret) {
                            final Pointer ptr = imageBuf.getValue(); // the actual data
                            // The image bytes are copied into the heap before dump2File and
                            // CLS_FreeBuffer, so the file is written from the copy, not from
                            // native memory.
                            final ByteBuffer bb = ByteBuffer.wrap(ptr.getByteArray( 0, bufferLength.getValue() ));
                            System.out.println( "buffer = " + bb + "; " + "length arg = " + bufferLength.getValue() );
                            // The first 128 bytes of the image are printed as a quick look at the
                            // content.
                            final byte[] sample = new byte[128];
                            System.arraycopy( bb.array(), 0, sample, 0, sample.length );
                            System.out.println( "sample = " + Arrays.toString( sample ) );
                            bb.rewind();
                            // dump2File writes from the start of the backing array up to the
                            // limit, so the position does not affect what is written.
                            SampleProgram.dump2File( txNumber, getImage, bb, getImageComp );
                            System.out.println( "free()ing buffer..." );
                            ret = LiveScanDirect.CLS_FreeBuffer( ptr ); //ptr is of type Pointer
                            System.out.println( "the return from CLS_FreeBuffer was " + ret );
                        }
                        else {
                            SampleProgram.bailOnError();
                            return;
                        }
                    }

                    if( mmfFing > 0 ) {
                        // ===================
                        // CLS_ExtractMMF() --
                        // ===================
                        final byte[] pBuf = new byte[10000];
                        final IntByReference bufferLength = new IntByReference();
                        ret = LiveScanDirect.CLS_ExtractMMF(
                                mmfFing, //MMF finger position (1 - 10)
                                pBuf,
                                bufferLength
                        );
                        System.out.println( "the return from CLS_ExtractMMF was " + ret );
                        if(0 == ret) {
                            System.out.println( "buffer length = " + bufferLength.getValue() );
                            SampleProgram.dump2MinuFile(
                                    txNumber,
                                    mmfFing,
                                    pBuf,
                                    bufferLength.getValue(),
                                    "mmf" );
                        }
                        else {
                            SampleProgram.bailOnError();
                            return;
                        }
                    }

                    if( eftsFing > 0 ) {
                        // ===================
                        // CLS_ExtractEFTS() --
                        // ===================
                        final byte[] pBuf = new byte[2048];
                        final IntByReference bufferLength = new IntByReference();
                        ret = LiveScanDirect.CLS_ExtractEFTS(
                                eftsFing, //EFTS finger position (1 - 10)
                                pBuf,
                                bufferLength
                        );
                        System.out.println( "the return from CLS_ExtractEFTS was " + ret );
                        if(0 == ret) {
                            System.out.println( "buffer length = " + bufferLength.getValue() );
                            SampleProgram.dump2MinuFile(
                                    txNumber,
                                    eftsFing,
                                    pBuf,
                                    bufferLength.getValue(),
                                    "efts" );
                        }
                        else {
                            SampleProgram.bailOnError();
                            return;
                        }
                    }
                    // =============
                    // CLS_Clear() --
                    // =============
                    ret = LiveScanDirect.CLS_Clear();
                    System.out.println( "the return from CLS_Clear was " + ret );

                    if(0 != ret) {
                        SampleProgram.bailOnError();
                        return;
                    }
                }
            }
            else {
                SampleProgram.bailOnError();
                return;
            }
        }
        else {
            // Initialization failed, so this exits directly instead of calling bailOnError, and
            // CLS_Terminate is not called.
            System.exit(1);
            return;
        }
        // =================
        // CLS_GetFlowStatus() --
        // =================
        ret = LiveScanDirect.CLS_GetFlowStatus();
        System.out.println( "the return from CLS_GetFlowStatus was " + ret );

        // ===============
        // CLS_GetLastErr() --
        // ===============
        ret = LiveScanDirect.CLS_GetLastErr();
        System.out.println( "the return from CLS_GetLastErr was " + ret );

        // =================
        // CLS_Terminate() --
        // =================
        ret = LiveScanDirect.CLS_Terminate();
        System.out.println( "the return from CLS_Terminate was " + ret );

        // The exit status is 0 whatever CLS_GetFlowStatus, CLS_GetLastErr or CLS_Terminate
        // returned.
        System.exit(0);
    }

    private static void usage(final Options options) {

        // The class name is printed as the command name in the usage line.
        new HelpFormatter().printHelp( SampleProgram.class.getName(), options );
    }

    /**
     * writes an image buffer to a file named after the transaction number, finger position and image type.
     */
    private static void dump2File(final String txNumber, final int fgrPosn, final ByteBuffer b, final int imageComp) {

        final StringBuilder buff = new StringBuilder(txNumber);
        buff.append("_");
        final Formatter f0 = new Formatter(buff);
        // The finger position is zero-padded to two digits and the dot comes before the extension.
        // For example, "TX0000001", finger 2 and compression 2 give "TX0000001_02.wsq", while
        // finger 12 gives "..._12.wsq".
        f0.format("%02d.", fgrPosn);
        // Closing a Formatter closes its destination only if that destination is Closeable. A
        // StringBuilder is not, so buff can still be appended to afterwards.
        f0.close();
        buff.append(SampleProgram.getExtension(imageComp));
        final String path = buff.toString();
        // The whole array up to its limit is passed, which here equals the returned image length.
        dumpBuffer( path, b.array(), b.limit() );
    }

    private static void dumpBuffer(final String path, final byte[] array, final int limit) {

        final File file = new File(path);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream( new FileOutputStream(file) );
            // Only the first limit bytes of the array are written, so unused space after the
            // reported length never reaches the file.
            bos.write(array, 0, limit);
            bos.flush();
        }
        catch(final IOException ioe) {
            // Write errors are printed and then swallowed. The caller still frees its buffer and
            // carries on with the next step.
            ioe.printStackTrace( System.err );
        }
        finally {
            try {
                if( null != bos ) {
                    bos.close();
                }
            }
            catch(final IOException ioe) {
                // failed to close
            }
        }
    }

    /**
     * writes a minutiae buffer to a file named after the transaction number, finger position and minutiae type.
     */
    private static void dump2MinuFile(final String txNumber, final int fgrPosn, final byte[] pBuf, final int length, final String type) {

        final StringBuilder buff = new StringBuilder(txNumber);
        buff.append("_");
        final Formatter f0 = new Formatter(buff);
        f0.format("%02d.", fgrPosn);
        f0.close();
        buff.append(type);
        final String path = buff.toString();
        dumpBuffer( path, pBuf, length );
    }

    /**
     * maps an image save compression algorithm to a file extension.
     */
    private static String getExtension(final int imageComp) {

        // An unrecognised compression code still produces a file, with the "unk" extension and a
        // warning on stderr.
        String retVal = "unk";
        switch(imageComp) {
            case 0:
                retVal = "img";
                break;
            case 1:
                retVal = "bmp";
                break;
            case 2:
                retVal = "wsq";
                break;
            case 3:
                retVal = "j2k";
                break;
            default:
                System.err.println("invalid image save type " + imageComp);
                break;
        }
        return retVal;
    }

    /**
     * error handler
     */
    private static void bailOnError() {

        // This runs after a failing call's return value has been printed.
        System.out.println( "terminating..." );
        // The return value of CLS_Terminate is not checked. The exit status is 1 either way.
        LiveScanDirect.CLS_Terminate();
        System.exit(1);
    }
}
