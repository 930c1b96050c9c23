/*
 * Loads settings from the IFPONTO_config defaults, then the ini file, then the command-line
 * arguments, and starts a background thread that repeatedly reports to a web server and applies
 * its reply. Each cycle builds a JSON request with host info and, once a key exists, device
 * status. It encrypts the request with a password derived from the client id or the stored key,
 * posts it, then decodes and parses the answer. processResponse then saves a key sent by the
 * server, clears it on error, or updates device records in the database. The shared static config
 * is read when requests are built and written back to the ini file by processResponse, while
 * status and frac expose loop progress to getStatus.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceObserver;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SIIN extends Verbosity implements Runnable, IfaceObserver {

	protected static String OS = System.getProperty("os.name").toLowerCase();
	/**
	 * Shared by processSIIN and processResponse; it stays null until initModule fills it, so
	 * neither may run before initModule.
	 */
	protected static HashMap<String, String> config = null;
	protected static String INIFILE = "conf/ifponto.ini".replace("/", File.separator);
	protected volatile boolean alive = false;
	public static final int SLEEP = 0;
	public static final int SINC = 1;
	public static final int PROCESS = 2;
	/**
	 * The sleep loop in run waits loopInterval + 1 one-second ticks, so the default of 60 gives
	 * about 61 s between cycles.
	 */
	public double loopInterval = 60;// 1 minuto
	protected int status = SLEEP;
	/**
	 * Falls from 1.0 to 0.0 across the sleep, for example 0.5 after 30 of 60 ticks; getStatus
	 * reports it while status is SLEEP.
	 */
	protected double frac = 0.0f;

	public SIIN(long[] state, String[] capabilities) {
		super(state, capabilities);
	}

	public long init(String[] paths) {
		initModule(paths);
		return 0;
	}

	public long terminate(String[] paths) {
		finalizeModule();
		return 0;
	}

	/**
	 * The three sources are applied in this order before the worker thread starts, so the thread
	 * never sees a null config.
	 */
	public void initModule(String[] args) {
		config = IFPONTO_config.getParams();
		Getopts.parseIniFile(config, INIFILE);
		Getopts.parseStringArray(config, args);
		int verbosity = Getopts.getIntValue(config, "VERBOSITY");
		this.setLevel(verbosity);
		verboseDEBUG("config=" + config);
		verbose("VERBOSITY=" + verbosity);
		new Thread(this, "SIIN").start();
	}

	/**
	 * Only clears alive; the worker checks the flag at the top of its loop, so it stops after
	 * finishing the current cycle and sleep.
	 */
	public void finalizeModule() {
		alive = false;
		verboseINFO("finaliza");
	}

	protected JSONArray getStatusDevices(JSONObject req) {
		JSONArray ret = new JSONArray();
		return ret;
	}

	@SuppressWarnings("unchecked")
	protected JSONObject processSIIN() {
		JSONObject resp = null;
		Date now = new Date();
		long unixtime = now.getTime() / 1000L;
		JSONObject req = new JSONObject();
		JSONObject obj = Util.getInfo();
		String host = config.get("WEBHOST");
		String port = config.get("WEBPORT");
		String clientid = config.get("CLIENTID");
		String cmdstr = config.get("SIIN_PATH");
		String iuid = config.get("ID");
		String chave = config.get("CHAVE");
		String readers = config.get("READERS");

		req.put("modulo", "SIIN");
		req.put("versao", "6.5.2-r2654 (08/09/2020 16:36)");
		req.put("info", obj);
		{
			obj.put("READERS", readers);
			obj.put("CHAVE", chave);
			obj.put("CLIENTID", clientid);
			obj.put("ID", iuid);
		}
		String passwd = clientid;

		// Without a key the password is clientid or the text after its first '/', e.g. "abc/xyz"
		// gives "xyz". With a key it is the key framed by two hex bytes of unixtime, e.g. unixtime
		// 0x12345678 gives "34" + chave + "56".
		if (chave == null || chave.equals("")) {
			if (clientid.indexOf("/") >= 0) {
				passwd = clientid.substring(clientid.indexOf("/") + 1);
			}
		} else {
			req.put("equipamentos", getStatusDevices(req));
			passwd = String.format("%02X%s%02X", (unixtime >> 16) & 0xFF, chave, (unixtime >> 8) & 0xFF);
		}

		// 1 = cifra, 2 = decifra
		byte[] crypteddata = Util.processRC4(1, passwd, req.toString().getBytes());
		// Form fields as alternating name/value pairs; unixtime travels unencrypted next to the
		// base64 payload.
		String input[] = {"unixtime", "" + unixtime, "dados", Util.byte2base64(crypteddata)};
		cmdstr = clientid + "/db/" + cmdstr;
		if (!readers.equals("")) {
			// Reader numbers go inside percent-encoded square brackets, e.g. READERS "1,2" gives
			// "?nros=%5B1,2%5D".
			cmdstr += "?nros=%5B" + readers + "%5D";
		}
		URL url = Util.getURL("https", host, port, cmdstr);
		verboseDEBUG("JSON Request: " + req.toString());
		verboseDEBUG("HOST: " + url.toString());

		String decodedResp = null;
		JSONParser parser = new JSONParser();
		String rawResp = Util.sendFORM(this, url, input);
		// A null reply means the server could not be reached; returning null makes run skip
		// processResponse for this cycle.
		if(rawResp == null) {
			String msg = "Erro ao tentar acessar servidor.";
			verboseERROR(msg);
			sendMessage(1, msg);
			return null;
		} else if(rawResp.startsWith("{")) {
			decodedResp = rawResp;
		} else {
			byte[] DATARESP = Util.base642byte(rawResp);
			decodedResp = new String(Util.processRC4(2, passwd, DATARESP));
		}

		// On a parse failure resp stays null, so the caller treats it like an unreachable server.
		try {
			resp = (JSONObject) parser.parse(decodedResp);
		} catch (ParseException e) {
			sendMessage(2, "Servidor não está respondendo adequadamente.");
			verboseERROR("Falha ao tentar abrir JSON:");
			verboseERROR(decodedResp);
		}
		return resp;
	}

	/**
	 * Checks run in this order: missing "erro", nonzero erro, returned id, then device data; each
	 * branch that acts ends the method.
	 */
	protected void processResponse(JSONObject resp) {
		if (!resp.containsKey("erro")) {
			sendMessage(2, "Mensagem truncada.");
			return;
		}

		try {
			int err = Integer.parseInt(resp.get("erro").toString());
			if (err != 0) {
				if (resp.containsKey("msg")) {
					sendMessage(2, resp.get("msg").toString());
					// Clearing the key makes the next cycle use the client-id password again and
					// leave out device status.
					config.put("CHAVE", "");
					Getopts.saveIniFile(config, INIFILE);
				} else {
					sendMessage(2, "Serviço em manutenção...");
				}
				return;
			}

			// Insere ID e chave retornado pelo servidor.
			if (resp.containsKey("id")) {
				// The stored id becomes the key for the next cycle's password; any device data in
				// this same reply is ignored.
				config.put("CHAVE", resp.get("id").toString());
				Getopts.saveIniFile(config, INIFILE);
				if (resp.containsKey("msg")) sendMessage(4, resp.get("msg").toString());
				return;
			}

			// Processa dados Recebidos do Servior.
			// Verifica se contem dados relativo a equipamentos
			if (!resp.containsKey("equipamentos")) {
				return;
			}

			String dbfile = config.get("DB").replace("/", File.separator);
			// The database is opened only for the update and closed right after it.
			IfpontoDB db = new IfpontoDB(dbfile, this);
			db.open();
			db.updateDevices((JSONArray) resp.get("equipamentos"));
			db.close();

		} catch (IOException e) {
			sendMessage(2, "Falha ao tentar salvar: " + INIFILE);
		} catch (java.lang.NumberFormatException e) {
			// Reached when "erro" is not an integer, which is reported like a missing error
			// message.
			sendMessage(2, "Serviço em manutenção...");
		}
	}

	@SuppressWarnings("unchecked")
	public JSONObject getStatus() {
		JSONObject ret = new JSONObject();
		if (status == SLEEP) {
			ret.put("title", "sleep");
			ret.put("message", frac);
		} else if (status == SINC) {
			ret.put("title", "log");
			ret.put("message", "Sincronizando dados...");
		} else if (status == PROCESS) {
			ret.put("title", "log");
			ret.put("message", "Processando dados...");
		}
		return ret;
	}

	@Override
	public void run() {
		JSONObject json = null;
		alive = true;
		while (alive) {
			status = SINC;
			json = processSIIN();
			if (json != null) {
				status = PROCESS;
				processResponse(json);
				verboseDEBUG("Resp: " + json.toString());
			}

			status = SLEEP;
			try {
				// Sleeps in one-second steps so that frac can be updated; an interrupt ends the
				// worker loop.
				for (double i = 0; i <= loopInterval; i++) {
					frac = (loopInterval - i) / loopInterval;
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				break;
			}
		}
		alive = false;
	}

	@Override
	public void message(Producer producer, int level, String message) {
		// Log lines are written to standard output, prefixed with the producer's class name and
		// the message level.
		String className = producer.getClass().getName();
		System.out.println("|" + className + "| (" + level + ") " + message);
	}

	/**
	 * Starts the module with no state or capabilities; the worker thread keeps the process alive
	 * after main returns.
	 */
	public static final void main(String[] args) {
		new SIIN(null, null).init(args);
	}
}
