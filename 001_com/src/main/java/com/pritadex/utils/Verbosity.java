/*
 * Verbosity is an abstract Producer that formats, filters and broadcasts log messages. verbose_in
 * prefixes each message with the runtime class name and id. It prints the line through println
 * only when the instance level is at least the message level. It always passes the line to
 * verboseAll, which writes to every socket client held in the static map. serverRun fills that map
 * from a blocking accept loop, and both sides share the Verbosity.class monitor. println prefers
 * the native verboseC and falls back to timestamped standard output when the library is not
 * linked.
 */
package com.pritadex.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Verbosity extends Producer {

    /**
     * Levels are ordered integers: a message of level n is printed only when the instance level is
     * greater than or equal to n, so verbose (NONE) prints at any non-negative level and DEBUG
     * prints only at DEBUG or higher.
     */
    public static final int NONE  = 0;  //<! Silêncio - Nenhuma mensagem apresentada
    public static final int FATAL = 1;  //<! Falhas fatais que devem encerrar imediatamente o sistema
    public static final int ERROR = 2;  //<! Erros que devem ser informados
    public static final int WARN  = 3;  //<! Avisos vitais ao bom funcionamento do sistema
    public static final int INFO  = 4;  //<! Estado atual
    public static final int DEBUG = 5;  //<! Informações para debugagem

    /**************************************************************************
     * Atributos do servidor de log via socket                                *
     **************************************************************************/
    private static ServerSocket          ssock          = null;
    /**
     * Stays null until serverRun opens its port; while null, verboseAll returns 0 and sends
     * nothing. Entries map each accepted socket to the stream that verboseAll writes to.
     */
    public  static HashMap<Socket, DataOutputStream>     clients        = null;
    private static boolean               enableFileLog  = false;

    /**
     * Nível de verbosidade iniciado com NONE
     */
    private int verbosity = Verbosity.NONE;
    private String id = "";

    /**
     * Replaces the NONE field initializer with INFO; the (long[], String[]) constructor does not,
     * so it keeps NONE.
     */
    public Verbosity(){
        // Caso não seja especificado um nível de vebosidade
        // usamos INFO
        this.verbosity = Verbosity.INFO;
    }
    public Verbosity(long[] values, String[] str) {
        super(values, str);
    }

    public Verbosity(int level) {
        this.verbosity = level;
    }
    
    /**
     * Returns the length of the formatted line from verbose_in, not the value returned by the
     * Producer call.
     */
    @Override
    public int sendMessage(int n, String msg){
        super.sendMessage(n, msg);
        return verbose_in(msg, n);
    }

    //<! Usa JNI para utilizar dependência com mais de uma classe (atomic)
    public static void println(String msg) {
        // The timestamp is used only by the fallback path below.
        Date now = new Date();

        try {
            // If the native library was never loaded, this throws UnsatisfiedLinkError and output
            // goes to System.out instead, which may be a file after enableFileOutput.
            Verbosity.verboseC(msg + "\n");
        }
        catch(UnsatisfiedLinkError e){
            System.out.print(now + "|");
            System.out.println(msg);
        }
    }
    //<! Dependência atomic com println
    native public static synchronized void verboseC(String msg);

    //<! Formata a mensagem, imprime se o nível permitir e envia aos clientes
    private int verbose_in(String msg, int n) {
        String str;
        int    size;

        // For id "A" and message "hi", the line becomes "|<fully qualified class name>|A| hi"; the
        // returned size counts this prefix.
        str = this.getClass().getName() + "|" + this.id;
        str = "|" + str + "| " + msg;
        size = str.length();

        if (this.verbosity >= n) {
            Verbosity.println(str);
        }
        // The broadcast ignores the level check, so socket clients receive DEBUG lines even when
        // local printing filters them out.
        verboseAll(str);

        return size;
    }

    public int verbose(String msg) {
        return Verbosity.this.verbose_in(msg, NONE);
    }
    public int verboseFATAL(String msg) {
        return Verbosity.this.verbose_in(msg, FATAL);
    }
    public int verboseERROR(String msg) {
        return Verbosity.this.verbose_in(msg, ERROR);
    }    
    public int verboseWARN(String msg) {
        return Verbosity.this.verbose_in(msg, WARN);
    }
    public int verboseINFO(String msg){
        return Verbosity.this.verbose_in(msg, INFO);
    }

    public int verboseDEBUG(String msg){
        return Verbosity.this.verbose_in(msg, DEBUG);
    }
    /**
     * The data goes through hexlog as a second message, and the result is the sum of both
     * formatted lengths.
     */
    public int verboseDEBUG(String msg, byte[] data){
        return Verbosity.this.verbose_in(msg, DEBUG)
              +Verbosity.this.verbose_in(Verbosity.hexlog(data), DEBUG);
    }

    public int getLevel(){
        return this.verbosity;
    }
    public void setLevel(int lvl){
        this.verbosity = lvl;
    }

    public void setId(String id){
        this.id = id;
    }
    public static void enableFileOutput(String path) {

        try {

            File flog = new File(path);

            if(!flog.exists())
                flog.createNewFile();

            // Opens the file in append mode and sends both standard streams to it. enableFileLog
            // is set only if this succeeds; on an exception the streams stay unchanged.
            PrintStream  ps = new PrintStream(new FileOutputStream(path, true));
            System.setOut(ps);
            System.setErr(ps);
            enableFileLog = true;
        }
        catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
    }
    //<! Enviando mensagem para todos os sockets em clients
    private static synchronized int verboseAll(String msg){

        // co marks that writing to the current client failed. It is reset after handling so the
        // next client is not closed as well.
        boolean  co   = false;
        int      id   = 0;

        if(clients == null) return 0;

        // Removal goes through the iterator so the map can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator i = clients.entrySet().iterator();

        while (i.hasNext()) {

            Map.Entry              pairs = (Map.Entry)i.next();
            Socket                 cl    = (Socket)pairs.getKey();
            DataOutputStream       DOS   = (DataOutputStream)pairs.getValue();

            try {
                DOS.writeBytes(msg);
                DOS.writeBytes("\r\n");
                DOS.flush();
            }
            catch (java.io.IOException e){
                co = true;
            }
            if(co){
                try{
                    DOS.close();
                    cl.close();
                    i.remove();

                    Verbosity.println("Client closed. Total: "+clients.size());
                }
                catch(java.io.IOException e){}
                co = false;
            }
            id++;
        }
        // Counts every client visited, including ones closed and removed on this pass.
        return id;
    }

    /**
     * Executa um servidor socket na porta especificada<br>
     * Run a socket server on the specified port<br>
     * @param port porta || port number
     * @return resultado da operação || result of the operation
     */
    public static boolean serverRun(int port) {
        // The caller blocks in the accept loop until accept throws. Afterwards the socket is
        // closed and ssock is cleared so a later call can start a new server, and the result is
        // still true.
        boolean  enable = true;

        // A second call while a server is running returns true at once instead of blocking.
        if(ssock != null)
            return true;

        if (Verbosity.checkPort(port)) {

            try {
                ssock = new ServerSocket(port);
            } catch (java.io.IOException e) {
                Verbosity.println("(Verbosity) Falha ao tentar abrir porta: "+port);
                return false;
            }

            clients = new HashMap<Socket, DataOutputStream>();

            Verbosity.println("(Verbosity) Server running on port: "+port);

            while(enable){
                try {
                    Socket cl = ssock.accept();
                    // Same monitor as the static synchronized verboseAll, so adding a client never
                    // overlaps a broadcast.
                    synchronized (Verbosity.class) {
                        clients.put(cl, new DataOutputStream(cl.getOutputStream()));
                    }

                    Verbosity.println("Client connected. Total: "+clients.size());
                }
                catch (java.io.IOException e){
                    enable = false;
                    Verbosity.println("(Verbosity) Falha socket.");
                }
            }
            try {
                ssock.close();
            } catch (java.io.IOException e) {
            }
            ssock = null;
            return true;
        }
        Verbosity.println("(Verbosity) Falha ao tentar abrir porta: "+port);
        return false;
    }

    public static boolean checkPort(int port){

        ServerSocket ssock = null;

        try {
            ssock = new ServerSocket(port);
            ssock.close();
        }
        catch(IOException e){
            Verbosity.println("(Verbosity) Porta indisponivel: "+port);
            return false;
        }
        return true;
    }

    /**
     * Método para captura de vetores de bytes e transformação em uma
     * string imprimível.<br>
     * Method of capturing arrays of bytes and transform into a 
     * printable string.<br>
     * @param buf --
     * @return String
     */
    public static String hexlog(byte[] buf){

        // Output is a header with the byte count, then rows of up to 16 hex bytes followed by
        // their ASCII form; bytes outside 0x20–0x7E appear as '.'.
        StringBuffer hex = new StringBuffer(buf.length + " bytes\n");
        int alpha_max = 16;
        int size = buf.length;
        // Quantidade de bytes da última linha (linha completa se não houver resto)
        int shift = size > 0 ? alpha_max : 0;
        int padding = 0;
        int  i = 0;
        char[] alpha = new char[alpha_max];

        for (i = 0; i < size; i++) {
            // Each time a new row starts, the ASCII column for the 16 bytes just written is
            // appended first.
            if (i > 0 && (i % alpha_max) == 0) {
                for (int j = 0; j < alpha_max; j++) {
                    if(buf[i - alpha_max + j] >= 0x20 && buf[i - alpha_max + j] <= 0x7E)
                        alpha[j] = (char) buf[i - alpha_max + j];
                    else
                        alpha[j] = '.';
                }
                hex.append("    " + new String(alpha) + "\n");
            }
            hex.append(String.format("%02X ", buf[i]));
        }

        // Example with 20 bytes: the row for bytes 0–15 is closed at i=16, and the loop ends at
        // i=20. Then 20 % 16 = 4, so padding is 12 and shift is 4. With 32 bytes the remainder is
        // 0, so shift stays 16 and the final full row gets its ASCII column here.
        if ((i % alpha_max) != 0){
            padding = alpha_max - (i % alpha_max);
            shift = (i % alpha_max);
        }

        // Three spaces per missing byte keep the ASCII column of a short last row aligned with the
        // full rows.
        if(padding > 0){
            for (int j = 0; j < padding; j++) {
                hex.append("   ");
            }
        }
        for (int j = 0; j < shift; j++) {
            if(buf[i + (-shift + j)] >= 0x20 && buf[i + (-shift + j)] <= 0x7E)
                alpha[j] = (char) buf[i + (-shift + j)];
            else
                alpha[j] = '.';
        }
        // Only the first shift characters are used, because alpha still holds characters from the
        // previous row. For an empty buffer, shift is 0 and just a blank column line is appended.
        hex.append("    " + new String(alpha, 0, shift) + "\n");
        return hex.toString();
    }
}
