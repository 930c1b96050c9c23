package com.pritadex.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Utilitários diversos || Miscellaneous utilities
 *
 */
public class Util {

    /**
     * Método para recuperar informações do ambiente de execução<br>
     * Method to retrieve information from the runtime environment<br>
     * @return JSONObject
     */
    public static JSONObject getInfo() {
        JSONObject info = new JSONObject();
        JSONArray ifaces = new JSONArray();
        
        info.put("unixtime", (new Date()).getTime()/1000);
        info.put("model", System.getProperty("os.arch"));
        info.put("vendor", System.getProperty("java.vm.name"));
        info.put("so", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        info.put("ifaces", ifaces);
        try {
            info.put("hostname", InetAddress.getLocalHost().getHostName());
            
            for (NetworkInterface ntf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac;
                String hex = "";

                mac = ntf.getHardwareAddress();
                JSONObject iface = new JSONObject();
                ifaces.add(iface);

                if (mac != null) {
                    for (int i = 0; i < mac.length; i++) {
                        hex += String.format("%02X", mac[i]);
                    }
                    info.put("macaddress", hex);
                    info.put("id", hex);

                    hex = String.format("%02X", mac[0]);
                    for (int i = 1; i < mac.length; i++) {
                        hex += String.format(":%02X", mac[i]);
                    }
                }
                iface.put("macaddress", hex);
                iface.put("display", ntf.getDisplayName());
                iface.put("name", ntf.getName());
                
                for (InetAddress addr : Collections.list(ntf.getInetAddresses())) {

                    if (addr.toString().indexOf(":") > 0) {
                        continue;
                    }
                    iface.put("ip", addr.toString().substring(1));
                }
            }
            return info;
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Retorna a instância do obj JSONObject com valores presentes em kvs<br>
     * Returns the instance of JSONObject obj with values from kvs<br>
     * A -> B
     * @param obj ---
     * @param kvs key/valor de acesso || key/value
     */
    public static void fillObject(JSONObject obj, String[] kvs){

        if(obj == null || kvs == null) return;

        for(int i=0; (i+1) < kvs.length; i+=2) {

            if(!obj.containsKey(kvs[i]))
                obj.put(kvs[i], kvs[i+1]);
        }
    }

    /**
     * Retorna a instância de um vetor de strings preenchido com valores extraídos do obj JSONObject 
     * ou valores fornecidos em vals<br>
     * Returns the instance of a string array filled with values extracted from the JSONObject 
     * obj or values provided in vals<br>
     *     B -> A
     * @param obj ---
     * @param keys chave de acesso || key
     * @param vals array fallback || fallback array
     * @return String[]
     */
    public static String[] fillStringArray(JSONObject obj, String[] keys, String[] vals) {

        if (keys == null)
            return null;
        
        int v = 0;  // próximo valor de vals a ser utilizado como fallback
        String val = "";
        int valslen = 0;
        
        if(vals != null) valslen = vals.length;
        String[] res = new String[keys.length];
        
        for (int i = 0; i < keys.length && i < res.length; i++) {

            if (keys[i] == null) {
                /* Se for informado um item nulo não pesquisamos o obj e utilizamos vals */
                if (v < valslen) {
                    res[i] = vals[v++];
                } else {
                    res[i] = "";
                }

                continue;
            }
            val = "";
            if (obj.containsKey(keys[i])) {

                val = (String) obj.get(keys[i]);
                if (val == null) {
                    val = "";
                }
            }
            res[i] = val;
        }
        return res;
    }

    /**
     * Recupera uma string do argumento especificado e converte em um vetor
     * de bytes. Se a key não tiver valor, não existir ou não for um valor
     * hexadecimal válido, getBytesFromArgs retorna null.<br>
     * Retrieves a string from the specified argument and converts it into a 
     * byte vector. If the key has no value, does not exist or is not a valid 
     * hexadecimal value, getBytesFromArgs returns null.
     * @param args argumentos da aplicação || application arguments
     * @param key argumento a ser pesquisado || argument to be searched
     * @return byte[]
     */
    public static byte[] getBytesFromArgs(String args[], String key) {
        String value = getValueFromArgs(args, key);

        if (value == null) {
            return null;
        }
        return hex2byte(value);
    }

    /**
     * Recupera uma string do argumento especificado e converte em um double. 
     * Se a key não tiver valor, não existir ou não for um valor
     * decimal válido, getDoubleFromArgs retorna 0.<br>
     * Retrieves a string from the specified argument and converts it to a 
     * double. If the key has no value, does not exist or is not a valid decimal 
     * value, getDoubleFromArgs returns 0.
     * @param args argumentos da aplicação || application arguments
     * @param key argumento a ser pesquisado || argument to be searched
     * @return double
     */
    public static double getDoubleFromArgs(String[] args, String key) {
        String value = getValueFromArgs(args, key);

        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Recupera uma string do argumento especificado e converte em um int. 
     * Se a key não tiver valor, não existir ou não for um valor
     * decimal válido, getIntFromArgs retorna 0.<br>        
     * Retrieves a string from the specified argument and converts it to an 
     * int. If the key has no value, does not exist or is not a valid decimal 
     * value, getIntFromArgs returns 0.<br>
     * @param args argumentos da aplicação || application arguments
     * @param key argumento a ser pesquisado || argument to be searched
     * @return int
     */
    public static int getIntFromArgs(String[] args, String key){
        String value = getValueFromArgs(args, key);
        
        if(value == null) return 0;
        try{
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e){
            return 0;
        }
    }

    /**
     * Recupera o elemento presente à direita da key(pair.left) <br>
     * Retrieves the element present to the right of the key (pair.left) <br>
     * @param args ---
     * @param key ---
     * @return String
     */
    public static String getValueFromArgs(String args[], String key) {

        if (args == null) {
            return null;
        }
        if (key == null) {
            return null;
        }
        /* Chaves de acesso presentes em um vetor de strings sempre serão
           pares, onde o elemento ímpar conterá o dado e o elemento par sua chave.
           A -> chave , B -> valor <BR>
           onde [i] é a chave e [i+1] o valor, com i sempre par<br>

            0   1   2   3   4   5   6   7   8   9
           [A | B | A | B | A | B | A | B | A | B] */
        for (int i = 0; (i + 1) < args.length; i += 2) {

            if (args[i].equals(key)) {
                /* Retornamos pair.rigth que é o conteúdo do parâmetro */
                return args[i + 1];
            }
        }

        return null;
    }

    /**
     * Método para carregar bibliotecas nativas.<br>
     * Method for loading native libraries<br>
     *
     * @param config objeto cuja chave "library" determina qual biblioteca deve ser carregada ||
     *               object whose "library" key determines which library to load
     * @return retorna carregou ou não || returns loaded or not
     * @throws UnsatisfiedLinkError biblioteca não encontrada || library not found
     */
    public static boolean loadLibrary(JSONObject config) throws UnsatisfiedLinkError {

        if (config != null && config.containsKey("library")) {
            System.loadLibrary(config.get("library").toString());
            return true;
        }
        Verbosity.println("library indefinida.");
        return false;
    }

    /**
     * Recupera o texto existente em um arquivo.|| Retrieves the text in a file.
     *
     * @param path caminho e nome do arquivo || path and name of the file
     * @return conteúdo do arquivo || file content
     */
    public static String getContent(String path) {

        InputStream  i    = null;
        String       data = null;

        try {

            i    = new FileInputStream(path);
            data = Util.getContent(i);
            i.close();
        }
        catch (FileNotFoundException ex) {
            System.err.println("Arquivo nao encontrado: '"+path+"'");
        }
        catch (IOException ex){
            System.err.println("Falha ao tentar ler: "+path);
        }
        return data;
    }

    /**
     * Retorna o conteúdo na stream fornecida.
     *
     * @param i InputStream a ser lida
     * @return String com stream lida
     */
    public static String getContent(InputStream i){

        BufferedReader br   = null;
        String buf          = "";
        StringBuilder sb    = new StringBuilder();
        String data         = null;

        try{

            br = new BufferedReader(new InputStreamReader(i));

            buf = br.readLine();
            while (buf != null) {
                sb.append(buf).append("\n");
                buf = br.readLine();
            }
            br.close();
            data = sb.toString();
        }
        catch(IOException e){
            System.err.println("Falha ao tentar ler stream.");
        }
        return data;
    }

    /**
     * Método auxiliar para ler o conteúdo retornado por uma conexão
     * aberta por sendPOST
     *
     * @param conn conexão || connection
     * @param separator texto adicionado após cada linha lida ou null
     * @return String
     * @throws IOException falha na leitura || read failure
     */
    public static String getResponse(HttpURLConnection conn, String separator) throws IOException {

        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuffer response = new StringBuffer();

        for(String res = br.readLine(); res != null; res = br.readLine()){

            response.append(res);

            if(separator != null)
                response.append(separator);
        }
        br.close();
        return response.toString();
    }

    /**
     * Método auxiliar para realizar chamada usando o método POST
     * com dados codificados como application/x-www-form-urlencoded<br>
     * Auxiliary method to perform call using the POST method<br>
     * with data encoded as application/x-www-form-urlencoded
     *
     * @param v       verbosidade || verbosity
     * @param url     ---
     * @param data    pares chave/valor a serem enviados || key/value pairs to be sent
     * @return String com resposta || string with response
     */
    public static String sendFORM(Verbosity v, URL url, String[] data) {

        String queryString = null;

        if(data == null)
            return Util.sendPOST(v, url, null, "application/x-www-form-urlencoded");

        queryString = "";
        try{
            for (int i = 0; (i + 1) < data.length; i += 2) {
                if (i > 0) {
                    queryString += "&";
                }
                queryString += URLEncoder.encode(data[i], StandardCharsets.UTF_8.toString());
                queryString += "=";
                queryString += URLEncoder.encode(data[i+1], StandardCharsets.UTF_8.toString());
            }
        } catch (UnsupportedEncodingException e) {
            v.verboseERROR(e.getMessage());
            return null;
        }
        return Util.sendPOST(v, url, queryString.getBytes(), "application/x-www-form-urlencoded");
    }

    /**
     * Método auxiliar para realizar chamadas usando o método POST<br>
     * Auxiliary method to perform calls using the POST method<br>
     * @param v       verbosidade || verbosity
     * @param url     endereço || address
     * @param data    vetor de bytes a ser enviado (null usa GET) || array of bytes to be sent (null uses GET)
     * @param mime    tipo MIME || MIME type
     * @return string com a página ou null em caso de falhas || string with the page or 
     *         null in case of errors
     */
    public static String sendPOST(Verbosity v, URL url, byte[] data, String mime) {

        HttpURLConnection      conn   = null;
        String                 res    = null;
        int                    code   = 0;

        try {
            useDefaultSSL();
        }
        catch(Exception e) {

            v.verboseFATAL(e.getMessage());
            return null;
        }

        try {
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            
            conn.setRequestProperty("User-Agent", "pritaDex SIIN");
            conn.setRequestProperty("Content-Type", mime);

            if(data == null) {

                conn.setRequestMethod("GET");
            }
            else {

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length",""+data.length);
                conn.setDoOutput(true);

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(data);
                out.flush();
                out.close();
            }
            code = conn.getResponseCode();
            res  = getResponse(conn, "\n");

            if (code != HttpURLConnection.HTTP_OK) {

                v.verboseERROR("Falha ao tentar acessar: " + url + " (" + code + ")");
                res = null;
            }
            conn.disconnect();
        }
        catch (IOException e) {

            v.verboseERROR(e.getMessage());
            return null;
        }
        return res;
    }

    /**
     * Método auxiliar para instanciar objetos URL e tratar possíveis execptions.<br>
     * Auxiliary method to instantiate URL objects and treat possible exeptions.<br>
     * Padrão: https://<server-addr>:<port>/<unit>
     *
     * @param scheme protocolo referenciado (http ou https) || cited protocol (http or https)
     * @param host   endereço || address
     * @param port   porta || port
     * @param unit   unidade || unit
     * @return objeto URL ou null em caso de falha || URL object or null in case of failure
     */
    public static URL getURL(String scheme, String host, String port, String unit) {

        URL url = null;
        String address = String.format("%s://%s:%s/%s", scheme, host, port, unit);

        try {

            url = new URL(address);
        }
        catch(Exception e) {
        }
        return url;
    }

    /**
     * Rotina para configurar a checagem padrão de certificados pelo SSL.<br>
     * Routine to set up the default checking of certificates by the SSL.<br>
     * @throws Exception para diversos tipos de erros pertinentes entre o ambiente de execução
     *                   e a biblioteca de suporte SSL instalada || Different types of errors between
     *                   the execution environment and the library SSL installed
     */
    public static void useDefaultSSL() throws Exception {

        // Install the platform's default SSL context with certificate validation
        SSLContext sc = SSLContext.getDefault();
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Retorna o conteudo de um arquivo.<br>
     * Returns the contents of a file.<br>
     * @param path onde o arquivo está armazenado || where the file is stored
     * @return vetor com bytes do arquivo || Array with file bytes
     */
    public static byte[] getFromFile(String path) {

        try {

            return Files.readAllBytes(Paths.get(path));
        }
        catch (Exception e) { }

        return null;
    }

    public static String unixTimestamp2Timestamp(Long ut){
        Calendar calendar = Calendar.getInstance();
        
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        calendar.setTimeInMillis(ut * 1000);
        
        return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", calendar);
    }

    /**
     * Concatena elementos usando o delimitador especificado
     * @param delim delimitador || delimiter
     * @param p elementos a serem concatenados || elements to be joined
     * @return String
     */
    public static String join(String delim, String[] p) {
        String buf = "";
        
        for (String part : p)
            buf += part + delim;
            
        return buf.substring(0, Math.max(0, buf.length() - delim.length()));
    }

    /**
     * Converte uma string que representa um hexadecimal em um vetor
     * de bytes. Se a string não for um hexadecimal válido, o
     * método irá retornar null. <br>
     * Converts a string that represents a hexadecimal to a byte array. 
     * If the string is not a hexadecimal value, the method will return null.<br>
     * @param hex valor hexadecimal || hexadecimal value
     * @return byte[]
     */
    public static byte[] hex2byte(String hex) {

        if (hex == null) {
            return null;
        }

        if (hex.length() % 2 != 0) {
            return null;
        }

        char cha[] = new char[2];
        byte[] data = new byte[hex.length() / 2];

        for (int i = 0; i < data.length; i++) {
            cha[0] = hex.charAt(2 * i);
            cha[1] = hex.charAt(2 * i + 1);

            /* Validamos os dados antes de tentar convertê-los */
            for (char c : cha) {

                if (c < '0') {
                    return null;
                }
                if (c > '9' && c < 'A') {
                    return null;
                }
                if (c > 'F' && c < 'a') {
                    return null;
                }
                if (c > 'f') {
                    return null;
                }
            }
            String token = hex.substring(2 * i, 2 * i + 2);
            int value = Integer.valueOf(token, 16);
            data[i] = (byte) value;
        }
        return data;
    }

    /**
     * Converte um array de bytes em uma string que representa seus
     * valores hexadecimais. por exemplo, o array abaixo:
     * A[] = {0xFF, 0x00, 0xAA, 0x55}<br>
     * Converts an array of bytes to a string that represents its 
     * hexadecimal values. For example, the array below:
     *
     * A[] = {0xFF, 0x00, 0xAA, 0x55}<br>
     * @param a ---
     * @return String
     */
    public static String byte2hex(byte[] a) {

        StringBuffer sb = new StringBuffer();

        for (byte item : a) {
            sb.append(String.format("%02X", item));
        }
        return sb.toString();
    }

    /**
     * Converte elementos encodados em base64 em um array de bytes<br>
     * Converts base64-encoded elements to a byte array<br>
     * @param b64 --
     * @return byte array
     */
    public static byte[] base642byte(String b64) {

        return Base64.decodeBase64(b64);
    }

    /**
     * Recebe um vetor de bytes e retorna seu equivalente encodado em base64<br>
     * Receives an array of bytes and returns its equivalent encoded in base64.<br>
     * @param a ---
     * @return string
     */
    public static String byte2base64(byte[] a) {

        return Base64.encodeBase64String(a);
    }

    /**
     * Função de iteração de JSONArray em JSONObjects.<br>
     * Iteration function of JSONArray into JSONObjects.<br>
     * @param arr vetor que será percorrido || array which will be traversed
     * @param jsi código executado para cada elemento no vetor, e se este falhar, a função
     *            para de acessar os elementos seguintes || executed code for each 
     *            element in the vector, and if it fails, 
     *            the function stops accessing the following elements
     * @param obj argumentos do método perform || arguments of the perform method
     * @param status onde será escrito o status resultante da execução do método perform ||
     *               where will be written the status resulting from the execution
     *               of the perform method
     * @return número de objetos processados com sucesso (índice, base zero, do objeto que falhou)<br>
     * number of successfully processed objects (zero-based index of the failing object)<br>
     */
    public static int jsonIter(JSONArray arr, IfaceJSONIter jsi, Object[] obj, int[] status) {

        int n = 0;
        JSONObject jobj = null;
        
        for (Iterator<JSONObject> it = arr.iterator(); it.hasNext(); n++) {
            jobj = it.next();
            if (jsi.perform(jobj, obj, status) != 0) {
                break;
            }
        }
        return n;
    }

    /**
     * Salva o conteúdo do JSONArray em um arquivo texto.<br>
     * Save the contents of JSONArray into a text file.<br>
     * @param v ---
     * @param data objeto do tipo JSONArray || JSONArray object
     * @param path caminho e nome do arquivo || path and name of the file
     * @return resultado da operação || result of the operation
     */
    public static boolean saveJSONArray(Verbosity v, JSONArray data, String path) {

        try {

            FileWriter wFile;
            wFile = new FileWriter(path);

            /* Os parâmetros são, a string, o início e o tamanho do dado
               no caso a string inteira */
            String alvo = data.toString();
            wFile.write(alvo, 0, alvo.length());
            wFile.close();
        }
        catch (IOException ex) {

            v.verboseERROR("Falha ao tentar salvar: '" + path + "'.");
            v.verboseERROR(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Abre um arquivo contendo um JSONArray em seu conteúdo<br>
     * Open a file containing a JSONArray in its contents<br>
     * @param p Producer
     * @param path caminho e nome do arquivo || path and name of the file
     * @return instância do jsonArray ou null em caso de falha || jsonArray instance or null in case of failure
     */
    public static JSONArray loadJSONArrayFile(Producer p, String path) {

        JSONParser parser = new JSONParser();
        JSONArray array = null;

        try (FileReader fileRead = new FileReader(path)) {

            array = (JSONArray) parser.parse(fileRead);
        } catch (FileNotFoundException ex) {
            p.sendMessage(Verbosity.ERROR, "Erro ao tentar abrir: '" + path + "'");
        } catch (IOException ex) {
            p.sendMessage(Verbosity.ERROR, "Erro ao tentar abrir: '" + path + "'\n" + ex.getMessage());
        } catch (ParseException ex) {
            p.sendMessage(Verbosity.ERROR, "Erro ao tentar ler JSON: " + ex.getMessage());
        } catch (ClassCastException ex) {
            p.sendMessage(Verbosity.ERROR, "Erro ao tentar ler JSON: " + path + "'");
            p.sendMessage(Verbosity.ERROR, ex.getMessage());
        }
        return array;
    }

    /**
     * Concatena arrays de bytes, ignorando os nulos.
     *
     * @param arrays vetores a serem concatenados || arrays to be concatenated
     * @return vetor resultante da concatenação || array resulting in concatenation
     */
    public static byte[] concatArrays(byte[]... arrays) {

        byte[] result = null;
        int i = 0, l = 0;

        if (arrays == null || arrays.length < 1) {
            return null;
        }

        if (arrays.length < 2) {
            return arrays[0];
        }

        for (i = 0; i < arrays.length; i++) {
            if (arrays[i] == null) {
                continue;
            }
            l += arrays[i].length;
        }

        result = new byte[l];

        for (i = 0, l = 0; i < arrays.length; i++) {
            if (arrays[i] == null) {
                continue;
            }
            for (int j = 0; j < arrays[i].length; j++) {
                result[l++] = arrays[i][j];
            }
        }
        return result;
    }

    /**
     * Processa otransformação em texto puro ou inverso, dependendo da situação,
     * utilizando o algoritmo de criptografia RC4.<br>
     * Processes the transformation into pure or inverse text, depending on the
     * situation, using the RC4 encryption algorithm.<br>
     * 
     * @param mode    Define se a ação será encriptar ou desencriptar dados.<br>
     *                Defines whether the action will be to encrypt or decrypt data.<br>
     * @param key     Chave de encriptação. Se a chave tem menos de 8 caracteres, um padding será aplicado.<br>
     *                Encryption key. If the key is less than 8 characters, a padding will be applied.<br>
     * @param data    Vetor de bytes a ser encriptado ou desencriptado.<br>
     *                <p>
     *                Vector of bytes to be encrypted or decrypted.<br>
     * @return byte[]
     */
    public static byte[] processRC4(int mode, String key, byte[] data) {
        byte[] result = null;
        String algo = "RC4";
        String padding = "";
        
        if (key.length() < 8) {
            padding = "00000000".substring(key.length());
        }

        try {
            SecretKeySpec specRC4Key = new SecretKeySpec((padding + key).getBytes(), algo);
            Cipher cipher = Cipher.getInstance(algo);
            
            cipher.init(mode, specRC4Key);
            result = cipher.doFinal(data);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            System.err.println(e.getMessage());
            System.err.println("Falha ao tentar encriptar dados.");
        }

        return result;
    }

    public static void main(String[] args) throws MalformedURLException {
        JSONObject jobj = Util.getInfo();
        System.out.println(jobj);
    }
}
