/*
 * Starts the service. It merges defaults, the ini file and command-line pairs into one static
 * config map, then builds one device per database row by reflection and starts each in its own
 * thread. It then starts a web-request server thread and a loop that hands batch files from the
 * log folder to BatchRequest every few seconds. Devices and the web server read settings through
 * the static map, so init must run first.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.FiledirIter;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceFilePerform;
import com.pritadex.utils.IfaceObserver;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Gerenciador de equipamentos: cria cada equipamento do banco em sua thread, enfileira os
 * arquivos de lote e atende as requisicoes online.
 */
public class Manager extends Verbosity implements Runnable, IfaceObserver {

	/**
	 * Shared by every thread. It stays null until init fills it, so getConfigValue throws
	 * NullPointerException if called before that.
	 */
	protected static HashMap<String, String> config = null;
	protected static final String[] PREFIXES = {"list_", "bio_", "prebio_"};
	public static final int BATCH_INTERVAL = 5; // segundos

	public Manager(long[] state, String[] capabilities) {
		super(state, capabilities);
	}

	public static String getConfigValue(String key) {
		return config.get(key);
	}

	public long init(String[] args) {
		// The order matters: defaults first, then the ini file, then args. A command-line pair
		// such as WEBSERVER_PORT 9000 therefore wins over both.
		config = IFPONTO_config.getParams();
		Getopts.parseIniFile(config, SIIN.INIFILE);
		Getopts.parseStringArray(config, args);
		setLevel(Getopts.getIntValue(config, "VERBOSITY"));
		verboseDEBUG("config=" + config);
		startDevices();
		new Thread(new Runnable() {
			public void run() {
				UserWebRequest.webServerRun(Manager.this, Getopts.getIntValue(config, "WEBSERVER_PORT"));
			}
		}, "UserWebRequest").start();
		new Thread(this, "Manager").start();
		return 0;
	}

	/**
	 * Each row of getDevices, with the stored json_config and the paths, becomes a new
	 * <modelo>(JSONObject) running in its own thread.
	 */
	protected int startDevices() {
		IfpontoDB db = new IfpontoDB(config.get("DB").replace("/", File.separator), this);
		if (!db.open()) {
			verboseFATAL("Falha ao tentar abrir banco de dados: " + config.get("DB"));
			return 0;
		}
		JSONArray devices = db.getDevices();
		int count = 0;
		for (Object o : devices) {
			JSONObject dev = (JSONObject) o;
			try {
				// Any stored JSON config for this nro is parsed and merged over the row, so its
				// keys replace row columns of the same name.
				JSONArray stored = db.getDeviceConfig(Integer.parseInt(dev.get("nro").toString()));
				if (stored != null && stored.size() > 0) {
					Object json = ((JSONObject) stored.get(0)).get("config");
					if (json != null && !json.toString().trim().equals("")) {
						dev.putAll((JSONObject) new JSONParser().parse(json.toString()));
					}
				}
				dev.put("PATH_LOG", config.get("PATH_LOG"));
				dev.put("PATH_OFF", config.get("PATH_OFF"));
				// The modelo column must name a class in this package that is a Device and has a
				// public JSONObject constructor. A missing class or constructor is reported as an
				// unsupported model, and a failed cast as an invalid configuration.
				Device device = (Device) Class.forName(getClass().getPackage().getName() + "." + dev.get("modelo"))
						.getConstructor(JSONObject.class).newInstance(dev);
				new Thread(device, "Device-" + device.getNro()).start();
				verboseINFO("Equipamento iniciado: " + device.getNro() + " (" + dev.get("modelo") + ")");
				count++;
			} catch (ParseException | ClassCastException | NumberFormatException e) {
				verboseERROR("Configuracao invalida: " + dev);
			} catch (ReflectiveOperationException e) {
				verboseERROR("Modelo nao suportado: " + dev.get("modelo"));
			}
		}
		db.close();
		return count;
	}

	@Override
	public void run() {
		// Each matching file path is handed to BatchRequest.put, with this Manager as the message
		// target.
		IfaceFilePerform queue = new IfaceFilePerform() {
			public int filePerform(String fname, Object p) throws IOException {
				BatchRequest.put((Verbosity) p, fname);
				return 0;
			}
		};
		FiledirIter dir = new FiledirIter(config.get("PATH_LOG"));
		while (true) {
			for (String prefix : PREFIXES) {
				dir.perform(queue, prefix, ".json", this);
			}
			BatchRequest.clean();
			try {
				Thread.sleep(BATCH_INTERVAL * 1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	public void message(Producer producer, int level, String message) {
		// Only messages at or below the current level are printed. With VERBOSITY 4, a level 2
		// error shows and a level 5 message does not.
		if (level <= getLevel()) {
			println("|" + producer.getClass().getName() + "| (" + level + ") " + message);
		}
	}

	public static final void main(String[] args) {
		new Manager(null, null).init(args);
	}
}
