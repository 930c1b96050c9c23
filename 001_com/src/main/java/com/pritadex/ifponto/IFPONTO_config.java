/*
 * Holds the program's fixed settings: the text for each numeric result code, and the table of
 * accepted ini keys with their defaults. Manager.init loads this table before the ini file and the
 * command-line pairs overwrite its values.
 */
package com.pritadex.ifponto;

import java.util.HashMap;

public class IFPONTO_config {

	/**
	 * Chaves de identificacao do usuario, na ordem de preferencia.
	 */
	public static final String[] IDs = {"pis", "cpf", "matricula"};

	/**
	 * Only the listed codes have their own text. Any other value, negative ones included, gets the
	 * generic text with the number appended, so 7 gives "Erro desconhecido (7)".
	 */
	public static String getMsg(int cod) {
		switch (cod) {
			case 0:    return "OK";
			case 130:  return "Dados obrigatorios ausentes";
			case 132:  return "Cracha nao informado";
			case 133:  return "PIS nao informado";
			case 135:  return "Falha login/senha";
			case 302:  return "Biometria invalida ou inexistente";
			case 500:  return "Falha comunicacao";
			case 600:  return "Operacao recusada pelo equipamento";
			case 604:  return "Falha ao inserir biometria";
			case 1001: return "Equipamento nao respondeu";
			case 1500: return "Operacao nao suportada";
			default:   return "Erro desconhecido (" + cod + ")";
		}
	}

	/**
	 * Every key accepted from conf/ifponto.ini, with its default (Getopts.parseIniFile only
	 * overwrites keys already present).
	 */
	public static HashMap<String, String> getParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		String[] kvs = {
			"VERBOSITY", "4",
			"DB", "conf/ifponto.db",
			"WEBHOST", "localhost",
			"WEBPORT", "443",
			"CLIENTID", "",
			"SIIN_PATH", "siin",
			"ID", "",
			"CHAVE", "",
			"READERS", "",
			"SYNCTIME", "1",
			"PATH_LOG", "log",
			"PATH_OFF", "off",
			"WEBSERVER_PORT", "8090"
		};
		// Keys and values are read two at a time. The (i + 1) bound drops a trailing key that has
		// no value instead of reading past the end of the array.
		for (int i = 0; (i + 1) < kvs.length; i += 2) {
			params.put(kvs[i], kvs[i + 1]);
		}
		return params;
	}
}
