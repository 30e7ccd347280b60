package com.quavilix.multiplayertute.client;

import com.quavilix.multiplayertute.util.GlobalBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Socket client of the game server. A background thread connects, identifies the user with the
 * first line, hands every received line to the listener and reconnects after a failure until
 * desconecta is called. Lines are written on a second thread, so envia may be called from the UI
 * thread.
 */
public class ClienteJuegos {

	/**
	 * Receives each line sent by the server, on the client's reading thread.
	 */
	public interface OnLineaRecibida {
		void lineaRecibida(String linea);
	}

	/**
	 * Timeouts and the retry pause are in milliseconds.
	 */
	private static final int TIEMPO_CONEXION = 5000;
	private static final int TIEMPO_ENVIO = 5000;
	private static final int ESPERA_RECONEXION = 2000;

	private final String host;
	private final int puerto;
	private final OnLineaRecibida listener;

	private volatile boolean activo;
	private volatile boolean conectado;
	private volatile boolean reconectando;

	private Socket socket;
	private BufferedWriter salida;
	private Thread hilo;
	/**
	 * A single thread runs every write, so lines go out one at a time in submission order.
	 */
	private final ExecutorService envios = Executors.newSingleThreadExecutor();

	public ClienteJuegos(String host, int puerto, OnLineaRecibida listener) {
		this.host = host;
		this.puerto = puerto;
		this.listener = listener;
	}

	/**
	 * Arranca el hilo que conecta, lee y reconecta.
	 */
	public void conecta() {
		// Set before the thread starts, so bucle runs at least one attempt.
		activo = true;
		hilo = new Thread("ClienteJuegos") {
			@Override
			public void run() {
				bucle();
			}
		};
		hilo.start();
	}

	private void bucle() {
		while (activo) {
			// A fresh socket per attempt, since a closed socket cannot connect again.
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(host, puerto), TIEMPO_CONEXION);
				BufferedReader entrada = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// Published under the same lock that escribe and desconecta use.
				synchronized (this) {
					socket = s;
					salida = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
				}
				// The login goes out before conectado is true, so envia cannot send anything ahead
				// of it.
				if (!escribe(ClienteComandos.login + "|ID=" + GlobalBean.getUsuario().getId() + "|token=" + GlobalBean.getUsuario().getToken() + "|")) {
					throw new IOException("identificacion no enviada");
				}
				conectado = true;
				reconectando = false;
				String linea;
				while (activo && (linea = entrada.readLine()) != null) {
					try {
						listener.lineaRecibida(linea);
					} catch (RuntimeException e) {
						GlobalBean.d("ClienteJuegos linea " + linea + ": " + e.toString());
					}
				}
			} catch (IOException e) {
				GlobalBean.d("ClienteJuegos: " + e.toString());
			}
			// Reached after a closed stream, a read error or a failed login alike.
			conectado = false;
			cierra(s);
			if (activo) {
				// se reintenta la conexion hasta que se llame a desconecta
				reconectando = true;
				try {
					Thread.sleep(ESPERA_RECONEXION);
				} catch (InterruptedException e) {
				}
			}
		}
		reconectando = false;
	}

	private synchronized boolean escribe(String linea) {
		try {
			salida.write(linea);
			salida.write("\n");
			salida.flush();
			return true;
		} catch (IOException | NullPointerException e) {
			// un socket roto se cierra para que el hilo reconecte
			cierra(socket);
			return false;
		}
	}

	private static void cierra(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Envia una linea al servidor. Devuelve false si no hay conexion o el envio falla.
	 */
	public boolean envia(final String linea) {
		// Without a connection this returns false at once and queues nothing.
		if (!conectado) {
			return false;
		}
		try {
			return envios.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return escribe(linea);
				}
			}).get(TIEMPO_ENVIO, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Cierra la conexion y no vuelve a conectar.
	 */
	public void desconecta() {
		activo = false;
		conectado = false;
		if (hilo != null) {
			// Interrupting wakes the thread from its reconnection pause so it sees activo false.
			hilo.interrupt();
		}
		try {
			// The close is queued behind pending writes; a second call hits a shut executor and is
			// caught below.
			envios.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (ClienteJuegos.this) {
						cierra(socket);
					}
				}
			});
			envios.shutdown();
		} catch (RuntimeException e) {
			// ya estaba desconectado
		}
	}

	public boolean isConectado() {
		return conectado;
	}

	public boolean isReconectando() {
		return reconectando;
	}

}
