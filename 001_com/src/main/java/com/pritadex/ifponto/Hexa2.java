/*
 * Drives a time-clock device over a socket session. Most public operations open a session with
 * init, exchange command packets through send_recv, then close it with terminate. The per-user
 * operations instead get a session that was opened with openContext. init_in logs in by fetching
 * RSA parameters ("RA"), making a fresh AES key, and sending the RSA-encoded user, pass and key
 * ("EA"). Calls with useAes true encrypt with that key, so they need a successful login on the
 * same instance first. The commands read or set the clock, fetch event records, and list, insert
 * or delete users and biometric templates.
 */
package com.pritadex.ifponto;

import com.henry.hexa.Auth;
import com.henry.hexa.MessageManager;
import com.henry.hexa.MessagePack;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Hexa2 extends DeviceExtended {
	/**
	 * Session AES key, replaced by init_in at each login and empty before the first one; send_recv
	 * uses it only when useAes is true.
	 */
	private String aes = "" ;
	/**
	 * Byte size of one suprema template; getUserBio slices the raw reply into blocks of this size.
	 */
	public static final int SUPREMA_BIO_LEN = 384 ;
	
	public Hexa2(JSONObject config) {
		super(config) ;
		// Defaults the port to 3000 when the config has none.
		if (!config.containsKey("porta"))
			config.put("porta", 3000) ;
	}
	
	/**
	 * Envia e recebe um pacote. Antes de transmitir descarta dados não solicitados.
	 * @param ctx contexto
	 * @param cmd comando
	 * @param timeout (segundos)
	 * @param useAes se true, cifra com a chave AES da sessao
	 * @param errStatus ponteiro - codigo de erro retornado
	 * @return o pacote recebido.
	 */
	protected MessagePack send_recv(HenryContext ctx, String cmd, int timeout, boolean useAes, int errStatus[]) {
		return send_recv(ctx, cmd, "", timeout, useAes, errStatus) ;
	}
	
	protected MessagePack send_recv(HenryContext ctx, String cmd, String data, int timeout, boolean useAes, int errStatus[]) {
		// Converts the text to bytes with the platform default charset.
		return send_recv(ctx, cmd, data.getBytes(), timeout, useAes, errStatus) ;
	}
	
	protected MessagePack send_recv(HenryContext ctx, String cmd, byte[] data, int timeout, boolean useAes, int errStatus[]) {
		MessagePack pack = null ;
		byte opened[][] = new byte[1][] ;
		String localCipher = "" ;
		
		// Drains any unread bytes first, so leftovers from an earlier reply are not taken as the
		// start of this one.
		if (ctx.availableData() > 0)
			verboseDEBUG("Hexa ===> pritaDex (lixo)", ctx.receiveData(ctx.availableData())) ;
		
		// Stays 1001 unless a reply arrives with a non-empty error field, so callers checking for
		// 0 treat a reply without an error code as a failure.
		errStatus[0] = 1001 ;
		// An empty cipher makes MessageManager send plaintext; opened receives the plaintext form,
		// used only for logging.
		if (useAes) localCipher = aes ;
		
		byte netData[] = MessageManager.loadHeader(ctx.next(), cmd.getBytes(), data, localCipher, opened) ;
		verboseDEBUG("pritaDex ===> Hexa (trafegado)", netData) ;
		if (!localCipher.equals(""))
			verboseDEBUG("pritaDex ===> Hexa (aberto)", opened[0]) ;
		
		// On a send failure this returns null and errStatus is left at 1001.
		if (!ctx.sendData(netData)) {
			verboseERROR("Falha ao tentar enviar pack.") ;
			return null ;
		}

		byte received[] = new byte[0] ;
		byte gathered[] = new byte[0] ;
		int total = -1 ;
		long lastTime = (new Date()).getTime() / 1000 ;
		
		try {
			// The timeout counts from the last chunk received, because lastTime is reset at each
			// arrival, so a steady trickle of data can run past it overall.
			while (((new Date()).getTime() / 1000) - lastTime <= timeout) {
				// Once a packet has parsed without an error code, the loop keeps listening and
				// returns that packet after 2 seconds of silence.
				if (pack != null && (new Date()).getTime() / 1000 - lastTime > 2)
					break ;
				
				if (ctx.availableData() < 1) {
					Thread.sleep(100) ;
					continue ;
				}
				
				lastTime = (new Date()).getTime() / 1000 ;
				received = ctx.receiveData(ctx.availableData()) ;
				if (received == null) continue ;
				
				// Tamanho total vem no cabecalho do primeiro bloco recebido
				if (total < 0)
					total = ((received[1]&0xFF) + ((received[2]&0xFF)*256)) ;
				
				verboseDEBUG("Hexa ===> pritaDex (trafegado)", received) ;
				gathered = Util.concatArrays(gathered, received) ;
				if (gathered.length - 3 < total) {
					verboseDEBUG((gathered.length-3) + " / " + total) ;
					continue ;
				}

				// A null result from loadObject ends the loop, and null is returned.
				pack = MessageManager.loadObject(gathered, localCipher, opened) ;
				if (pack == null) break ;
				if (!localCipher.equals(""))
				 verboseDEBUG("Hexa ===> pritaDex (aberto)", opened[0]) ;
				 String erro = pack.getErro() ;
				 // With no error field the packet is kept and listening goes on; see the 2-second
				 // exit above.
				 if (erro == null) continue ;
				 erro = erro.trim() ;
				 if (erro.length() == 0)
				 	continue ; // Ignorando string vazia.
				 // A non-numeric error field throws here and is caught below, so the method
				 // returns null.
				 errStatus[0] = Integer.parseInt(erro) ;
				 break ;
			}
		}
		catch (Exception e) {
			verboseFATAL("Exception: " + e.getMessage()) ;
			e.printStackTrace() ;
			return null ;
		}
		return pack ;
	}
	
	private HenryContext init_in() throws InterruptedException {
		HenryContext ctx = new HenryContext() ;
		if (!ctx.connect(ip, Integer.parseInt(port), 2000)) {
			verboseERROR("Falha ao tentar conectar...") ;
			return null ;
		}
		
		int errStatus[] = new int[1] ;
		// The plaintext "RA" reply carries two ']'-separated fields, which feed the RSA encoding
		// of the login below.
		MessagePack pack = send_recv(ctx, "RA", "00", 30, false, errStatus) ;
		if (pack == null || pack.getData().length() < 1) {
			ctx.disconnect() ;
			return null ;
		}
		
		Thread.sleep(1000) ;
		
		String strMod[] = String.valueOf(pack.getData()).split("\\]") ;
		// The key is stored before login so every later encrypted call in this session uses it.
		this.aes = Auth.generateAESKey() ;
		
		// Login payload is "1]user]pass]key"; for example user "a" and pass "b" give "1]a]b]"
		// followed by the key.
		String raw = "1]" + 
					  this.config.get("user") + "]" +
					  this.config.get("pass") + "]" +
					  this.aes ;
		
		verboseDEBUG("Login: " + this.config.get("user")) ;
		String data = Auth.encodeRSA(strMod[0], strMod[1], raw) ;
		
		ctx.reset() ;
		pack = send_recv(ctx, "EA", data, 30, false, errStatus) ;
		if (pack == null) {
			verboseWARN(IFPONTO_config.getMsg(500)) ;
			updateStatus("Falha conexao") ;
			ctx.disconnect() ;
			return null ;
		}
		
		// Any non-zero status rejects the login, including 1001 when the reply had no error field.
		if (errStatus[0] != 0) {
			verboseWARN(IFPONTO_config.getMsg(135)) ;
			updateStatus("Falha login/senha") ;
			ctx.disconnect() ;
			return null ;
		}
		
		verboseDEBUG("Login confirmado.") ;
		ctx.reset() ;
		return ctx ;		
	}
	
	/**
	 * Makes up to three attempts. It waits 10 seconds after each failure, the last one included,
	 * and 2 seconds after a success. Interruption returns null.
	 */
	protected HenryContext init() {
		int tries = 3 ;
		
		try {
			while (tries-- > 0) {
				HenryContext retorno = init_in() ;
				if (retorno != null) {
					Thread.sleep(2000) ;
					return retorno ;
				}
				Thread.sleep(10000) ;
			}
		}
		catch (InterruptedException e) {
			verboseFATAL(e.getMessage()) ;
		}
		return null ;
	}
	
	protected void terminate(HenryContext ctx) {
		ctx.disconnect() ;
	}
	
	/**
	 * Monta string do usuario
	 * @param user caixa de formato json para buildUser
	 * @param status ponteiro - erro de formatacao
	 */
	public String buildUser(JSONObject user, int status[]) throws NumberFormatException {
		// Output is "pis[nome[bio[count[cards". For example, pis 123, nome Ana, bio 1 and cards 11
		// and 22 give "123[Ana[1[2[11}22". A missing pis sets status 133 and returns null. A
		// non-numeric verificar_biometria throws to the caller.
		final String userFormat = "%s[%s[%d" ;
		String retorno = null ;
		String nome = "", sCracha = "" ;
		int verificarBio = 0 ;
		
		if (user.containsKey("pis")) retorno = user.get("pis").toString() ;
		else {
			status[0] = 133 ;
			return null ;
		}		
		
		if (user.containsKey("verificar_biometria"))
			verificarBio = Integer.parseInt(user.get("verificar_biometria").toString()) ;
		if (user.containsKey("nome"))
			nome = user.get("nome").toString() ;
		if (user.containsKey("cracha"))
			sCracha = user.get("cracha").toString() ;
		
		retorno = String.format(userFormat, retorno, nome, verificarBio) ;
		IfaceJSONIter iter = new IfaceJSONIter() {
			
			@Override
			public int perform(JSONObject json, Object args[], int count[]) {
				// Cards whose "ativo" is "0" are skipped, and the rest fill the array in order.
				// The array is sized to the whole JSON array, so skipped entries leave null slots
				// at its end.
				if (!json.containsKey("ativo") || !json.get("ativo").toString().equals("0")) {
					String[] retorno = (String[])args[0] ;
					retorno[count[0]] = json.get("nro").toString() ;
					count[0]++ ;
				}
				return 0 ;
			}
		} ;
		int qtdCracha[] = {0} ;
		String[] listaCrachas ;
		if (user.containsKey("nro_cartao")) {
			JSONArray array = (JSONArray) user.get("nro_cartao") ;
			listaCrachas = new String[array.size()] ;
			Util.jsonIter(array, iter, new Object[] { listaCrachas }, qtdCracha) ;
		}
		else {
			// Without nro_cartao a single card is taken from "cracha", even an empty one, which
			// ends the string with "[1[".
			listaCrachas = new String[]{ sCracha } ;
			qtdCracha[0] = 1 ;
		}
		
		if (qtdCracha[0] > 0) {
			retorno += "[" + qtdCracha[0] + "[" + listaCrachas[0] ;
			for (int i = 1; i < qtdCracha[0]; i++)
				retorno += "}" + listaCrachas[i] ;
		}
		else retorno += "[0[" ;
		
		status[0] = 0 ;
		return retorno ;
	}
	
	/**
	 * @param ctx contexto
	 * @param user info
	 * @param procedure "I" ou "E"
	 * @return status
	 */
	public int updateUser(HenryContext ctx, JSONObject user, String procedure) {
		// Returns buildUser's status when no user string was built (130 for a non-numeric
		// verificar_biometria), 500 with no reply, and 600 for any device error code.
		final String cabCmd = "1+" + procedure + "[" ;
		String saida ;
		MessagePack pack ;
		int errStat[] = new int[1] ;

		errStat[0] = 0 ;
		String userString = null ;
		try {
			userString = buildUser(user, errStat) ;
		} catch (NumberFormatException e) { errStat[0] = 130 ; }
		if (userString == null) return errStat[0] ;
		// Payload example for insertion: "1+I[123[Ana[1[1[11".
		saida = cabCmd + userString ;
		errStat = new int[1] ;
		pack = send_recv(ctx, "EU", saida, 5, true, errStat) ;
		if (pack == null) return 500 ;
		// 600 also covers a reply that carried no error field, since send_recv leaves 1001 then.
		if (errStat[0] != 0) return 600 ;
		return 0 ;
	}
	
	/**
	 * Sends one "ED" per template, with payload "D]card}1}index{" followed by the raw template
	 * bytes; for example card 55 and its second template give "D]55}1}1{". Stops at the first
	 * failure. An empty template array returns 604.
	 */
	protected int sendSuprema(HenryContext ctx, String cracha, byte[][] biosSuprema) {
		int retorno = 604 ;
		
		for (int i = 0; i < biosSuprema.length; i++) {
			byte sCracha[] = ("D]" + cracha + "}").getBytes() ;
			byte dados[] = Util.concatArrays(sCracha, ("1}" + i + "{").getBytes(), biosSuprema[i]) ;
			int errStatus[] = new int[1] ;
		
			MessagePack pack = send_recv(ctx, "ED", dados, 5, true, errStatus) ;
			if (pack == null) {
				retorno = 500 ;
				break ;
			}
			if (errStatus[0] != 0) {
				verboseERROR("Erro ao tentar inserir biometria: " + errStatus[0] + ")") ;
				retorno = 604 ;
				break ;
			}
			retorno = 0 ;
		}
		return retorno ;
	}
	
	@Override
	protected int getEndIterDelay() {
		return 10 ;
	}
	
	@Override
	public void getInfo(JSONObject retorno) {
		// The request is "MODELO" followed by each name, ']'-separated.
		final String infos[] = { "TAM_BOB", "LEITOR_CARTAO", "LEITOR_BIOMETRIA", "ID_SOFTWARE", "VERSAO_PRODUTO", "VERSAO_MEM", "VERSAO_PROTOCOLO", "DNS", "GATEWAY", "NR_REP", "SERVER_PORT" } ;
		MessagePack pack ;
		String[][] paraPortugues = { { "TAM_BOB", "bobina" } } ;
		int errStatus[] = new int[1] ;

		HenryContext ctx = init() ;
		if (ctx == null) return ;
		String dados = "MODELO" ;
		for (String s : infos) 
			dados += "]" + s ;
		
		pack = send_recv(ctx, "RC", dados, 10, true, errStatus) ;
		// The session is closed before parsing; on failure retorno is left unchanged.
		terminate(ctx) ;
		if (pack == null) return ;

		// The reply is read as ']'-separated "key[value" pairs. Entries without '[' are skipped,
		// and TAM_BOB is stored as "bobina".
		String[] parsed = pack.getData().split("]") ;
		for (String s : parsed) {
			String[] par = s.split("\\[") ;
			if (par.length < 2) continue ;
			for (String[] traducao: paraPortugues)
				if (par[0].equals(traducao[0])) par[0] = traducao[1] ;
			
			retorno.put(par[0], par[1].trim()) ;
		}
	}

	@Override
	public Date getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss") ;
		Date ret = null ;

		HenryContext ctx = init() ;
		if (ctx == null) return null ;
		int errStatus[] = new int[1] ;
		MessagePack pack = send_recv(ctx, "RH", 10, true, errStatus) ;
		terminate(ctx) ;
		if (pack == null) return null ;
		
		try {
			// Only the first ']' field is parsed; a parse failure returns null.
			ret = sdf.parse(pack.getData().split("]")[0]) ;
		}
		catch (ParseException e) { verboseERROR(e.getMessage()) ; }
		return ret ;
	}

	@Override
	public boolean setTime(int timeZoneOffset) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss") ;
		Date time = new Date() ;
		long temp = time.getTime() ;
		// Offset in hours; for example -3 subtracts 10,800,000 ms from the local clock before it
		// is formatted.
		temp += (timeZoneOffset)*60*60*1000 ;
		time.setTime(temp) ;
		
		HenryContext ctx = init() ;
		if (ctx == null) return false ;
		MessagePack pack = send_recv(ctx, "EH", sdf.format(time) + "]00/00/00]00/00/00", 5, true, new int[1]) ;
		terminate(ctx) ;
		// Any reply counts as success; its error field is not checked.
		if (pack == null) return false ;
		
		return true ;
	}

	@Override
	public int getEvents(JSONArray paraEscrever) {
		// Asks for records starting right after currentNSR. Returns -1 with no session, -2 with no
		// reply, 0 when paraEscrever is empty, and otherwise the NSR of the last line parsed.
		int nsr = currentNSR + 1, curNsr = 0 ;
		MessagePack pack ;
		String sNsr, eventos[], afdLine ;
		JSONObject reg ;
		int errStatus[] = new int[1] ;


		HenryContext ctx = init() ;
		if (ctx == null) return -1 ;
		
		pack = send_recv(ctx, "RR", "N]10]" + nsr, 120, true, errStatus) ;
		terminate(ctx) ;
		if (pack == null) return -2 ;
		
		sNsr = pack.getData() ;
		// Records are the CRLF-separated lines after the first ']' of the reply.
		eventos = sNsr.substring(sNsr.indexOf("]") + 1).split("\r\n") ;
		
		final int tam_afd = 11 ;
		
		for (String evento : eventos) {
			// Each line holds the NSR in chars 0-8 and the record type in char 9. Short lines and
			// non-numeric NSRs are skipped.
			if (evento.length() < tam_afd) continue ;
			reg = new JSONObject() ;
			afdLine = evento ;
			try {
				curNsr = Integer.parseInt(evento.substring(0, 9)) ;
			} catch (NumberFormatException e) { continue ; }
			
			reg.put("afd", afdLine) ;
			reg.put("nsr", curNsr) ;
			reg.put("tipo_registro", evento.substring(9, 10)) ;
			// Type 3 lines also carry date (10-17), time (18-21) and pis (22-33).
			if (reg.get("tipo_registro").toString().equals("3")) {
				reg.put("data", evento.substring(10, 18)) ;
				reg.put("hora", evento.substring(18, 22)) ;
				reg.put("pis", evento.substring(22, 34)) ;
			}
			paraEscrever.add(reg) ;
		}
		
		if (paraEscrever.size() < 1) return 0 ;
		return curNsr ;
	}

	@Override
	public JSONArray getUsers() {
		final String[] info = { "pis", "nome", "verificar_biometria" } ;
		MessagePack pack ;
		JSONArray ret = new JSONArray() ;
		String[] parsed, parsedChunk, crachas ;
		final String comando = "%d]%d" ;
		// Users are read in pages of 50 with "RU" "size]start"; paging stops on a missing reply, a
		// count below 1, or a partial page.
		final int chunk_size = 50 ;
		int qtd = 0, start = 0;

		HenryContext ctx = init() ;
		if (ctx == null) return null ;
		while (true) {
			pack = send_recv(ctx, "RU", String.format(comando, chunk_size, start), 5, true, new int[1]) ;
			if (pack == null) break ;
			
			// Reply data is "count+user]user...", and each user is "pis[nome[bio[...[cards".
			parsed = pack.getData().split("\\+") ;
			qtd = Integer.parseInt(parsed[0]) ;
			start += qtd ;
			if (qtd < 1) break ;
			
			for (String usuario : parsed[1].split("\\]")) {
				JSONObject reg = new JSONObject() ;
				// The -1 limit keeps empty trailing fields, so index 4 exists even when a user has
				// no cards.
				parsedChunk = usuario.split("\\[", -1) ;
				for (int i = 0; i < info.length; i++)
					reg.put(info[i], parsedChunk[i]) ;
				// Cards are '}'-separated; field index 3 is not read.
				crachas = parsedChunk[4].isEmpty() ? new String[0] : parsedChunk[4].split("\\}") ;
				JSONArray cards = new JSONArray() ;
				reg.put("nro_cartao", cards) ;
				for (String cracha : crachas) {
					JSONObject card = new JSONObject() ;
					cards.add(card) ;
					card.put("nro", cracha.trim()) ;
				}
				ret.add(reg) ;
			}
			if (qtd != chunk_size) break ;
		}
		terminate(ctx) ;		
		return ret ;
	}

	@Override
	public Object openContext() {
		// The session opened here is reused by updateUser, deleteUser and the biometric calls
		// until closeContext.
		return init() ;
	}

	@Override
	public void closeContext(Object ctx) {
		terminate((HenryContext)ctx) ;
	}

	@Override
	public int updateUser(Object ctx, JSONObject user) {
		return updateUser((HenryContext)ctx, user, "I") ;
	}
	
	@Override
	public int deleteUser(Object ctx, JSONObject user) {
		// Deletion reuses the same user string with procedure "E".
		return updateUser((HenryContext)ctx, user, "E") ;
	}

	@Override
	public int sendUserBio(Object pContext, JSONObject user) {
		// Returns 130 if either key is missing, and 302 if no suprema templates can be taken from
		// "templates".
		String keys[] = { "cracha", "templates" } ;
		for (String key : keys)
			if (!user.containsKey(key)) 
				return 130 ;
		byte[][] biosSuprema = getTemplates((JSONArray)user.get("templates"), "suprema") ;
		if (biosSuprema == null) 
			return 302 ;
		
		return sendSuprema((HenryContext)pContext, user.get("cracha").toString(), biosSuprema) ;
	}

	@Override
	public int deleteUserBio(Object pContext, JSONObject user) {
		IfaceJSONIter iter = new IfaceJSONIter() {
			
			@Override
			public int perform(JSONObject json, Object args[], int count[]) {
				String cmd ;
				
				// Card entries without "nro" are passed over without a request or a count step.
				if (!json.containsKey("nro")) return 0 ;
				
				HenryContext ctx = ((HenryContext)args[0]) ;
				String crachas[] = (String[])args[1] ;
				int resultados[] = (int[])args[2] ;
				
				cmd = "E]%s" ;
				String cracha = json.get("nro").toString() ;
				cmd = String.format(cmd, cracha); 
				int errStatus[] = new int[1] ;
				// Sends "E]card" with a 2-second timeout. The result is -1 with no reply, or else
				// the device status, which is 1001 when the reply had no error field.
				MessagePack pack = Hexa2.this.send_recv(ctx, "ED", cmd, 2, true, errStatus) ;
				crachas[count[0]] = cracha ;
				if (pack == null) {
					resultados[count[0]] = -1 ;
					count[0]++ ;
					return 0 ;
				}
				
				resultados[count[0]] = errStatus[0] ;
				count[0]++ ;
				return 0 ;
			}
		} ;
		
		if (!user.containsKey("nro_cartao")) return 0 ;
		
		HenryContext ctx = (HenryContext)pContext ;
		int restante[] = { 0 } ;
		
		JSONArray array = (JSONArray) user.get("nro_cartao") ;
		String[] crachas = new String[array.size()] ;
		int resultados[] = new int[array.size()] ;
		Util.jsonIter(array, iter, new Object[] { ctx, crachas, resultados }, restante) ; 

		String cracha ;
		for (int i = 0; i < crachas.length; i++) {
			cracha = crachas[i] ;
			if (resultados[i] < 0)
				verboseERROR("Falha na comunicacao ao tentar excluir biometria: " + cracha) ;
			else if (resultados[i] == 0)
				verboseINFO("Biometria excluida: " + cracha) ;
			else
				verboseINFO("Falha ao tentar excluir: " + cracha + " - (" + resultados[i] + ")") ;
		}
		// Failures are only logged; the return value is always 0.
		return 0 ;
	}

	@Override
	public int getUserBio(Object pContext, JSONObject user) {
		if (!user.containsKey("cracha"))
			return 132 ;
		HenryContext ctx = (HenryContext)pContext ;
		MessagePack pack ;
		String cracha = user.get("cracha").toString() ;
		String cmd = String.format("D]%s", cracha) ;
		int errStatus[] = new int[1] ;
		
		// Returns 500 with no reply and 302 for any non-zero status.
		pack = send_recv(ctx, "RD", cmd, 2, true, errStatus) ;
		if (pack == null)
			return 500 ;
		if (errStatus[0] != 0)
			return 302 ;
		
		byte[] bios = pack.getRawData() ;
		// The template count is the raw length divided by 384; for example 800 bytes give 2.
		int qtdBios = bios.length / SUPREMA_BIO_LEN ;
		byte biosSaida[][] = new byte[qtdBios][] ;
		
		verboseDEBUG("Qtd biometrias lidas: " + qtdBios) ;
		int cont = 0 ;
		while (cont < bios.length && bios[cont] != '{') cont++ ;
		if (cont >= bios.length) return 302 ;
		
		cont++ ;
		for (int i = 0; i < qtdBios; i++) {
			biosSaida[i] = new byte[SUPREMA_BIO_LEN] ;
			System.arraycopy(bios, cont, biosSaida[i], 0, SUPREMA_BIO_LEN) ;
			verboseDEBUG("Salva bio: " + (i+1) + " / " + qtdBios) ;
			cont+=SUPREMA_BIO_LEN ;
			while (cont < bios.length && bios[cont] != '{') cont++ ;
			// If the markers run out early the loop stops and the remaining slots stay null; the
			// null check below ends the output there.
			if (cont >= bios.length) break ;
			cont++ ;
		}
		
		String hex ;
		JSONObject bioJson ;
		JSONArray biometrias = new JSONArray() ;
		user.put("templates", biometrias) ;
		for (int i = 0; i < qtdBios; i++) {
			if (biosSaida[i] == null) break ;
			bioJson = new JSONObject() ;
			biometrias.add(bioJson) ;
			for (String[] par : new String[][]{{ "encode", "hex" }, { "vendor", "suprema"}})
				bioJson.put(par[0], par[1]) ;
			hex = "" ;
			for (int j = 0; j < SUPREMA_BIO_LEN; j++)
				hex += String.format("%02X", biosSaida[i][j]) ;
			bioJson.put("template", hex) ;
		}
		
		return 0 ;
	}
	
	@Override
	public JSONArray getBioList() {
		final String cmd = "L]%d}%d" ;
		final int limit = 50 ;
		int qtd = 0, start = 0 ;
		int errStatus[] = new int[1] ;
		
		HenryContext ctx = init() ;
		// Returns null when no session can be opened, or when the device reports a non-zero
		// status.
		if (ctx == null) return null ;
			
		JSONArray ret = new JSONArray() ;

		
		while (true) {
			MessagePack pack = send_recv(ctx, "RD", String.format(cmd, limit, start), 30, true, errStatus) ;
			if (pack == null) break ;
			
			if (errStatus[0] != 0) {
				verboseERROR("Falha ao tentar recuperar lista. (" + errStatus[0] + ")") ;
				terminate(ctx) ;
				return null ;
			}
			
			String data = pack.getData() ;
			start += qtd ;
			
			System.err.println(data) ;
			
			if (qtd != limit) break ;
		}
		
		terminate(ctx) ;
		return ret ;
	}

}
