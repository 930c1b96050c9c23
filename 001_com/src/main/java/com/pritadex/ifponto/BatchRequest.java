/*
 * Keeps a static queue of JSON batch files keyed by file path, each tagged with a device number
 * from its file name. put loads a file, cleans each object's "nome" and sets "cracha", then queues
 * it as WAITING unless the queue is over its limit or the device was marked offline within
 * QUEUE_TIMEOUT seconds. getByNro hands out one WAITING request and marks it PROCESSING; once a
 * caller sets DONE or FAIL, clean() deletes DONE files and drops DONE, FAIL and timed-out entries.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BatchRequest extends Verbosity {

	public String filename = "";
	public JSONArray json = null;
	public String nro = "";
	public long start = 0;
	public State state = State.WAITING;
	/**
	 * Keyed by the file name exactly as given to put; clean() also uses the key as the path to
	 * delete. Both static maps are created on first use.
	 */
	public static HashMap<String, BatchRequest> listQueue = null;
	public static HashMap<String, Long> offlineList = null;
	public static final int QUEUE_TIMEOUT = 300;
	public static final int QUEUE_MAX_SIZE = 200;

	public enum State {
		WAITING, PROCESSING, DONE, FAIL, IGNORE
	}

	public BatchRequest(String filename, JSONArray json) {

		this.filename = filename;

		this.json = json;

		this.nro = getNro(filename);

		long now = new Date().getTime();

		// Seconds since the epoch, compared against QUEUE_TIMEOUT in clean().
		this.start = now / 1000;

		if (listQueue == null) {
			listQueue = new HashMap<String, BatchRequest>();
		}

		if (offlineList == null) {
			offlineList = new HashMap<String, Long>();
		}
	}

	private static String getNro(String filename) {
		File file = new File(filename);
		// The number is the second underscore-separated field, so "bio_123_x.json" gives "123"; a
		// name with no underscore throws ArrayIndexOutOfBoundsException.
		String[] fields = file.getName().split("_", 5);
		return fields[1];
	}

	private static synchronized int insertOffline(String nro) {

		long now = new Date().getTime();

		now = now / 1000;

		if (offlineList == null) {
			offlineList = new HashMap<String, Long>();
		}

		// A repeat call overwrites the time, so the offline window restarts.
		offlineList.put(nro, now);

		return offlineList.size();
	}

	/**
	 * A device counts as offline for QUEUE_TIMEOUT seconds after insertOffline. Entries are never
	 * removed, they only expire.
	 */
	private static synchronized boolean checkOffline(String nro) {

		long now = new Date().getTime();

		now = now / 1000;

		if (offlineList == null) {
			return false;
		}

		Long start = 0L;

		boolean offline = false;

		for (Map.Entry<String, Long> request : offlineList.entrySet()) {
			start = request.getValue();
			String valorNro = request.getKey();

			if (valorNro.equals(nro)) {
				// Inserted at 1000 s, the device is still offline at 1300 (elapsed 300 is not over
				// 300) and online again from 1301.
				long elapsed = now - start;
				if (elapsed > QUEUE_TIMEOUT) {
					offline = false;
				} else {
					offline = true;
				}
				break;
			}
		}

		return offline;
	}

	public static synchronized int clean(String nro) {

		BatchRequest request;

		if (listQueue == null) {
			return 0;
		}

		int count = 0;

		// Marks the device offline, so put refuses its new files for QUEUE_TIMEOUT seconds.
		insertOffline(nro);

		for (Map.Entry<String, BatchRequest> entry : listQueue.entrySet()) {

			request = entry.getValue();

			if (request.nro.equals(nro)) {
				// A zero start makes the elapsed time huge, so the next clean() drops the entry as
				// timed out; DONE and FAIL entries are dropped anyway.
				request.start = 0;
				count++;
			}
		}

		return count;
	}

	public static synchronized int clean() {

		long now = new Date().getTime();

		now = now / 1000;

		String[] remover = null;

		BatchRequest request;

		if (listQueue == null) {
			return 0;
		}

		int count = 0;

		// Keys are collected and removed after the loop, because removing from the map while
		// iterating its entrySet would throw ConcurrentModificationException; one slot per entry
		// is enough.
		remover = new String[listQueue.size()];

		for (Map.Entry<String, BatchRequest> entry : listQueue.entrySet()) {

			request = entry.getValue();

			if (request.state == State.DONE) {

				String key = entry.getKey();

				request.verboseINFO(key + " processado.");

				File file = new File(key);

				if (file.delete()) {
					request.verboseINFO(key + " removido.");
				} else {
					request.verboseERROR("Falha ao tentar remover: " + key);
				}

				remover[count++] = key;

			} else if (request.state == State.FAIL) {

				remover[count++] = entry.getKey();

				request.verboseERROR("Falha ao tentar processar: '"
						+ remover[count - 1] + "'.");

			} else {

				// WAITING, PROCESSING and IGNORE entries are only dropped after QUEUE_TIMEOUT
				// seconds.
				long elapsed = now - request.start;

				if (elapsed > BatchRequest.QUEUE_TIMEOUT) {
					remover[count++] = entry.getKey();
					request.verboseWARN("Timeout: '" + remover[count - 1]
							+ "'.");
				}
			}

		}

		for (int i = 0; i < count; i++) {
			listQueue.remove(remover[i]);
		}

		if (count > 0) {
			println("BatchRequest| Arquivos em espera: " + listQueue.size());
		}

		return listQueue.size();
	}

	private static synchronized BatchRequest getByFilename(String filename) {

		if (listQueue == null) {
			return null;
		}

		for (Map.Entry<String, BatchRequest> entry : listQueue.entrySet()) {

			if (entry.getKey().equals(filename)) {
				return entry.getValue();
			}
		}

		return null;
	}

	private static void addCracha(JSONObject obj) {
		JSONArray json_obj = null;
		JSONObject cartao = null;
		String cracha = "0";

		json_obj = (JSONArray) obj.get("nro_cartao");

		// Takes the first card whose "ativo" is missing or not "0" and that has an "nro"; with no
		// such card the badge stays "0".
		Iterator<JSONObject> iterator = json_obj.iterator();

		while (iterator.hasNext()) {

			cartao = iterator.next();

			if (!cartao.containsKey("ativo")
					|| !cartao.get("ativo").toString().equals("0")) {
				if (cartao.containsKey("nro")) {
					cracha = cartao.get("nro").toString();
					break;
				}
			}
		}

		obj.put("cracha", cracha);
	}

	@SuppressWarnings("unchecked")
	public static void cleanASCII(JSONArray arr_json) {

		Util.jsonIter(arr_json, new IfaceJSONIter() {
			// Novo Callback personalizado pra usar aqui.
			public int perform(JSONObject obj, Object parms[], int parmCodes[]) {

				// LIMPA NOME DO COLABORADOR
				if (obj.containsKey("nome") && obj.get("nome") != null) {
					// Removes non-ASCII characters, tabs and each pair of spaces, so "A  B"
					// becomes "AB" and three spaces leave one.
					obj.put("nome", obj.get("nome").toString()
							.replaceAll("([^\\p{ASCII}]|\t|(  ))", ""));
				} else {
					obj.put("nome", "");
				}

				// DEFINE O CRACHA A PARTIR DE NRO_CARTAO
				if (obj.containsKey("nro_cartao")) {
					addCracha(obj);
				}

				return 0;
			}
		}, null, null);
	}

	public static synchronized BatchRequest put(Verbosity log, String filename) {

		// A file already queued is returned as is and not loaded again.
		BatchRequest request = getByFilename(filename);

		if (request != null) {
			return request;
		}

		// With more than QUEUE_MAX_SIZE entries the file is refused on this call, even if clean()
		// frees space.
		if (listQueue != null && listQueue.size() > QUEUE_MAX_SIZE) {
			BatchRequest.clean();
			return null;
		}

		if (BatchRequest.checkOffline(getNro(filename))) {
			log.verboseWARN("Ignora '" + filename + "' - Equipamento OFFLINE.");
			return null;
		}

		JSONArray json = Util.loadJSONArrayFile(log, filename);

		if (json == null) {
			return null;
		}

		log.verboseINFO("Entra na fila: '" + filename + "'");

		BatchRequest.cleanASCII(json);

		request = new BatchRequest(filename, json);

		// listQueue is not null here because the constructor creates it.
		listQueue.put(filename, request);

		return request;
	}

	public static synchronized BatchRequest getByNro(String nro, String tipo) {

		BatchRequest retRequest = null;

		if (listQueue == null) {
			return null;
		}

		for (Map.Entry<String, BatchRequest> entry : listQueue.entrySet()) {

			BatchRequest request = entry.getValue();

			// An empty nro matches requests from any device.
			if (request.state == State.WAITING
					&& (nro.equals("") || request.nro.equals(nro))) {

				// The file name must start with the type, so "bio_" does not take "prebio_" files.
				if (new File(request.filename).getName().startsWith(tipo)) {
					retRequest = request;
					request.state = State.PROCESSING;
					break;
				}
			}

		}

		return retRequest;

	}

}
