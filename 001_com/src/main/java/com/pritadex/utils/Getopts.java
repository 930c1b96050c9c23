/*
 * Fills a string map of settings from argument arrays or key=value files, writes it back, and
 * performs HTTP requests. The httpPerform overloads chain from host and port pieces to a URL and
 * then to the one method that opens the connection. httpSendFile, httpGetContent and httpJsonPost
 * only choose the content type and body. httpJsonPost also parses the reply into a JSONArray.
 * Errors are reported on stderr or through Verbosity, and any status other than 200 yields null.
 */
package com.pritadex.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Help parsing the command line.
 * This technique uses a ini file in a preformatted way.
 */
public class Getopts {

    /**
     * Reads args as consecutive key/value pairs; a trailing odd element is ignored, so
     * {"a","1","b"} stores only a=1, and later duplicates overwrite earlier ones.
     */
    public static void parseStringArray(HashMap<String, String> conf, String[] args) {

        for (int i = 0; (i+1) < args.length; i += 2) {
            conf.put(args[i], args[i+1]);
        } // for
    } // parseStringArray

    public static void parseCommandLine(HashMap<String, String> conf, String[] args) {

        // Same pairing, but only keys starting with "--" are kept, stripped of it:
        // {"--dpi","500","x","y"} stores dpi=500, and a flag must sit at an even index.
        for (int i = 0; (i+1) < args.length; i += 2) {
            if (args[i].startsWith("--"))
                conf.put(args[i].substring(2), args[i+1]);
        } // for
    } // parseCommandLine

    /**
     * Only keys already present in conf are updated, so conf must first be seeded with defaults;
     * unknown keys in the file are ignored.
     */
    public static void parseIniFile(HashMap<String, String> conf, String fname) {

        try {
            BufferedReader br = new BufferedReader(new FileReader(fname));
            String line = null;

            while ((line = br.readLine()) != null) {
                int index = line.indexOf("=");

                // Skips lines with no '=' or with '=' first (an empty key), which also skips the
                // header that saveIniFile writes.
                if (index < 1)
                    continue;

                // Splits at the first '=', so the value may contain '='; nothing is trimmed, so
                // "dpi = 500" gives key "dpi ".
                String key = line.substring(0, index);
                String val = line.substring(index + 1);

                if (!conf.containsKey(key))
                    continue;

                conf.put(key, val);
            } // while

            br.close();

        } catch(FileNotFoundException x) {
            System.err.println("Falha ao tentar abrir: '"+fname+"'.");
        } catch(IOException x) {
            System.err.println("Falha ao tentar ler: '"+fname+"'.");
        } // try
    } // parseIniFile


    public static void saveIniFile(HashMap<String, String> conf, String fname) throws IOException {

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        BufferedWriter f = new BufferedWriter(new FileWriter(fname));

        f.write("# Gerado em "); f.write(fmt.format(new Date())); f.newLine();
        f.newLine();

        // Lines follow HashMap iteration order, not insertion order.
        for (Map.Entry i : conf.entrySet()) {
            f.write(i.getKey().toString() + "=" + i.getValue().toString());
            f.newLine();
        } // for

        f.close();
    } // saveIniFile

    public static int getIntValue(HashMap<String, String> conf, String key) {

        // A missing key and an unparsable value both give 0, so callers cannot tell them from a
        // stored 0.
        int value = 0;

        if (!conf.containsKey(key))
            return value;

        try {
            value = Integer.parseInt(conf.get(key));
        } catch (NumberFormatException x) {

        } // try

        return value;
    } // getIntValue


    public static String httpPerform(Verbosity v, String host, String port, String path, String query, String breakline, String contentType, byte post[])
    throws IOException {

        String protocol = "http";

        // Only port "443" selects https; every other port uses http.
        if (port.equals("443"))
            protocol = "https";

        return httpPerform(v, protocol, host, port, path, query, breakline, contentType, post);
    } // httpPerform


    public static String httpPerform(Verbosity v, String protocol, String host, String port, String path, String query, String breakline, String contentType, byte post[])
    throws IOException {

        String url = protocol+"://"+host+":"+port+"/"+path+"?"+query;

        return httpPerform(v, new URL(url), breakline, contentType, post);
    } // httpPerform

    /**
    * Gets the content of the given URL.
    * @param url The URL.
    * @return The content of the response, or null if the status is not 200.
    */
    public static String httpPerform(Verbosity v, URL url, String breakline, String contentType, byte post[])
    throws IOException {

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        // Connecting may take 5 seconds and each read up to 60 seconds.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "pritaDex SIIN");
        conn.setRequestProperty("Content-Type", contentType);

        // A null body means GET; otherwise the body is written with an explicit Content-Length
        // before the status is read.
        if (post == null) {
            conn.setRequestMethod("GET");
        } else {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", ""+post.length);
            conn.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(post);
            dos.flush();
            dos.close();
        } // if

        int status = conn.getResponseCode();
        // The body is read before the status check; HttpURLConnection's getInputStream throws
        // IOException for statuses of 400 and above, so the null branch is reached only by other
        // non-200 codes such as 204.
        String str = getHTTPResponse(conn, breakline);

        if (status != 200) {
            v.verboseERROR("Falha ao tentar acessar: "+url+" ("+status+")");
            str = null;
        } // if

        conn.disconnect();

        return str;
    } // httpPerform

    public static String httpSendFile(Verbosity v, String host, String port, String path, String query, String breakline, byte file[])
    throws IOException {

        return httpPerform(v, host, port, path, query, breakline, "multipart/form-data", file);
    } // httpSendFile

    public static String httpSendFile(Verbosity v, URL url, String breakline, byte file[])
    throws IOException {

        return httpPerform(v, url, breakline, "multipart/form-data", file);
    } // httpSendFile

    public static String httpGetContent(Verbosity v, String host, String port, String path, String query, String breakline)
    throws IOException {

        return httpPerform(v, host, port, path, query, breakline, "application/x-www-form-urlencoded", null);
    } // httpGetContent

    public static String httpGetContent(Verbosity v, URL url, String breakline)
    throws IOException {

        return httpPerform(v, url, breakline, "application/x-www-form-urlencoded", null);
    } // httpGetContent

    public static JSONArray httpJsonPost(Verbosity v, String host, String port, String path, String query, String json)
    throws IOException {

        String protocol = "http";

        if (port.equals("443"))
            protocol = "https";

        String url = protocol+"://"+host+":"+port+"/"+path+"?"+query;

        return httpJsonPost(v, new URL(url), json);
    } // httpJsonPost

    /**
     * A null json leaves bytes null, so the request becomes a GET; a null breakline joins reply
     * lines with nothing between them.
     */
    public static JSONArray httpJsonPost(Verbosity v, URL url, String json)
    throws IOException {

        JSONArray jarray = null;
        JSONParser parser = null;
        byte[] bytes = null;

        if (json != null)
            bytes = json.getBytes();

        String ret = Getopts.httpPerform(v, url, null, "application/json", bytes);

        if (ret == null)
            return null;

        // Single quotes become spaces before parsing.
        ret = ret.replaceAll("'", " ");
        parser = new JSONParser();

        try {
            Object o = parser.parse(ret);

            // A single object is wrapped, so callers always get an array; a reply that is not
            // valid JSON comes back as a one-element array holding the raw text.
            if (o instanceof JSONObject) {
                jarray = new JSONArray();
                jarray.add(o);
            } else {
                jarray = (JSONArray)o;
            } // if

        } catch (NumberFormatException x) {
            // On this path jarray stays null, so null is returned once verboseFATAL returns.
            v.verboseFATAL("Falha: '"+x.getMessage()+"'\nResponse: '"+ret+"'");
        } catch (ParseException x) {
			jarray = new JSONArray();
			jarray.add(ret);
		} // try

        return jarray;
    } // httpJsonPost

    public static JSONArray httpGetJSON(Verbosity v, String host, String port, String path, String query)
    throws IOException {

        return httpJsonPost(v, host, port, path, query, null);
    } // httpGetJSON

    /**
     * readLine drops line terminators and breakline is added after every line, including the last:
     * "a\nb" with "\n" gives "a\nb\n".
     */
    public static String getHTTPResponse(HttpURLConnection conn, String breakline)
    throws IOException {

        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuffer buff = new StringBuffer();
        String line = null;

        while ((line = rd.readLine()) != null) {

            buff.append(line);

            if (breakline != null)
                buff.append(breakline);
        } // while

        rd.close();

        return buff.toString();
    } // getHTTPResponse
} // Getopts
