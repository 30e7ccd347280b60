package com.quavilix.multiplayertute.tablero;

import com.quavilix.multiplayertute.R;

/**
 * Constant tables of the Spanish deck: the points of each card and its drawable.
 * palo 0 bastos, 1 copas, 2 espadas, 3 oros (4 is the back); numero 0..9 is
 * As, 2, 3, 4, 5, 6, 7, Sota, Caballo, Rey.
 */
public class ValoresBaraja {

	/** Points by numero; the suit does not matter. */
	private static final int[] PUNTOS = {11, 0, 10, 0, 0, 0, 0, 2, 3, 4};

	/** Drawables by palo and numero, named after the face value (Sota 10, Caballo 11, Rey 12). */
	private static final int[][] BITMAPS = {
		{R.drawable.bastos1_c, R.drawable.bastos2_c, R.drawable.bastos3_c, R.drawable.bastos4_c, R.drawable.bastos5_c,
			R.drawable.bastos6_c, R.drawable.bastos7_c, R.drawable.bastos10_c, R.drawable.bastos11_c, R.drawable.bastos12_c},
		{R.drawable.copas1_c, R.drawable.copas2_c, R.drawable.copas3_c, R.drawable.copas4_c, R.drawable.copas5_c,
			R.drawable.copas6_c, R.drawable.copas7_c, R.drawable.copas10_c, R.drawable.copas11_c, R.drawable.copas12_c},
		{R.drawable.espadas1_c, R.drawable.espadas2_c, R.drawable.espadas3_c, R.drawable.espadas4_c, R.drawable.espadas5_c,
			R.drawable.espadas6_c, R.drawable.espadas7_c, R.drawable.espadas10_c, R.drawable.espadas11_c, R.drawable.espadas12_c},
		{R.drawable.oros1_c, R.drawable.oros2_c, R.drawable.oros3_c, R.drawable.oros4_c, R.drawable.oros5_c,
			R.drawable.oros6_c, R.drawable.oros7_c, R.drawable.oros10_c, R.drawable.oros11_c, R.drawable.oros12_c}
	};

	/**
	 * The palo is ignored. A numero outside 0..9 throws ArrayIndexOutOfBoundsException. Each suit
	 * adds up to 11+10+2+3+4 = 30 points.
	 */
	public int getPuntos(int palo, int numero) {
		return PUNTOS[numero];
	}

	/**
	 * Drawable id of the card; palo 4 gives the back whatever the numero.
	 */
	public int getBitmapCarta(int palo, int numero) {
		// A palo outside 0..4 throws. For palo 4 the numero is never checked.
		return palo == 4 ? R.drawable.dorso_c : BITMAPS[palo][numero];
	}
}
