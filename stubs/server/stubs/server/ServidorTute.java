/*
 * STAND-IN (tests only): a plain in-memory stand-in of the real Tute game server, NOT the real
 * server. It listens on 127.0.0.1 (HTTP = the app's server setting, default 8089; socket = SOCKET_PUERTO,
 * default 8090), stores users, games, friends, pushes, chats and errors in memory and checks them.
 * Plain JDK (com.sun.net.httpserver, java.net.ServerSocket, javax.imageio) plus org.json.
 *
 * Socket line protocol (also in /tmp/plan/SOCKET_WORDS.md; client.ClienteComandos uses the same words):
 *   request  <CMD>|k=v|k=v|...|   one line, UTF-8
 *   LOGIN|ID=<id>|token=<t>|               -> LOGINOK|<id>  or  LOGINKO|TOKEN
 *   CANTA?|...ACTION=13|PARTIDA=..|         -> CANTAACK|{"ESTADO","PARTIDA":{"UUID","SEGUNDOS"}}
 *   INTERCAMBIA?|...ACTION=12|PARAMS=..|    -> INTERCAMBIAACK|{same}
 *   JUEGA?|...ACTION=17|PARAMS={"NUM","PALO"}| -> JUEGAACK|{same}
 *   REFRESCATIEMPO?|...ACTION=14|PARTIDA=..| -> REFRESCATIEMPOACK|{"ESTADO":"OK","ESTADO_MENSAJE":seconds}
 *   failures answer the same ACK with "ESTADO":"KO","ESTADO_MENSAJE":reason (REFRESCAOK, ROBAOK,
 *   REFRESCAKO are never sent by the stand-in). Any request with a good ID/token also identifies the line.
 *   pushes to a user with an identified socket: PUSH|AS|n|..., PUSH|CHAT|..., the GCM `msg` text;
 *   a push goes to the socket when the user has one, otherwise to the GCM queues of the user's regIds.
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.server.MesaTute.put;

/**
 * Keeps users, games, GCM registrations, push queues, socket writers and reported errors in plain
 * maps. HTTP servlet calls and each socket request run inside synchronized(this), and the public
 * test methods are synchronized, so all of them see one state changed by one thread at a time.
 * Each game's rules live in MesaTute; this class does the accounts, coins, ranking points and
 * pushes around them.
 */
public class ServidorTute {

	/** A stored user. */
	static class Usuario {
		int id;
		String nombre, apellido1, apellido2, email, password, token, aplicacion;
		/**
		 * Defaults every new user starts with; no request here changes them.
		 */
		String pais = "España", codPais = "ES", comAut = "", ciudad = "", pueblo = "", cp = "", idFacebook = "0";
		/**
		 * A new user starts with 20 coins; puntos, puntos3j and puntos4j are the 2-, 3- and
		 * 4-player ranking points that fin() updates.
		 */
		int puntos, puntos3j, puntos4j, puntosOffline, coins = 20, rendidas;
		boolean billing = true, publi = true, robot, verOponente, bloqueado;
		/**
		 * The first coin recharge falls due one RECARGA_MS after the user is created; listaUsuario
		 * pays it out and moves it forward.
		 */
		long ultimoAcceso, recargaEn = System.currentTimeMillis() + RECARGA_MS;
		/**
		 * Insertion-ordered sets that drop duplicates. amigos goes one way: adding B to A's set
		 * leaves B's set unchanged. recientes is filled by sienta() once a game fills.
		 */
		final Set<Integer> amigos = new LinkedHashSet<Integer>(), recientes = new LinkedHashSet<Integer>();
	}

	/**
	 * One hour between coin recharges.
	 */
	static final long RECARGA_MS = 3600 * 1000L;
	/**
	 * MAX_PARTIDAS caps a user's games that are open or in play (abiertasDe). MAX_RENDIDAS caps
	 * surrenders: rendirse increments the count, and only setRendidas lowers it.
	 */
	static final int MAX_PARTIDAS = 10, MAX_RENDIDAS = 5;

	/**
	 * A socketPort of 0 or less starts no socket server, so only HTTP is served.
	 */
	private final int httpPort, socketPort;
	private HttpServer http;
	private ServerSocket socketServer;
	private ExecutorService pool;
	private final Random rnd = new Random();
	/**
	 * Values are strings, sent as they are by ParametrosServlet; parametro() reads them as ints
	 * with a fallback.
	 */
	private final Map<String, String> parametros = new LinkedHashMap<String, String>();
	/**
	 * Volatile because setFalla and setCaducidad are not synchronized, and atiende reads falla
	 * before it takes the lock.
	 */
	private volatile boolean falla, caducidad = true;
	/**
	 * Insertion order keeps user lists, searches and ranking ties in creation order.
	 */
	private final Map<Integer, Usuario> usuarios = new LinkedHashMap<Integer, Usuario>();
	/**
	 * Game id to game, in creation order, so partidas() lists the oldest first.
	 */
	private final Map<String, MesaTute> mesas = new LinkedHashMap<String, MesaTute>();
	/**
	 * Registration id to user id; an entry made by NUEVO maps to null until REGISTRA binds it.
	 */
	private final Map<String, Integer> regIds = new LinkedHashMap<String, Integer>();
	/**
	 * Push lines waiting per registration id; RECIBE removes and returns them, DESREGISTRA drops
	 * them.
	 */
	private final Map<String, List<String>> colasGcm = new HashMap<String, List<String>>();
	/**
	 * Every push line made for each user, kept for the test API and never cleared.
	 */
	private final Map<Integer, List<String>> historial = new HashMap<Integer, List<String>>();
	/**
	 * Writers of the socket lines identified as each user; one user may have several lines open.
	 */
	private final Map<Integer, List<PrintWriter>> sockets = new HashMap<Integer, List<PrintWriter>>();
	/**
	 * The raw form fields of each ErrorServlet request.
	 */
	private final List<Map<String, String>> errores = new ArrayList<Map<String, String>>();
	/**
	 * Offline game UUID to score: ACTION 3 adds the key with null, and ACTION 4 sets the score.
	 */
	private final Map<String, Integer> partidasOffline = new LinkedHashMap<String, Integer>();
	/**
	 * Every accepted socket, so stop() can close the ones still open.
	 */
	private final List<Socket> conexiones = new ArrayList<Socket>();
	/**
	 * Both counters start at 1, so user id 0 never belongs to a real user; the game replies use it
	 * for a free seat.
	 */
	private int siguienteId = 1, siguienteMesa = 1;

	public ServidorTute(int httpPort, int socketPort) {
		this.httpPort = httpPort;
		this.socketPort = socketPort;
		// Default parameters. SOCKET_PUERTO repeats the constructor's socket port so the app
		// learns where to connect. PRECIO_VER_OPONENTE is not among them, so ACTION 11 uses its
		// fallback of 5 unless a test sets it.
		String[][] def = {{"ESTADO", "OK"}, {"MANTENIMIENTO", "false"}, {"VERSION_MINIMA", "1"},
				{"MARKET_URL_INTERNA", "market://details?id=com.quavilix.multiplayertute"}, {"PROB_PUBLI_TRANS", "3"},
				{"PROB_PUBLI_TABLERO", "3"}, {"PROB_PUBLI_MOV", "5"}, {"PRECIO_CREA_PARTIDA", "1"},
				{"PRECIO_APUNTA_PARTIDA", "1"}, {"LIMITE_GANA_OFFLINE", "50"}, {"COINS_RECARGA", "10"},
				{"SOCKET_ACTIVO", "true"}, {"SOCKET_PUERTO", "" + socketPort}, {"SEGUNDOS_ESPERA_GCM", "10"}, {"TIPO_PUBLI", "1"}};
		for (String[] kv : def) parametros.put(kv[0], kv[1]);
	}

	public static void main(String[] args) throws Exception {
		// Fixed ports; the join on the current thread keeps the process alive until it is killed.
		new ServidorTute(8089, 8090).start();
		System.out.println("ServidorTute (stand-in) on 127.0.0.1:8089 / socket 8090");
		Thread.currentThread().join();
	}

	public synchronized ServidorTute start() throws IOException {
		// Headless AWT so imagen() can draw its PNGs without a display.
		System.setProperty("java.awt.headless", "true");
		// One cached pool runs the HTTP handlers, the accept loop and one task per socket
		// connection.
		pool = Executors.newCachedThreadPool();
		// Bound to the loopback address only, with a backlog of 50.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
		// Every path goes to atiende(), which dispatches on the path itself.
		http.createContext("/", this::atiende);
		http.setExecutor(pool);
		http.start();
		if (socketPort > 0) {
			socketServer = new ServerSocket();
			socketServer.bind(new InetSocketAddress("127.0.0.1", socketPort));
			// The accept loop blocks, so it runs on a pool thread and start() returns at once.
			pool.execute(this::aceptaSockets);
		}
		return this;
	}

	/**
	 * Order matters: HTTP stops first, closing the server socket makes accept() throw and ends
	 * aceptaSockets, and closing each open connection ends its readLine loop. Last, shutdownNow
	 * interrupts whatever is still running.
	 */
	public void stop() {
		if (http != null) http.stop(0);
		try {
			if (socketServer != null) socketServer.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (this) {
			for (Socket s : conexiones) {
				try {
					s.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
			conexiones.clear();
			// Clearing sockets means pushes made after this go only to GCM queues.
			sockets.clear();
		}
		if (pool != null) pool.shutdownNow();
	}

	// ------------------------------------------------------------------ Java API for tests

	/** Creates a user (as CreateUserServlet does) and returns its id; the token is getToken(id). */
	public synchronized int crearUsuario(String nombre, String email, String password) {
		// Does no e-mail uniqueness check; CreateUserServlet does that before calling it. Only the
		// name passes through limpia(); the e-mail and password are stored as given.
		Usuario u = new Usuario();
		u.id = siguienteId++;
		u.nombre = limpia(nombre);
		u.apellido1 = "";
		u.apellido2 = "";
		u.email = email;
		u.password = password;
		u.aplicacion = "TUTE";
		// A random UUID, which autentica() later compares against each request's token.
		u.token = UUID.randomUUID().toString();
		usuarios.put(u.id, u);
		return u.id;
	}

	/**
	 * These accessors throw IllegalArgumentException for an unknown id, through usuario().
	 */
	public synchronized String getToken(int id) { return usuario(id).token; }
	public synchronized int getCoins(int id) { return usuario(id).coins; }
	public synchronized void setCoins(int id, int coins) { usuario(id).coins = coins; }
	public synchronized void setBilling(int id, boolean billing) { usuario(id).billing = billing; }
	public synchronized void setVerOponente(int id, boolean ver) { usuario(id).verOponente = ver; }
	public synchronized void bloquear(int id) { usuario(id).bloqueado = true; }
	public synchronized void setRendidas(int id, int n) { usuario(id).rendidas = n; }
	/** Makes idAmigo a friend of id, as AmigosServlet ADDAMIGO does (test setup). */
	public synchronized void hacerAmigos(int id, int idAmigo) { usuario(id).amigos.add(usuario(idAmigo).id); }
	/** The user's next coin recharge is due in that many seconds (test setup). */
	public synchronized void setRecarga(int id, int segundos) { usuario(id).recargaEn = System.currentTimeMillis() + segundos * 1000L; }
	/**
	 * Returns the 2-player ranking points only.
	 */
	public synchronized int getPuntos(int id) { return usuario(id).puntos; }
	/** Sets a user's points for 2, 3 and 4 players and against the phone (test setup). */
	public synchronized void setPuntos(int id, int p2, int p3, int p4, int offline) {
		// Overwrites all four scores at once; fin() later adds to whichever matches the game's
		// player count.
		Usuario u = usuario(id);
		u.puntos = p2;
		u.puntos3j = p3;
		u.puntos4j = p4;
		u.puntosOffline = offline;
	}
	/**
	 * Values stay strings; a value that does not parse as an int makes parametro() fall back to
	 * its default.
	 */
	public synchronized void setParametro(String clave, String valor) { parametros.put(clave, valor); }
	/** true: every request answers HTTP 500. */
	public void setFalla(boolean falla) { this.falla = falla; }
	/** false: a player whose move time is over is never expired. */
	public void setCaducidad(boolean caducidad) { this.caducidad = caducidad; }
	/** Ids of the stored online games, oldest first. */
	public synchronized List<String> partidas() { return new ArrayList<String>(mesas.keySet()); }
	/** The ACTION 6 reply for a game ({"ESTADO","PARTIDA","USUARIOS"}). */
	public synchronized JSONObject estadoPartida(String idPartida) { return estado(mesas.get(idPartida)); }
	/** Creates an open game for a user without charging (test setup); returns its id. */
	public synchronized String crearPartida(int idUsuario, int numJug, int tiempoMov, String asistir) {
		// Always private and without BILLING_COMP, and no coins, locks or game limits are checked.
		MesaTute m = new MesaTute("" + siguienteMesa++, idUsuario, numJug, tiempoMov, true, false, asistir, rnd);
		mesas.put(m.id, m);
		return m.id;
	}
	/** Seats a user in an open game without charging (test setup); the game starts when full. */
	public synchronized void apuntar(String idPartida, int idUsuario) { sienta(mesas.get(idPartida), usuario(idUsuario)); }
	/** Every push made for a user (history, never cleared), each the GCM `msg` text "PUSH|AS|n|...". */
	public synchronized List<String> pushes(int idUsuario) { return new ArrayList<String>(lista(historial, idUsuario)); }
	/** The user a GCM registration id was sent for (null: none yet, or the id is unknown). */
	public synchronized Integer usuarioDeRegistro(String regId) { return regIds.get(regId); }
	/** The pushes still waiting in a GCM registration's queue (not removed). */
	public synchronized List<String> pushesPendientes(String regId) {
		// Returns a copy, so the queue stays for a later RECIBE.
		List<String> l = colasGcm.get(regId);
		return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
	}
	/**
	 * A copy, so the caller cannot change the stored list.
	 */
	public synchronized List<Map<String, String>> errores() { return new ArrayList<Map<String, String>>(errores); }
	/** Offline scores by UUID (null until ACTION 4). */
	public synchronized Map<String, Integer> partidasOffline() { return new LinkedHashMap<String, Integer>(partidasOffline); }

	/**
	 * Every test API method that takes a user id goes through here.
	 */
	private Usuario usuario(int id) {
		Usuario u = usuarios.get(id);
		if (u == null) throw new IllegalArgumentException("no user " + id);
		return u;
	}

	/**
	 * Get-or-create for any map of string lists, used for historial (by user id) and colasGcm (by
	 * registration id).
	 */
	private static <K> List<String> lista(Map<K, List<String>> m, K k) {
		List<String> l = m.get(k);
		if (l == null) m.put(k, l = new ArrayList<String>());
		return l;
	}

	// ------------------------------------------------------------------ HTTP

	private void atiende(HttpExchange ex) throws IOException {
		// Each HTTP request goes: failure switch, form parsing, static images and help pages, then
		// the servlet dispatch under the server lock. A RuntimeException answers 500, while an
		// IOException goes back to the HttpServer.
		try {
			// Checked before any parsing, so while falla is set every path, images included,
			// answers 500 "ERROR".
			if (falla) {
				envia(ex, 500, "text/plain", "ERROR".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String ruta = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<String, String>();
			// The query string and the body fill the same map; the body is parsed second, so a
			// body field overrides a query field of the same name.
			formulario(ex.getRequestURI().getRawQuery(), p);
			InputStream in = ex.getRequestBody();
			formulario(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
			// Images and help pages read no shared state, so they are served outside the lock.
			// Example: the type=large form field draws a 128-pixel image.
			if (ruta.startsWith("/imagenes") || ruta.startsWith("/facebook/")) {
				envia(ex, 200, "image/png", imagen(ruta, p.get("type")));
				return;
			}
			if (ruta.startsWith("/ayuda/")) {
				// Drops the seven characters of "/ayuda/", leaving the file name.
				String html = ayuda(ruta.substring(7));
				if (html == null) envia(ex, 404, "text/plain", "NOT FOUND".getBytes(StandardCharsets.UTF_8));
				else envia(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object r;
			// The same lock as the socket handler and the test API, so requests on either channel
			// change games one at a time.
			synchronized (this) {
				// Drops the leading slash, so "/LoginServlet" becomes "LoginServlet"; a deeper
				// path matches no case and answers 404.
				r = servlet(ruta.substring(1), p);
			}
			// A JSONObject reply is sent as JSON; a String reply, such as the '|' records, as
			// plain text.
			if (r == null) envia(ex, 404, "text/plain", "NOT FOUND".getBytes(StandardCharsets.UTF_8));
			else envia(ex, 200, r instanceof JSONObject ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8",
					r.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			// The stack trace goes to stderr, and the exception text goes back in the 500 body.
			e.printStackTrace();
			envia(ex, 500, "text/plain", ("ERROR " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void envia(HttpExchange ex, int code, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		// HttpExchange reads -1 as no body, so an empty reply, like a search with no match, sends
		// headers only.
		ex.sendResponseHeaders(code, cuerpo.length == 0 ? -1 : cuerpo.length);
		// Closing the body stream ends the exchange.
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}

	/**
	 * Splits on '&'. A pair with no '=' or with an empty key is skipped, and an empty value is
	 * kept. URLDecoder turns '+' into a space. A repeated key keeps its last value.
	 */
	private static void formulario(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String par : s.split("&")) {
			int i = par.indexOf('=');
			if (i <= 0) continue;
			try {
				p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				// a malformed field is skipped
			}
		}
	}

	private Object servlet(String nombre, Map<String, String> p) {
		// The first path segment picks the handler; an unknown name gives null and so a 404.
		switch (nombre) {
		case "ParametrosServlet": return parametrosJson();
		case "CreateUserServlet": return crearUsuarioServlet(p);
		case "LoginServlet": return login(p);
		// ACTION 1034 answers plain text records, while every other GameServlet action answers
		// JSON.
		case "GameServlet": return "1034".equals(v(p, "ACTION")) ? gameTexto(p) : game(p);
		case "GameOfflineServlet": return offline(p);
		case "AmigosServlet": return amigos(p);
		case "BuscarUsuarioServlet": return buscar(p);
		case "BuscarRecienteServlet": return recientes(p);
		// Stores a copy of every field sent and always answers "OK".
		case "ErrorServlet": errores.add(new HashMap<String, String>(p)); return "OK";
		case "GCMServlet": return gcm(p);
		case "ChatServlet": return chat(p);
		default: return null;
		}
	}

	private JSONObject parametrosJson() {
		JSONObject o = new JSONObject();
		// All values go out as strings, numbers included.
		for (Map.Entry<String, String> e : parametros.entrySet()) put(o, e.getKey(), e.getValue());
		return o;
	}

	/**
	 * A missing key throws NullPointerException on trim(), and a non-number throws
	 * NumberFormatException; both are caught and give def. Example: PRECIO_CREA_PARTIDA "1" gives
	 * 1.
	 */
	private int parametro(String clave, int def) {
		try {
			return Integer.parseInt(parametros.get(clave).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/**
	 * The failure shape every JSON handler uses: ESTADO "KO" and the reason in ESTADO_MENSAJE.
	 */
	private static JSONObject ko(String motivo) {
		return put(put(new JSONObject(), "ESTADO", "KO"), "ESTADO_MENSAJE", motivo);
	}

	private static JSONObject ok() {
		return put(new JSONObject(), "ESTADO", "OK");
	}

	/**
	 * A missing field reads as "", and values are trimmed, so callers test isEmpty() rather than
	 * null.
	 */
	private static String v(Map<String, String> p, String k) {
		String s = p.get(k);
		return s == null ? "" : s.trim();
	}

	/**
	 * A null, empty or non-numeric string gives def.
	 */
	private static int entero(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	// ------------------------------------------------------------------ users

	private String crearUsuarioServlet(Map<String, String> p) {
		// Checks run in order: name, password and an e-mail with one '@' and a dot after it give
		// -2, then a taken e-mail gives -1. Both answers are text, not JSON.
		String email = v(p, "email");
		if (v(p, "nombre").isEmpty() || v(p, "password").isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "-2|Faltan datos o el e-mail no es válido";
		if (porEmail(email) != null) return "-1|El e-mail ya está registrado";
		// crearUsuario is synchronized as well; the lock is already held here, and Java monitors
		// are reentrant.
		int id = crearUsuario(v(p, "nombre"), email, v(p, "password"));
		Usuario u = usuarios.get(id);
		u.apellido1 = limpia(v(p, "apellido1"));
		u.apellido2 = limpia(v(p, "apellido2"));
		// Without an aplicacion field the user keeps the "TUTE" set by crearUsuario.
		if (!v(p, "aplicacion").isEmpty()) u.aplicacion = v(p, "aplicacion");
		return "OK|" + id;
	}

	/** '|' separates the text records and push fields, so it never goes into a stored name. */
	private static String limpia(String s) {
		// Newlines are replaced too, because each push is sent as one line.
		return s == null ? "" : s.replace('|', '/').replace('\n', ' ');
	}

	private Usuario porEmail(String email) {
		// A linear scan that returns the first user whose e-mail matches, ignoring case.
		for (Usuario u : usuarios.values()) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	private JSONObject login(Map<String, String> p) {
		// Checks run in order: unknown e-mail or wrong password gives NO_USER, a token that is
		// sent but differs gives TOKEN, and a locked user gives USER_LOCKED. A locked user with a
		// wrong password therefore gets NO_USER.
		Usuario u = porEmail(v(p, "email"));
		if (u == null || !u.password.equals(v(p, "password"))) return ko("NO_USER");
		if (!v(p, "token").isEmpty() && !v(p, "token").equals(u.token)) return ko("TOKEN");
		if (u.bloqueado) return ko("USER_LOCKED");
		// The access time also decides who shows in the ACTION 1034 online list.
		u.ultimoAcceso = System.currentTimeMillis();
		return put(ok(), "USUARIO", usuarioLogin(u, true));
	}

	/**
	 * conBilling adds the token, coins and billing flags; ESTADISTICAS passes false, so other
	 * users' rankings never carry them.
	 */
	private JSONObject usuarioLogin(Usuario u, boolean conBilling) {
		JSONObject o = new JSONObject();
		Object[] kv = {"ID", u.id, "NOMBRE", u.nombre, "APELLIDO1", u.apellido1, "APELLIDO2", u.apellido2, "EMAIL", u.email,
				"PAIS", u.pais, "CODPAIS", u.codPais, "COMAUT", u.comAut, "CIUDAD", u.ciudad, "PUEBLO", u.pueblo, "CP", u.cp,
				"IDFACEBOOK", u.idFacebook, "ID_PERFIL", "" + u.id, "PUNTOS", u.puntos, "PUNTOS3J", u.puntos3j,
				"PUNTOS4J", u.puntos4j, "PUNTOS_OFFLINE", u.puntosOffline, "PARTIDAS_RAPIDAS", rapidas(u)};
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		if (conBilling) {
			Object[] b = {"TOKEN", u.token, "COINS", u.coins, "BILLING", u.billing, "PUBLI", u.publi, "ROBOT", u.robot,
					"VER_OPONENTE", u.verOponente};
			for (int i = 0; i < b.length; i += 2) put(o, (String) b[i], b[i + 1]);
		}
		return o;
	}

	/** The USUARIOS entry of ACTION 6 (ints ID, PUNTOS*, strings the rest); id 0 = free seat. */
	private JSONObject usuarioPartida(Usuario u) {
		// A null user gives the free-seat placeholder: ID 0, name "NO EXISTE", ID_PERFIL "0" and
		// zero points.
		JSONObject o = new JSONObject();
		Object[] kv = {"ID", u == null ? 0 : u.id, "NOMBRE", u == null ? "NO EXISTE" : u.nombre,
				"APELLIDO1", u == null ? "" : u.apellido1, "APELLIDO2", u == null ? "" : u.apellido2,
				"EMAIL", u == null ? "" : u.email, "PAIS", u == null ? "" : u.pais, "CODPAIS", u == null ? "" : u.codPais,
				"COMAUT", u == null ? "" : u.comAut, "CIUDAD", u == null ? "" : u.ciudad, "PUEBLO", u == null ? "" : u.pueblo,
				"CP", u == null ? "" : u.cp, "IDFACEBOOK", u == null ? "0" : u.idFacebook, "ID_PERFIL", u == null ? "0" : "" + u.id,
				"PUNTOS", u == null ? 0 : u.puntos, "PUNTOS3J", u == null ? 0 : u.puntos3j, "PUNTOS4J", u == null ? 0 : u.puntos4j};
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	/** The 13 fields of the search records, then puntos_3j|puntos_4j|puntos_offline (16). */
	private static String registro(Usuario u) {
		// Sixteen '|' fields, with the id both first and thirteenth; fields 11 and 12 are the
		// 2-player points and idFacebook.
		return u.id + "|" + u.nombre + "|" + u.apellido1 + "|" + u.apellido2 + "|" + u.email + "|" + u.pais + "|" + u.comAut
				+ "|" + u.ciudad + "|" + u.pueblo + "|" + u.aplicacion + "|" + u.puntos + "|" + u.idFacebook + "|" + u.id
				+ "|" + u.puntos3j + "|" + u.puntos4j + "|" + u.puntosOffline;
	}

	/** The user of an ID+token request, or null for a bad token. */
	private Usuario autentica(Map<String, String> p) {
		// A missing or non-numeric ID reads as -1, which matches no user, so the request fails
		// with null just as a wrong token does.
		Usuario u = usuarios.get(entero(v(p, "ID"), -1));
		if (u == null || !u.token.equals(v(p, "token"))) return null;
		// Every good ID/token request marks the user as recently seen.
		u.ultimoAcceso = System.currentTimeMillis();
		return u;
	}

	/**
	 * Counts the user's games with a move time of 120 seconds or less that are open (7) or in play
	 * (2).
	 */
	private int rapidas(Usuario u) {
		int n = 0;
		for (MesaTute m : mesas.values())
			if (m.asiento(u.id) >= 0 && m.tiempoMov <= 120 && (m.estado == 2 || m.estado == 7)) n++;
		return n;
	}

	// ------------------------------------------------------------------ GameServlet

	private JSONObject game(Map<String, String> p) {
		// ACTION 6 needs no ID or token; it checks only its own game for expiry before answering.
		int accion = entero(v(p, "ACTION"), -1);
		if (accion == 6) {
			MesaTute m = mesas.get(v(p, "PARTIDA"));
			if (m == null) return put(put(ko("UNKNOWN STATE"), "PARTIDA", new JSONObject()), "USUARIOS", new JSONArray());
			revisaCaducidad(m);
			return estado(m);
		}
		Usuario u = autentica(p);
		if (u == null) {
			JSONObject k = ko("TOKEN");
			// On a bad token, ACTION 17 still gets a PARTIDA with the sent UUID and 0 seconds;
			// every other action gets only the KO fields.
			return accion == 17 ? put(k, "PARTIDA", put(put(new JSONObject(), "UUID", v(p, "PARTIDA")), "SEGUNDOS", 0)) : k;
		}
		// Before any authenticated action, every game is checked for an expired turn, so a stale
		// game ends on the next request from any user. The loop walks a copy of the values.
		for (MesaTute m : new ArrayList<MesaTute>(mesas.values())) revisaCaducidad(m);
		// Null when PARTIDA is missing or unknown; each action that needs a game checks for this
		// itself.
		MesaTute m = mesas.get(v(p, "PARTIDA"));
		switch (accion) {
		case 5: return listaUsuario(u);
		case 7: return abiertas(u);
		case 9: return crear(u, p);
		case 8: return apuntarse(u, m);
		case 15: return eliminar(u, m);
		case 16: return desapuntarse(u, m);
		case 17: case 12: case 13: return jugada(u, m, accion, v(p, "PARAMS"));
		case 14:
			if (m == null || m.asiento(u.id) < 0) return ko("UNKNOWN STATE");
			// Remaining seconds go in ESTADO_MENSAJE as an int, 0 once the game is no longer in
			// play.
			return put(ok(), "ESTADO_MENSAJE", m.segundos());
		case 3: return rendirse(u, m);
		case 11: {
			// Example: with the fallback of 5, a billing user with 4 coins gets NOT_SALDO, and one
			// with 7 is left with 2. A user with billing off sees the opponent without paying.
			int precio = parametro("PRECIO_VER_OPONENTE", 5);
			if (u.billing && u.coins < precio) return ko("NOT_SALDO");
			if (u.billing) u.coins -= precio;
			u.verOponente = true;
			return put(ok(), "COINS", u.coins);
		}
		default: return ko("UNKNOWN ACTION");
		}
	}

	/** ACTION 1034 (online users) answers text: "" or <br/>-separated 16-field records. */
	private Object gameTexto(Map<String, String> p) {
		// A bad token still answers the KO JSON, although success is text.
		Usuario u = autentica(p);
		if (u == null) return ko("TOKEN");
		StringBuilder sb = new StringBuilder();
		long ahora = System.currentTimeMillis();
		for (Usuario o : usuarios.values()) {
			// Lists every other user seen in the last ten minutes.
			if (o.id == u.id || ahora - o.ultimoAcceso > 10 * 60 * 1000L) continue;
			if (sb.length() > 0) sb.append("<br/>");
			// Sixteen fields like registro(), but without aplicacion, and with the seconds since
			// last access in field 12.
			sb.append(o.id + "|" + o.nombre + "|" + o.apellido1 + "|" + o.apellido2 + "|" + o.email + "|" + o.pais + "|"
					+ o.comAut + "|" + o.ciudad + "|" + o.pueblo + "|" + o.puntos + "|" + o.idFacebook + "|"
					+ (ahora - o.ultimoAcceso) / 1000 + "|" + o.id + "|" + o.puntos3j + "|" + o.puntos4j + "|" + o.puntosOffline);
		}
		return sb.toString();
	}

	private JSONObject estado(MesaTute m) {
		if (m == null) return put(put(ko("UNKNOWN STATE"), "PARTIDA", new JSONObject()), "USUARIOS", new JSONArray());
		// Passes 0 unread messages, so NOREADMSJ in this reply is always "0".
		return put(put(ok(), "PARTIDA", m.json(0)), "USUARIOS", usuariosMesa(m));
	}

	private JSONArray usuariosMesa(MesaTute m) {
		JSONArray a = new JSONArray();
		// One entry per seat up to numJug. Example: a 4-player game with two seated gives two
		// users and two ID 0 placeholders.
		for (int s = 0; s < m.numJug; s++)
			a.put(usuarioPartida(s < m.jugadores.size() ? usuarios.get(m.jugadores.get(s)) : null));
		return a;
	}

	private JSONObject listaUsuario(Usuario u) {
		long ahora = System.currentTimeMillis();
		// RecargaThread counts down 3 s less than RECARGA and then asks again: that ask gets the coins
		if (ahora + 3000 >= u.recargaEn) {
			u.coins += parametro("COINS_RECARGA", 10);
			u.recargaEn = ahora + RECARGA_MS;
		}
		JSONArray filas = new JSONArray();
		List<MesaTute> mias = new ArrayList<MesaTute>();
		for (MesaTute m : mesas.values()) if (m.asiento(u.id) >= 0) mias.add(m);
		// Newest game first within each state.
		Collections.reverse(mias);
		// The user's games in play first, then open, then finished, then expired.
		for (int orden : new int[] {2, 7, 0, 3})
			for (MesaTute m : mias) if (m.estado == orden) filas.put(fila(m, u));
		// then the open tables of others that still have a free seat (the row offers to join)
		for (MesaTute m : mesas.values()) if (m.estado == 7 && !m.llena() && m.asiento(u.id) < 0) filas.put(fila(m, u));
		JSONObject r = put(ok(), "PARTIDAS", filas);
		put(r, "COINS", u.coins);
		put(r, "PARTIDAS_RAPIDAS", rapidas(u));
		// Seconds to the next recharge, rounded up: 1001 ms gives 2.
		return put(r, "RECARGA", (int) ((u.recargaEn - ahora + 999) / 1000));
	}

	/** A row with the MesasAbiertasAdapter keys (all strings). */
	private JSONObject fila(MesaTute m, Usuario u) {
		JSONObject f = new JSONObject();
		put(f, "UUID", m.id);
		put(f, "VACIO", "FALSE");
		put(f, "JUGADORES", "" + m.numJug);
		put(f, "ESTADO", "" + m.estado);
		put(f, "PRIVADA", m.privada ? "1" : "0");
		put(f, "ASISTIR", m.asistir);
		// While in play, the seconds left on the current turn; otherwise the configured move time.
		put(f, "TIEMPO_MOVIMIENTO", "" + (m.estado == 2 ? m.segundos() : m.tiempoMov));
		put(f, "LAST_UPDATE_1", m.fecha());
		Integer nl = m.noLeidos.get(u.id);
		put(f, "NOREADMSJ", "" + (nl == null ? 0 : nl));
		// Always four player columns; a seat past numJug or not yet taken gets the placeholder
		// values.
		for (int s = 0; s < 4; s++) {
			Usuario j = s < m.jugadores.size() ? usuarios.get(m.jugadores.get(s)) : null;
			String n = "" + (s + 1);
			put(f, "ID_JUGADOR_" + n, "" + (j == null ? 0 : j.id));
			put(f, "NOMBRE_JUGADOR_" + n, j == null ? "NO EXISTE" : j.nombre);
			put(f, "COD_PAIS_" + n, j == null ? "" : j.codPais);
			put(f, "ID_FACEBOOK_J" + n, j == null ? "0" : j.idFacebook);
			put(f, "ID_PERFIL_J" + n, j == null ? "0" : "" + j.id);
			put(f, "PUNTOS_JUGADOR_" + n, "" + (j == null ? 0 : j.puntos));
			put(f, "PUNTOS3J_JUGADOR_" + n, "" + (j == null ? 0 : j.puntos3j));
			put(f, "PUNTOS4J_JUGADOR_" + n, "" + (j == null ? 0 : j.puntos4j));
			// Seats beyond numJug report 0 ranking points earned.
			put(f, "PUNT_OBT_" + n, "" + (s < m.numJug ? m.puntosObt[s] : 0));
			put(f, "ESTADOJUGADOR_" + n, s < m.numJug ? m.estadoJug[s] : "");
		}
		return f;
	}

	private JSONObject abiertas(Usuario u) {
		JSONArray filas = new JSONArray();
		long ahora = System.currentTimeMillis();
		for (MesaTute m : mesas.values()) {
			// Same filter as the last part of listaUsuario: open, not full and without this user.
			if (m.estado != 7 || m.llena() || m.asiento(u.id) >= 0) continue;
			// Users are never removed, so the creator's record is always found.
			Usuario c = usuarios.get(m.creador);
			JSONObject f = new JSONObject();
			// TIME is how long the game has existed, e.g. 3725 s gives "1:2:5". hms() does not pad
			// the fields.
			Object[] kv = {"ID_PARTIDA", m.id, "BILLING_COMP", "" + m.billingComp, "PUNTOS", "" + c.puntos,
					"PUNTOS3J", "" + c.puntos3j, "NOMBRE", c.nombre, "APELLIDO1", c.apellido1, "APELLIDO2", c.apellido2,
					"PAIS", c.codPais, "ID_PERFIL", "" + c.id, "IDFACEBOOK", c.idFacebook,
					"TIME", hms((int) ((ahora - m.creada) / 1000)), "PUNTUA", "true", "TIEMPOMOVIMIENTO", hms(m.tiempoMov)};
			for (int i = 0; i < kv.length; i += 2) put(f, (String) kv[i], kv[i + 1]);
			filas.put(f);
		}
		return put(ok(), "PARTIDAS", filas);
	}

	/**
	 * Hours, minutes and seconds from a second count, without zero padding.
	 */
	private static String hms(int s) {
		return (s / 3600) + ":" + (s / 60 % 60) + ":" + (s % 60);
	}

	/**
	 * Like rapidas() but with no move-time filter; puedeJugar compares it with MAX_PARTIDAS.
	 */
	private int abiertasDe(Usuario u) {
		int n = 0;
		for (MesaTute m : mesas.values()) if (m.asiento(u.id) >= 0 && (m.estado == 7 || m.estado == 2)) n++;
		return n;
	}

	/** Common checks of create and join; null when the user may take a seat at that price. */
	private JSONObject puedeJugar(Usuario u, int precio) {
		if (u.bloqueado) return ko("USER_LOCKED");
		if (u.rendidas >= MAX_RENDIDAS) return ko("MAX_PAR_RENDIDAS");
		if (abiertasDe(u) >= MAX_PARTIDAS) return ko("MAX_PAR_X_USU");
		if (u.billing && u.coins < precio) return ko("NOT_SALDO");
		return null;
	}

	private JSONObject crear(Usuario u, Map<String, String> p) {
		// A missing NUM_JUG means 2; any value outside 2..4 is refused before anything is charged.
		int numJug = entero(v(p, "NUM_JUG"), 2);
		if (numJug < 2 || numJug > 4) return ko("NUM_JUG");
		// The create price is the parameter times 10 (default 1 gives 10 coins), while joining
		// charges the parameter as it is.
		int precio = parametro("PRECIO_CREA_PARTIDA", 1) * 10;
		JSONObject k = puedeJugar(u, precio);
		if (k != null) return k;
		if (u.billing) u.coins -= precio;
		// TIMEMOVE defaults to 43200 s and is at least 1. The game is private unless PRIVADA is
		// exactly "false", and BILLING_COMP is set only by "true". MesaTute forces ASISTIR to "AS"
		// for 3 or 4 players.
		MesaTute m = new MesaTute("" + siguienteMesa++, u.id, numJug, Math.max(1, entero(v(p, "TIMEMOVE"), 43200)),
				!"false".equals(v(p, "PRIVADA")), "true".equals(v(p, "BILLING_COMP")), v(p, "ASISTIR"), rnd);
		mesas.put(m.id, m);
		return put(put(ok(), "PARTIDA", m.id), "COINS", u.coins);
	}

	private JSONObject apuntarse(Usuario u, MesaTute m) {
		// Any unknown, started, full or already-joined game gives the same UNKNOWN STATE.
		if (m == null || m.estado != 7 || m.llena() || m.asiento(u.id) >= 0) return ko("UNKNOWN STATE");
		int precio = parametro("PRECIO_APUNTA_PARTIDA", 1);
		JSONObject k = puedeJugar(u, precio);
		if (k != null) return k;
		if (u.billing) u.coins -= precio;
		sienta(m, u);
		return put(ok(), "COINS", u.coins);
	}

	/** Seats the user; a full game is dealt and started. Pushes AS|6 to the others. */
	private void sienta(MesaTute m, Usuario u) {
		// apuntarse has already checked the seat is free; the test method apuntar calls this
		// directly.
		m.jugadores.add(u.id);
		m.actualizada = System.currentTimeMillis();
		// Taking the last seat deals the cards and starts the game, and records every pair of
		// these players as recent opponents of each other.
		if (m.llena()) {
			m.empezar(rnd);
			for (int a : m.jugadores)
				for (int b : m.jugadores) if (a != b) usuarios.get(a).recientes.add(b);
		}
		JSONObject d = new JSONObject();
		// ESTADO is 2 when this seat started the game and 7 while seats are still free.
		put(d, "ESTADO", m.estado);
		put(d, "NUM_JUG", m.numJug);
		put(d, "ID_PARTIDA", m.id);
		put(d, "NOMBRE", u.nombre);
		put(d, "USUARIOS", usuariosMesa(m));
		aOtros(m, u.id, "AS|6|" + d);
	}

	private JSONObject eliminar(Usuario u, MesaTute m) {
		// Only the creator may delete, and only while still alone at the open game.
		if (m == null || m.estado != 7 || m.creador != u.id || m.jugadores.size() > 1) return ko("UNKNOWN STATE");
		mesas.remove(m.id);
		// A billing creator gets the full create price (parameter times 10) back.
		if (u.billing) u.coins += parametro("PRECIO_CREA_PARTIDA", 1) * 10;
		return put(ok(), "COINS", u.coins);
	}

	private JSONObject desapuntarse(Usuario u, MesaTute m) {
		// Leaving is allowed only before the game starts; a billing user gets the join price back.
		if (m == null || m.estado != 7 || m.asiento(u.id) < 0) return ko("UNKNOWN STATE");
		m.jugadores.remove(Integer.valueOf(u.id));
		if (u.billing) u.coins += parametro("PRECIO_APUNTA_PARTIDA", 1);
		// The last player leaving deletes the game; otherwise the rest get AS|14.
		if (m.jugadores.isEmpty()) mesas.remove(m.id);
		else aOtros(m, u.id, "AS|14|" + put(put(new JSONObject(), "NOMBRE", u.nombre), "ID_PARTIDA", m.id));
		return put(ok(), "COINS", u.coins);
	}

	/** ACTION 17 play, 12 swap, 13 sing: applied to the stored game, then pushed to the others. */
	private JSONObject jugada(Usuario u, MesaTute m, int accion, String params) {
		JSONObject r;
		// A null game gives an empty UUID and 0 seconds.
		if (m == null) return put(ko("UNKNOWN STATE"), "PARTIDA", put(put(new JSONObject(), "UUID", ""), "SEGUNDOS", 0));
		// -1 when the user has no seat; the MesaTute methods then throw NO_JUGADOR, after the
		// state check.
		int seat = m.asiento(u.id);
		try {
			JSONObject d = new JSONObject();
			put(d, "NOMBRE", u.nombre);
			put(d, "ID_PARTIDA", m.id);
			put(d, "ID_JUGADOR", u.id);
			int res = 0;
			if (accion == 13) {
				// MesaTute.cantar returns 130 only for a tute, which has already ended the game,
				// so it is treated like a last trick.
				res = m.cantar(seat) == 130 ? 2 : 0;
				// The singer's total after the sing, in the 4-player case shared with the partner.
				put(d, "PUNTOS", m.puntos[seat]);
				aOtros(m, u.id, "AS|13|" + d);
			} else {
				// PARAMS must be a JSON object with PALO and NUM, or NUMERO when NUM is missing.
				// Bad JSON or a missing key throws JSONException, which answers PARAMS.
				JSONObject c = new JSONObject(params);
				int num = c.has("NUM") ? c.getInt("NUM") : c.getInt("NUMERO"), palo = c.getInt("PALO");
				put(d, "NUM", num);
				put(d, "PALO", palo);
				if (accion == 12) m.intercambiar(seat, palo, num);
				else res = m.jugar(seat, palo, num);
				// The push goes out only when the move succeeded, because an exception skips it. A
				// play pushes AS|3 and a swap AS|12.
				aOtros(m, u.id, "AS|" + (accion == 12 ? 12 : 3) + "|" + d);
			}
			// Any move clears the player's unread chat count for this game.
			m.noLeidos.remove(u.id);
			// After a won trick, MesaTute has made the winner the new mano, so AS|10 tells
			// everyone, the player included, who leads next.
			if (res == 1) {
				JSONObject b = put(put(put(new JSONObject(), "NOMBRE", usuarios.get(m.jugadores.get(m.mano)).nombre),
						"ID_PARTIDA", m.id), "ID_JUGADOR", m.jugadores.get(m.mano));
				aTodos(m, "AS|10|" + b);
			} else if (res == 2) {
				fin(m, u, 7, -1);
			}
			r = ok();
		} catch (IllegalStateException e) {
			// Each rule failure answers the exception message, such as NO_TURNO, NO_CARTA or
			// NO_CANTE.
			r = ko(e.getMessage());
		} catch (Exception e) {
			r = ko("PARAMS");
		}
		// Every reply, KO included, carries the game UUID and the seconds left on the turn.
		return put(r, "PARTIDA", put(put(new JSONObject(), "UUID", m.id), "SEGUNDOS", m.segundos()));
	}

	private JSONObject rendirse(Usuario u, MesaTute m) {
		// Only a game in play can be surrendered.
		if (m == null || m.estado != 2 || m.asiento(u.id) < 0) return ko("UNKNOWN STATE");
		// abandona gives the win to the next seat's side and RINDE (-3) to the surrendering side,
		// and sets estado 0.
		m.abandona(m.asiento(u.id), "RENDIDO", 0);
		// Counts toward MAX_RENDIDAS, which then blocks creating and joining.
		u.rendidas++;
		fin(m, u, 4, -1);
		return ok();
	}

	/** Expires the player on turn once the move time (plus 2 s) is over; the game ends with ESTADO 3. */
	private void revisaCaducidad(MesaTute m) {
		// Example: with a 60 s move time the player on turn expires once more than 62 s have
		// passed since the turn began. setCaducidad(false) turns this off.
		if (!caducidad || !m.caducada()) return;
		Usuario u = usuarios.get(m.jugadores.get(m.turno));
		// The player on turn is marked EXPIRED, their side gets RINDE, and the game ends with
		// estado 3.
		m.abandona(m.turno, "EXPIRED", 3);
		fin(m, u, 2, u.id);
	}

	/** Books the ranking points of a finished game and pushes AS|tipo (2 expired, 4 surrendered, 7 finished) to the players. */
	private void fin(MesaTute m, Usuario actor, int tipo, int caducado) {
		// Adds each seat's result to the ranking for this player count, never below 0: 0 points
		// plus PIERDE (-1) stays 0.
		for (int s = 0; s < m.numJug; s++) {
			Usuario j = usuarios.get(m.jugadores.get(s));
			if (m.numJug == 2) j.puntos = Math.max(0, j.puntos + m.puntosObt[s]);
			else if (m.numJug == 3) j.puntos3j = Math.max(0, j.puntos3j + m.puntosObt[s]);
			else j.puntos4j = Math.max(0, j.puntos4j + m.puntosObt[s]);
		}
		JSONObject d = new JSONObject();
		put(d, "NOMBRE", actor.nombre);
		put(d, "ID_PARTIDA", m.id);
		// The push carries the whole final game and its users, so a client can draw the end
		// without another request.
		put(d, "PARTIDA", m.json(0));
		put(d, "USUARIOS", usuariosMesa(m));
		for (int id : m.jugadores) {
			// A surrendering player gets no push of their own.
			if (tipo == 4 && id == actor.id) continue; // the surrender's reply refreshes its own board
			// The same object is changed for each receiver before push() turns it into a string,
			// so each line carries its own ERES_TU.
			if (tipo == 2) put(d, "ERES_TU", id == caducado);
			push(id, "AS|" + tipo + "|" + d);
		}
	}

	private void aOtros(MesaTute m, int menos, String msg) {
		// Used for moves, seats and leaving, where the player who acted learns the result from the
		// reply.
		for (int id : m.jugadores) if (id != menos) push(id, msg);
	}

	private void aTodos(MesaTute m, String msg) {
		// Used for a finished trick, which the player who played the last card also has to hear
		// about.
		for (int id : m.jugadores) push(id, msg);
	}

	/** A push for a user: to the user's socket lines if any, else to the GCM queues of the user's regIds. */
	private void push(int idUsuario, String msg) {
		// Newlines become spaces so a push stays one line on a socket, whose protocol reads line
		// by line.
		String linea = "PUSH|" + msg.replace('\n', ' ');
		// Every push is kept in the history, whichever way it is delivered.
		lista(historial, idUsuario).add(linea);
		List<PrintWriter> ws = sockets.get(idUsuario);
		// Delivery is one or the other: a user with any identified socket line gets every push
		// there and nothing in the GCM queues.
		if (ws != null && !ws.isEmpty()) {
			for (PrintWriter w : ws) {
				w.print(linea + "\n");
				w.flush();
			}
			return;
		}
		// Every registration bound to the user gets its own copy; registrations still bound to
		// null are skipped.
		for (Map.Entry<String, Integer> e : regIds.entrySet())
			if (e.getValue() != null && e.getValue() == idUsuario) lista(colasGcm, e.getKey()).add(linea);
	}

	// ------------------------------------------------------------------ other servlets

	private JSONObject offline(Map<String, String> p) {
		int accion = entero(v(p, "ACTION"), -1);
		// ACTION 3 opens an offline game with a new UUID and no score yet.
		if (accion == 3) {
			String uuid = UUID.randomUUID().toString();
			partidasOffline.put(uuid, null);
			return put(put(new JSONObject(), "STATUS", "OK"), "UUID", uuid);
		}
		// ACTION 4 scores only a known UUID, and a repeat overwrites the score. This servlet
		// answers with STATUS, not ESTADO.
		if (accion == 4 && partidasOffline.containsKey(v(p, "PARTIDA"))) {
			partidasOffline.put(v(p, "PARTIDA"), entero(v(p, "PUNTOS"), 0));
			return put(put(new JSONObject(), "STATUS", "OK"), "UUID", v(p, "PARTIDA"));
		}
		return put(new JSONObject(), "STATUS", "KO");
	}

	private Object amigos(Map<String, String> p) {
		// The lowercase id field is the only identification; no token is checked.
		Usuario u = usuarios.get(entero(v(p, "id"), -1));
		String accion = v(p, "ACTION");
		// ADDAMIGO answers text such as "KO|NO_USER"; the other actions answer JSON.
		if (u == null) return accion.equals("ADDAMIGO") ? "KO|NO_USER" : ko("NO_USER");
		if (accion.equals("ADDAMIGO")) {
			Usuario a = usuarios.get(entero(v(p, "idAmigo"), -1));
			// An unknown friend or the user's own id is refused.
			if (a == null || a.id == u.id) return "KO|NO_USER";
			u.amigos.add(a.id);
			return "OK";
		}
		if (accion.equals("VERAMIGOS")) {
			JSONArray l = new JSONArray();
			// Friends come out in the order they were added.
			for (int id : u.amigos) {
				Usuario a = usuarios.get(id);
				JSONObject o = new JSONObject();
				Object[] kv = {"ID", "" + a.id, "NOMBRE", a.nombre, "APELLIDO1", a.apellido1, "APELLIDO2", a.apellido2,
						"PAIS", a.codPais, "PUNTOS", "" + a.puntos, "ID_PERFIL", "" + a.id, "IDFACEBOOK", a.idFacebook,
						"BLOQUEADO", "" + a.bloqueado};
				for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
				l.put(o);
			}
			return put(ok(), "AMIGOS", l);
		}
		if (accion.equals("ESTADISTICAS")) {
			List<Usuario> r = new ArrayList<Usuario>(usuarios.values());
			// By 2-player points, highest first; List.sort is stable, so ties keep creation order.
			r.sort((a, b) -> b.puntos - a.puntos);
			JSONArray l = new JSONArray();
			// At most 20 rows, with pos counting from 1.
			for (int i = 0; i < r.size() && i < 20; i++) {
				Usuario a = r.get(i);
				JSONObject o = new JSONObject();
				Object[] kv = {"id", "" + a.id, "nombre", a.nombre, "apellido1", a.apellido1, "apellido2", a.apellido2,
						"email", a.email, "pais", a.pais, "com_aut", a.comAut, "ciudad", a.ciudad, "pueblo", a.pueblo,
						"aplicacion", a.aplicacion, "puntos", "" + a.puntos, "id_facebook", a.idFacebook, "ID_PERFIL", "" + a.id,
						"id_perfil", "" + a.id, "idfacebook", a.idFacebook, "puntos3j", "" + a.puntos3j,
						"puntos4j", "" + a.puntos4j, "cod_pais", a.codPais, "pos", "" + (i + 1)};
				for (int k = 0; k < kv.length; k += 2) put(o, (String) kv[k], kv[k + 1]);
				l.put(o);
			}
			// The caller's own data, without token or coins, goes next to the ranking.
			return put(put(ok(), "USUARIO", usuarioLogin(u, false)), "RANKING", l);
		}
		return ko("UNKNOWN ACTION");
	}

	private String buscar(Map<String, String> p) {
		// Matches a case-insensitive substring of the name, both surnames and the e-mail joined by
		// spaces.
		String texto = v(p, "nombre").toLowerCase();
		int yo = entero(v(p, "id"), -1);
		StringBuilder sb = new StringBuilder();
		// An empty search text gives "" without scanning.
		if (texto.isEmpty()) return "";
		for (Usuario u : usuarios.values()) {
			String todo = (u.nombre + " " + u.apellido1 + " " + u.apellido2 + " " + u.email).toLowerCase();
			// The searcher's own id is left out.
			if (u.id == yo || !todo.contains(texto)) continue;
			sb.append(sb.length() > 0 ? "<br/>" : "").append(registro(u));
		}
		return sb.toString();
	}

	private String recientes(Map<String, String> p) {
		Usuario yo = usuarios.get(entero(v(p, "id"), -1));
		StringBuilder sb = new StringBuilder();
		if (yo == null) return "";
		// Recent opponents in the order their first shared game filled.
		for (int id : yo.recientes) sb.append(sb.length() > 0 ? "<br/>" : "").append(registro(usuarios.get(id)));
		return sb.toString();
	}

	private String gcm(Map<String, String> p) {
		String accion = v(p, "ACTION"), reg = v(p, "regId");
		switch (accion) {
		case "NUEVO":
			// A new id bound to no user; REGISTRA binds it later.
			reg = "REG-" + UUID.randomUUID(); // unique, as the push service's ids are
			regIds.put(reg, null);
			return reg;
		case "REGISTRA":
			// Any non-empty regId is accepted, not only one made by NUEVO; binding it again moves
			// it to the new user.
			if (reg.isEmpty() || !usuarios.containsKey(entero(v(p, "ID"), -1))) return "KO";
			regIds.put(reg, entero(v(p, "ID"), -1));
			return "OK";
		case "DESREGISTRA":
			regIds.remove(reg);
			colasGcm.remove(reg);
			return "OK";
		case "RECIBE": {
			// Removes and returns the queue, lines joined by newlines, or "" when there is none.
			List<String> l = colasGcm.remove(reg);
			return l == null ? "" : String.join("\n", l);
		}
		default:
			return "KO";
		}
	}

	private JSONObject chat(Map<String, String> p) {
		Usuario u = autentica(p);
		if (u == null) return ko("TOKEN");
		// '|', CR and LF are replaced because the chat push is one '|'-separated line.
		String texto = v(p, "TEXTO").replace('|', '/').replace('\n', ' ').replace('\r', ' ');
		if (texto.isEmpty()) return ko("TEXTO");
		MesaTute m = mesas.get(v(p, "PARTIDA"));
		List<Integer> destinos = new ArrayList<Integer>();
		// With a known game the message goes to the other players at it, and only a player of that
		// game may send it; otherwise DESTINO must be a user.
		if (m != null) {
			if (m.asiento(u.id) < 0) return ko("UNKNOWN STATE");
			for (int id : m.jugadores) if (id != u.id) destinos.add(id);
		} else {
			Usuario d = usuarios.get(entero(v(p, "DESTINO"), -1));
			if (d == null) return ko("NO_USER");
			destinos.add(d.id);
		}
		for (int id : destinos) {
			int n = 1;
			if (m != null) {
				Integer c = m.noLeidos.get(id);
				// A game message bumps each receiver's unread count for that game; a direct
				// message always reports 1.
				m.noLeidos.put(id, n = (c == null ? 0 : c) + 1);
			}
			// Fields: sender id, text, game id ("" for a direct message) and the unread count.
			push(id, "CHAT|" + u.id + "|" + texto + "|" + (m == null ? "" : m.id) + "|" + n);
		}
		return ok();
	}

	// ------------------------------------------------------------------ images and help pages

	/** A small generated PNG: a coloured square with a disc, colour from the path. */
	private static byte[] imagen(String ruta, String tipo) throws IOException {
		// 128 pixels for type=large, 64 otherwise.
		int lado = "large".equals(tipo) ? 128 : 64;
		BufferedImage img = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int h = ruta.hashCode();
		// The path's hash gives the colour, so one path always gets one colour. Masking with
		// 0x7f7f7f keeps each channel at most 0x7f, and OR-ing 0x303030 lifts it to at least 0x30:
		// a channel of 0x05 becomes 0x35.
		g.setColor(new Color(h & 0x7f7f7f | 0x303030));
		g.fillRect(0, 0, lado, lado);
		g.setColor(Color.WHITE);
		g.fillOval(lado / 4, lado / 4, lado / 2, lado / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String ayuda(String fichero) {
		String[][] textos = {
				{"instrucciones_es", "Instrucciones", "El Tute se juega con la baraja española de 40 cartas. Gana quien suma más puntos."},
				{"instrucciones_en", "Instructions", "Tute is played with the 40-card Spanish deck. The player with the most points wins."},
				{"instrucciones_it", "Istruzioni", "Il Tute si gioca con il mazzo spagnolo da 40 carte. Vince chi somma più punti."},
				{"terminos_es", "Términos de uso", "Uso del juego sujeto a estas condiciones."},
				{"terminos_en", "Terms of use", "Use of the game is subject to these terms."},
				{"terminos_it", "Termini d'uso", "L'uso del gioco è soggetto a questi termini."},
				{"privacidad_es", "Política de privacidad", "Solo guardamos los datos necesarios para jugar."},
				{"privacidad_en", "Privacy policy", "We only keep the data needed to play."},
				{"privacidad_it", "Informativa sulla privacy", "Conserviamo solo i dati necessari per giocare."}};
		int i = fichero.lastIndexOf('_');
		// A name with an unknown language suffix falls back to English: "terminos_fr.html" becomes
		// "terminos_en.html". A name without '_' is kept, matches nothing and gets a 404.
		if (i > 0 && !fichero.matches(".*_(es|en|it)\\.html")) fichero = fichero.substring(0, i) + "_en.html";
		for (String[] t : textos)
			if ((t[0] + ".html").equals(fichero))
				return "<html><head><meta charset=\"UTF-8\"><title>" + t[1] + "</title></head><body><h1>" + t[1] + "</h1><p>"
						+ t[2] + "</p></body></html>";
		return null;
	}

	// ------------------------------------------------------------------ socket

	private void aceptaSockets() {
		// Closing socketServer makes accept() throw, which ends this loop.
		while (!socketServer.isClosed()) {
			try {
				Socket s = socketServer.accept();
				synchronized (this) {
					conexiones.add(s);
				}
				// Each connection is read on its own pool thread.
				pool.execute(() -> atiendeSocket(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void atiendeSocket(Socket s) {
		int idLinea = -1;
		PrintWriter w = null;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			String linea;
			// One request per line and one reply line for each.
			while ((linea = r.readLine()) != null) {
				// Part 0 is the command; later parts without '=' are ignored, values are not
				// URL-decoded, and trailing empty parts are dropped by split.
				String[] partes = linea.split("\\|");
				Map<String, String> p = new HashMap<String, String>();
				for (int i = 1; i < partes.length; i++) {
					int k = partes[i].indexOf('=');
					if (k > 0) p.put(partes[i].substring(0, k), partes[i].substring(k + 1));
				}
				String cmd = partes[0].trim(), resp;
				synchronized (this) {
					// While falla is set, no line is identified and every request is treated as
					// unauthenticated.
					Usuario u = falla ? null : autentica(p);
					// The first good ID/token makes this line a push target for that user; a
					// different user's credentials move it to them.
					if (u != null && u.id != idLinea) {
						if (idLinea > 0) lista2(idLinea).remove(w);
						idLinea = u.id;
						lista2(idLinea).add(w);
					}
					// Runs under the same server lock as the HTTP servlets.
					resp = respuestaSocket(cmd, p, u);
				}
				// The reply is written after the server lock is released.
				synchronized (w) {
					w.print(resp + "\n");
					w.flush();
				}
			}
		} catch (IOException e) {
			// the line is gone
		} finally {
			synchronized (this) {
				// The writer leaves the user's push targets and the socket leaves conexiones,
				// whether the line ended normally or failed.
				if (idLinea > 0 && w != null) lista2(idLinea).remove(w);
				conexiones.remove(s);
			}
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/**
	 * Get-or-create of a user's writer list, like lista() but for the sockets map.
	 */
	private List<PrintWriter> lista2(int id) {
		List<PrintWriter> l = sockets.get(id);
		if (l == null) sockets.put(id, l = new ArrayList<PrintWriter>());
		return l;
	}

	private String respuestaSocket(String cmd, Map<String, String> p, Usuario u) {
		String[][] palabras = {{"CANTA?", "CANTAACK", "13"}, {"INTERCAMBIA?", "INTERCAMBIAACK", "12"},
				{"JUEGA?", "JUEGAACK", "17"}, {"REFRESCATIEMPO?", "REFRESCATIEMPOACK", "14"}};
		// LOGIN only reports whether the credentials on the line were good.
		if (cmd.equals("LOGIN")) return u == null ? "LOGINKO|TOKEN" : "LOGINOK|" + u.id;
		for (String[] pal : palabras) {
			if (!pal[0].equals(cmd)) continue;
			// The ACTION of the mapped HTTP action replaces any ACTION the line sent, and game()
			// then runs the same checks as GameServlet.
			p.put("ACTION", pal[2]);
			JSONObject r = falla ? ko("ERROR") : game(p);
			// Every ACK but REFRESCATIEMPOACK gets a PARTIDA. Example: CANTA? with a bad token
			// answers KO plus PARTIDA with the sent UUID and 0 seconds.
			if (!pal[2].equals("14") && !r.has("PARTIDA"))
				put(r, "PARTIDA", put(put(new JSONObject(), "UUID", v(p, "PARTIDA")), "SEGUNDOS", 0));
			return pal[1] + "|" + r;
		}
		// Any other command gets this fixed reply.
		return "REFRESCAKO|UNKNOWN COMMAND";
	}
}
