package com.quavilix.multiplayertute.util.manager;

import com.quavilix.multiplayertute.R;

/**
 * Categoría de un jugador según sus puntos: principiante (menos de 500), aficionado (500),
 * experto (1000), maestro (2000) y gran maestro (3000 o más). Los puntos negativos cuentan como
 * principiante.
 */
public class CategoriaManager {

	/**
	 * Lower bounds of categories 2 to 5, in ascending order. ICONOS and NOMBRES need one entry
	 * more than this array.
	 */
	private static final int[] MINIMOS = {500, 1000, 2000, 3000};
	private static final int[] ICONOS = {R.drawable.categoria_1, R.drawable.categoria_2, R.drawable.categoria_3, R.drawable.categoria_4, R.drawable.categoria_5};
	private static final int[] NOMBRES = {R.string.util_categoria_1, R.string.util_categoria_2, R.string.util_categoria_3, R.string.util_categoria_4, R.string.util_categoria_5};

	/** Id del drawable con el icono de la categoría. */
	public static int getCodigoCategoria(int puntos) {
		return ICONOS[getCategoria(puntos)];
	}

	/** Id del texto con el nombre de la categoría. */
	public static int getNombreCategoria(int puntos) {
		return NOMBRES[getCategoria(puntos)];
	}

	/**
	 * Counts the minimums reached. 1500 passes 500 and 1000, giving index 2 (experto); 3000 or
	 * more gives index 4.
	 */
	private static int getCategoria(int puntos) {
		int cat = 0;
		while (cat < MINIMOS.length && puntos >= MINIMOS[cat]) cat++;
		return cat;
	}
}
