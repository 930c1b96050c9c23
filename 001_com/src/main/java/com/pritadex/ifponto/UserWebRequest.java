/*
 * Runs a small HTTP server that tracks each browser request in the static onlineRequest map, keyed
 * by socket. Connections that send data within a second are parsed into a request; silent ones
 * become Verbosity log clients. A request with no query string is answered at once with the users
 * queued by waiting requests. A request with users and nro waits (WAIT) until
 * onlineRequestGetByNro claims it (SENDING), and any other request is ONLINE. A background thread
 * sends each request one PNG frame from a sprite strip picked by its state, removes CLOSED
 * requests and fails stale waiting ones. All static map access shares the class monitor.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Verbosity;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UserWebRequest extends Verbosity {

	/**
	 * Stays null until webServerRun creates it; the static helpers return 0 or null while it is
	 * null.
	 */
	public static HashMap<Socket,UserWebRequest> onlineRequest = null;
	private static ServerSocket ssock = null;
	/**
	 * Status line and shared headers; callers append the content headers and the blank line that
	 * ends the header block.
	 */
	public static String IF_HTTP_200 =
			"HTTP/1.1 200 OK\r\n" +
			"Server: SIIN\r\n" +
			"Connection: Keep-Alive\r\n" +
			"Keep-Alive: timeout=15, max=99\r\n" +
			"Accept-Ranges: bytes\r\n";
	public static String HTTP_STREAM_HEADER =
			"Connection: close\r\n" +
			"Content-Type: multipart/x-mixed-replace;" +
			"boundary=BoundaryString\r\n\r\n";
	public static String HTTP_JSON_HEADER =
			"Connection: close\r\n" +
			"Content-Type: text/json\r\n";
	public static String IF_HTTP_500 =
			"HTTP/1.1 500 Internal Error\r\n" +
			"Server: UserWebRequest\r\n" +
			"Content-Type: text/plain\r\n\r\n" +
			"Erro interno.";
	private Socket sock;
	private BufferedReader br;
	private DataOutputStream dos;
	private String headers[];
	private String query;
	private String path;
	private HashMap<String, String> GET = null;
	public long start;
	public String nro;
	
	public static enum State {
		ONLINE,
		WAIT,
		SENDING,
		DONE,
		FAIL,
		CLOSED
	};

	/**
	 * Once CLOSED, setState refuses any further change, so CLOSED is final.
	 */
	private State state = State.WAIT;
	/**
	 * Counts frames sent by sendImage, used to walk the animation strip.
	 */
	private int state_ref = 0;

	/* Objetos para animacao da janela */
	// State[ Image, Position ]
	private static Object[][] state_image;
	private static final int state_image_width = 250;
	private static final int state_image_height = 250;
	private static final int AnimationPeriod = 250; // ms
	
	/**
	 * The images are loaded once; later calls return the cached row count. The row count is
	 * checked against the number of states, and the check matches for the six rows and six states
	 * here.
	 */
	private static synchronized int initImages(UserWebRequest o) throws IOException {
		int state_enum_size = State.values().length;
		if(state_image != null) {
			return state_image.length;
		}
		BufferedImage img = ImageIO.read(o.getClass().getResource("/com/pritadex/utils/sprites.png"));
		state_image=
		 new Object[][]{
		  { img, new Point(0, 0*state_image_height)},
		  { img, new Point(0, 1*state_image_height)},
		  { img, new Point(0, 2*state_image_height)},
		  { img, new Point(0, 3*state_image_height)},
		  { img, new Point(0, 4*state_image_height)},
		  { img, new Point(0, 0*state_image_height)},
		 };
		
		if(state_image.length < state_enum_size) {
			o.verboseERROR("State sem imagem correspondente.");
		} else if ( state_image.length > state_enum_size) {
			o.verboseWARN("Imagem sem correspondencia.");
		}
		return state_image.length;
	}

	/**
	 * If the output stream cannot be opened, the request is marked FAIL and no headers are read.
	 */
	public UserWebRequest(Socket s, BufferedReader _br) {
		try {
			sock = s;
			br = _br;
			dos = new DataOutputStream(sock.getOutputStream());
			nro = "";
		} catch (IOException e) {
			dos = null;
			state = State.FAIL;
			return;
		}

		start = System.currentTimeMillis();
		headers = new String[20];
		processHeaders(headers); // Armazena headers em headers.
		processGET();
		showParams();

		try {
			// GET is null only when the request line has no '?'.
			if (GET == null) {
				// Envia status das leituras
				sendQueue();
				state = State.CLOSED;
				return;
			} else if (GET.containsKey("users") 
					   && GET.containsKey("nro")) {
				state = State.WAIT;
			} else {
				state = State.ONLINE;
			}
			// Loads the sprite sheet on the first request that is not answered at once.
			initImages(this);
		} catch (IOException e) {
			verboseERROR("Falha ao enviar response: " + e.getMessage());
			state = State.CLOSED;
		}
	}

	/**
	 * Stores lines until end of stream or a line shorter than 5 characters, such as the blank line
	 * after the headers. The loop bound keeps the last slot null so showParams finds an end. It
	 * returns the index of the last line read, or -1 on an I/O error.
	 */
	private int processHeaders(String[] headers) {
		String line = null;
		try {
			int i = 0;
			while((i + 1) < headers.length) {
				line = br.readLine();
				headers[i] = line;
				if (line == null || line.length() < 5) {
					return i;
				}
				i++;
			}
			return i;
		} catch (IOException e) {
			state = State.FAIL;
			return -1;
		}
	}

	/**
	 * Example: "GET /img?nro=5&users=%5B%5D HTTP/1.1" gives path "/img", query
	 * "nro=5&users=%5B%5D", and GET {nro=5, users=[]}.
	 */
	private void processGET() {
		String line = headers[0];
		String delimiters[] = { "", "" };
		int pos, front, back;

		pos = line.indexOf("/");
		back = line.indexOf("?");
		if (back < 0) {
			path = line.substring(pos, line.indexOf(" ", pos));
			query = ""; // sem query
			return;
		}
		path = line.substring(pos, back);
		front = back + 1; // pula o '?'
		back = line.indexOf(" ", front);
		query = line.substring(front, back);
		GET = new HashMap<String, String>();

		String[] spair = query.split("&");
		for (String st : spair) {
			try {
				// A pair without '=' maps its key to ""; text after a second '=' in a value is
				// dropped.
				delimiters = st.split("=");
				String key = delimiters[0];
				String value = "";
				key = URLDecoder.decode(key, "UTF-8");
				if (delimiters.length > 1) {
					value = delimiters[1];
					value = URLDecoder.decode(value, "UTF-8");
				}
				GET.put(key, value);
			} catch (UnsupportedEncodingException e) {
				state = State.FAIL;
				verboseERROR("Falha ao tentar converter: " + delimiters[0] + " = " + delimiters[1]);
				verboseERROR(e.getMessage());
			}
		}

		if (GET.containsKey("nro")) {
			nro = GET.get("nro");
		}
	}
	
	public void showParams() {
		int i = 0;
		while (headers[i] != null) {
			verboseDEBUG(headers[i]); i++;
		}
		
		verboseDEBUG("path: " + path);
		verboseDEBUG("query: " + query);
		
		if (GET != null) {
			for (Map.Entry<String, String> m : GET.entrySet()) {
				verboseDEBUG(m.getKey() + " = " + m.getValue());
			}
		}
	}

	public State getState() {
		return state;
	}

	public void setState(State newState) {
		if (state == State.CLOSED) {
			return;
		}
		state = newState;
	}

	/**
	 * Called from sendQueue on every registered request; one without users is switched to ONLINE
	 * so it no longer counts as waiting.
	 */
	public JSONArray getUsers() {
		if (!GET.containsKey("users")) {
			state = State.ONLINE;
			return null;
		}

		String rawUsers = GET.get("users");
		JSONArray users = null;
		Object ret = null;
		JSONParser parser = new JSONParser();

		try {
			ret = parser.parse(rawUsers);
			// A single user object is wrapped into a one-element array so callers always get a
			// JSONArray.
			if( ret instanceof JSONObject ) {
				users = new JSONArray();
				users.add(ret);
			} else {
				users = (JSONArray) ret;
			}
			BatchRequest.cleanASCII(users);
			verboseDEBUG(users.toString());
			return users;
		} catch (ParseException e) {
			verboseERROR("Erro ao tentar abrir JSON Users: " + e.getMessage());
			state = State.FAIL;
		} catch( java.lang.ClassCastException e ) {
			verboseERROR("Erro ao tentar abrir JSON Users: " + e.getMessage());
			verboseERROR(rawUsers);
			state = State.FAIL;
		}
		return null;
	};

	/**
	 * Writes the closing multipart boundary before closing the reader, stream and socket.
	 */
	public void close() {
		try {
			dos.writeBytes("--BoundaryString--\r\n\r\n");
			br.close();
			dos.close();
			sock.close();
		} catch (IOException e) {
			state = State.CLOSED;
			verboseERROR(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	protected int sendQueue() throws IOException {
		JSONArray resp = new JSONArray();
		int count = 0;
		String json;

		// Percorre todas as requisições.
		synchronized (UserWebRequest.class) {
			for (Map.Entry<Socket,UserWebRequest> e : onlineRequest.entrySet()) {
				// Coleta os dados de modo sequencial
				JSONArray users = e.getValue().getUsers();
				if (users == null) {
					continue;
				}
				// Formata uma estrutura da requisição
				JSONObject obj = new JSONObject();
				obj.put("nro", e.getValue().nro);
				obj.put("users", users);
				resp.add(obj);
				count++;
			}
		}
		
		json = resp.toJSONString();

		dos.writeBytes(IF_HTTP_200);
		dos.writeBytes(HTTP_JSON_HEADER);
		// The length is counted in characters of the JSON string.
		dos.writeBytes("Content-Length: " + json.length());
		dos.writeBytes("\r\n\r\n" + json);
		dos.flush();

		br.close();
		dos.close();
		sock.close();

		return count;
	}

	// Envia um frame PNG do estado atual e encerra a conexao:
	//   ONLINE envia o frame corrente da animacao
	//   DONE envia somente o ultimo frame da animacao
	//   FAIL responde com erro 500
	public void sendImage() {
		// Relies on the State order ONLINE, WAIT, SENDING, DONE, FAIL, CLOSED for the ordinal
		// range checks below.
		int stateRef = state.ordinal();
		int animationPiece;
		int ix, iy;
		int width, height;
		int nFrames;
		Point point;
		BufferedImage bi;

		if (state == State.CLOSED) {
			return;
		}

		// Estados WAIT e SENDING nao mandam imagem.
		if (stateRef > 0 && stateRef < State.DONE.ordinal()) {
			return;
		}

		try {
			if (state == State.FAIL) {
				dos.writeBytes(IF_HTTP_500);
				dos.flush();
				state = State.CLOSED;
				return;
			}

			bi = (BufferedImage) state_image[stateRef][0];
			point = (Point) state_image[stateRef][1];

			// The strip is as wide as the sheet, so nFrames is the sheet width divided by 250.
			nFrames = bi.getWidth(null)/state_image_width;
			animationPiece = state_ref++ % nFrames;

			ix = point.x + animationPiece*state_image_width;
			iy = point.y;
			width = state_image_width;
			height = state_image_height;

			// For DONE, a frame is sent only when the counter wraps. With 4 frames the first three
			// calls return early, and the fourth sends frame 3.
			if( state_ref % nFrames != 0 && state != State.ONLINE) {
				return;
			}

			dos.writeBytes(IF_HTTP_200);
			dos.writeBytes(HTTP_STREAM_HEADER);
			dos.flush();

			dos.writeBytes("--BoundaryString\r\n");
			dos.writeBytes("Content-type: image/png\r\n");
			dos.writeBytes("\r\n");
			ImageIO.write(
					bi.getSubimage(ix,iy,width,height),
					"png",
					dos
			);

			dos.writeBytes("\r\n\r\n");
			// After one frame the connection is marked CLOSED, so each request gets exactly one
			// image and the cleanup pass then closes it.
			state = State.CLOSED;

		} catch (IOException e) {
			state = State.CLOSED;
			verboseERROR(e.getMessage());
		}
	}

	/**
	 * Works in two passes: CLOSED requests are closed and collected, then removed after the loop,
	 * because removing entries from a HashMap while iterating it would throw
	 * ConcurrentModificationException.
	 */
	private static synchronized int onlineRequestClean() {
		int nRemoves = 0;
		int list_size = onlineRequest.size();
		long now = System.currentTimeMillis();
		Socket remove[] = new Socket[list_size];
		if (onlineRequest == null) {
			return 0;
		}

		// Marca todos os Timeouts como FAIL
		for (Map.Entry<Socket, UserWebRequest> e: onlineRequest.entrySet()) {
			Socket sock = e.getKey();
			UserWebRequest r = e.getValue();
			// DONE and FAIL entries are skipped here; sendImage turns them into CLOSED first.
			if(r.getState().ordinal() >= State.DONE.ordinal()) {
				if (r.getState() == State.CLOSED) {
					r.close();
					remove[nRemoves++] = sock;
				}
				continue;
			}

			if(r.getState().ordinal() == State.ONLINE.ordinal()) {
				continue;
			}

			// WAIT or SENDING requests older than 300000 ms (5 minutes) become FAIL, get a 500 on
			// the next image pass and are removed on the pass after that. ONLINE ones never time
			// out.
			if (now - r.start > 1000*60*5) {
				r.setState(State.FAIL);
			}
		}

		for (int i = 0; i < nRemoves; i++) {
			onlineRequest.remove(remove[i]);
		}
		if (nRemoves > 0) {
			println("Requests Alive: " + onlineRequest.size());
		}
		return onlineRequest.size();
	}

	private static synchronized int onlineRequestPut(Socket s, UserWebRequest u) {
		if (onlineRequest == null) {
			return 0;
		}
		onlineRequest.put(s, u);
		return onlineRequest.size();
	}

	/**
	 * Claims the first matching waiting request by switching it to SENDING under the class lock,
	 * so no two callers get the same one. With duplicate nro values, which one is picked follows
	 * HashMap order.
	 */
	public static synchronized UserWebRequest onlineRequestGetByNro(String nro) {
		UserWebRequest UWR = null;

		if (onlineRequest == null) {
			return null;
		}

		for (Map.Entry<Socket,UserWebRequest> e : onlineRequest.entrySet()) {
			UWR = e.getValue();
			if (UWR.nro.equals(nro) && UWR.getState() == State.WAIT) {
				UWR.setState(State.SENDING);
				return UWR;
			}
		}
		return null;
	}

	private static synchronized int onlineRequestSendImage() {
		int count = 0;
		UserWebRequest r = null;

		if (onlineRequest == null) {
			return 0;
		}

		for (Map.Entry<Socket, UserWebRequest> e : onlineRequest.entrySet()) {
			r = e.getValue();
			r.sendImage();
			// Counts every entry visited, including those for which sendImage sent nothing.
			count++;
		}
		return count;
	}

	// Bloqueia por 1s para dar tempo do request chegar
	private static boolean webRequestHandler(Socket s) {
		BufferedReader _br;

		try {
			Thread.sleep(1000); // Espera dados chegarem. Apenas para dar tempo...
			_br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			if (!_br.ready()) { // Sem dados disponiveis: nao eh requisicao HTTP
				return false;
			}
			UserWebRequest u = new UserWebRequest(s, _br);
			onlineRequestPut(s, u);
		} catch (IOException e) {
			println("Falha ao tentar processar requisicao Web.");
		} catch (InterruptedException eI) {
			println("Thread error: requisicao Web.");
		}
		// True is also returned after an I/O error or an interrupt, so such sockets are not added
		// as log clients.
		return true;
	}

	/**
	 * Returns at once if a server socket already exists or the port check fails. Otherwise it
	 * blocks the caller in the accept loop until a socket error occurs.
	 */
	public static void webServerRun(Verbosity v, int port) {
		boolean cont = true;
		if (ssock != null) {
			return;
		}

		if (!Verbosity.checkPort(port)) {
			return;
		}

		try {
			ssock = new ServerSocket(port);
		} catch (IOException e) {
			v.verboseERROR("(UserWebRequest) Falha ao tentar abrir porta: " + port);
			return;
		}

		if (Verbosity.clients == null) {
			Verbosity.clients = new HashMap<Socket, DataOutputStream>();
		}
		if (onlineRequest == null) {
			onlineRequest = new HashMap<Socket,UserWebRequest>();
		}
		v.verboseINFO("(UserWebRequest) Server running on port: " + port);

		final Runnable thClean = new Runnable() {
			public void run() {
				try {
					long t1;
					while (true) {
						// Envia as imagens e dorme o restante do periodo de animacao
						t1 = System.currentTimeMillis();
						onlineRequestSendImage();
						t1 = System.currentTimeMillis() - t1;

						// Sleeps for the rest of the 250 ms period, e.g. 210 ms after a 40 ms
						// send; a send that takes longer than 250 ms skips the sleep.
						if(t1 < UserWebRequest.AnimationPeriod)
							Thread.sleep(UserWebRequest.AnimationPeriod-t1);

						onlineRequestClean();
					}
				} catch (InterruptedException e) {
					println("Error: " + e.getMessage());
				}
			}
		};
		new Thread(thClean).start();

		while (cont) {
			try {
				// Each connection is handled on this thread, so the one-second wait in
				// webRequestHandler delays the next accept.
				Socket s = ssock.accept();
				if (!UserWebRequest.webRequestHandler(s)) { // Conexao de Log de Verificacao
					// Log clients are stored under the Verbosity class lock, which is separate
					// from the lock on onlineRequest.
					synchronized (Verbosity.class) {
						Verbosity.clients.put(s, new java.io.DataOutputStream(s.getOutputStream()));
					}
				}
			} catch (IOException e) {
				println("(UserWebRequest) Falha socket.");
				cont = false;
			}
		}
		try {
			ssock.close();
		} catch (IOException e) {
		}
	}
}
