/*
 * STAND-IN for Google Play in-app billing (the Play Billing service that sells coin packs).
 * No payment can be made here: every purchase answers "not paid", so the shop leaves the coins as
 * they were. Only a test's own call to setRespuestaDePrueba(true) makes it answer "paid"; no
 * setting or start flag does.
 */
package billing;

/** Pasarela de compras (stand-in): comprar(producto, listener) contesta al momento. */
public final class PasarelaPago {
	/** Resultado de una compra. */
	public interface OnCompraListener {
		void onCompraTerminada(String producto, boolean pagado);
	}

	private static volatile boolean respuestaDePrueba = false;

	private PasarelaPago() {
	}

	/** Solo para las pruebas: true hace que las compras contesten pagadas. */
	public static void setRespuestaDePrueba(boolean pagado) {
		respuestaDePrueba = pagado;
	}

	public static void comprar(String producto, OnCompraListener listener) {
		listener.onCompraTerminada(producto, respuestaDePrueba);
	}
}
