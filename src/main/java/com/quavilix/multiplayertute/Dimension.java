/*
 * Holds the screen-size-dependent layout of the card table and draws it. The constructor buckets
 * the display density, decodes and scales the background bitmaps, and creates the shared Paint and
 * Rect objects. It then calls calcula, which turns the current width and height into seat
 * positions, card slots and text paints. setDim reruns calcula after a size change.
 * calculaBanderas must fill the flag bitmaps before onDrawCabeceraTablero runs, because that
 * method reads them. The two draw methods paint a Partida's cards, scores, avatars and header onto
 * a Canvas, and the draw order decides what ends up on top.
 */
package com.quavilix.multiplayertute;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.tablero.Partida;
import com.quavilix.multiplayertute.tablero.ValoresBaraja;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.manager.FlagManager;

public class Dimension {
	private int height;
	private int width;
	private Resources res;
	/**
	 * Raw display density from the system metrics, such as 1.5 or 3.0. Unlike the densidad bucket,
	 * it is used directly as a pixel multiplier, for example Math.round(25*density).
	 */
	public float density;
	public int flagImageMeX;
	public int flagImageMeY;
	public int androidX;
	public int androidY;
	public int humanoY;
	public int vidaX;
	public int vidaY;
	public int textoX;
	public int textoX2;
	public int textoY;
	public int numPaintX_0;
	public int numPaintX_1;
	public int numeroY_0;
	public int numeroY_1;
	public Paint[] p_rect;
	public Paint p_rect_aux_2;
	public Paint p_puntos;
	public Paint p_puntos_borde;
	public Paint p_puntos_borde_chico;
	public Paint p_puntos_rojo;
	public Paint p_puntos_azul;
	public Paint p_puntos_rojo_c;
	public Paint p_puntos_rojo_t;
	public Paint p_puntos_azul_c;
	public Paint p_puntos_azul_borde_c;
	public Paint p_waiting_borde_c;
	public Paint p_puntos_amarillo_c;
	public Paint p_puntos_verde_c;
	public Paint p_puntos_negro_c;
	public Paint p_texto;
	public Paint p_bocadillo;
	public Paint p_bocadillo_2;
	public int cartas_puntosX;
	public int cartas_puntosX_1;
	public int cartas_puntosY_0;
	public int cartas_puntosY_1;
	public int cartas_puntosY_2;
	public int cartas_mesaX;
	public int cartas_mesaX_Inc;
	public int botonesHeight;
	public int botones2Height;
	public int botoneraHeight;
	public int palilloHeight;
	public int y_0;
	public int y_1;
	public int[] cartasPosX;
	public int[] cartasPosY;
	public int[] cartasDeltaX;
	public int[] cartasDeltaY;
	public int puntosY_0;
	public int puntosY_1;
	public int puntosY_2;
	public int[] facebookImageX;
	public int[] facebookImageY;
	public Rect[] rect;
	public Rect rect_0_contiene;
	public Rect rect_aux_contiene;
	public Rect rect_aux_2;
	public Rect rect_aux_4;
	public Bitmap[] facebookImage;
	public Bitmap[] fondoUsuario;
	public Bitmap[] flag;
	public Bitmap bolitaroja;
	public Bitmap bolitaverde;
	public Bitmap status_ok;
	public Bitmap status_m;
	public Bitmap status_ko;
	public Bitmap humano;
	public Bitmap robot;
	public Bitmap baldosa;
	public Bitmap baldosarojax12;
	public Bitmap baldosaverdex4;
	public Bitmap baldosaazulx6;
	public Bitmap bocadillo;
	public Bitmap cabeceramain;
	public Bitmap cabeceratablero;
	public Bitmap tablero;
	public Bitmap dorso;
	public Bitmap androide;
	/**
	 * Density bucket from LDPI to XXHDPI, chosen once in the constructor. Most layout branches and
	 * escala depend on it.
	 */
	public int densidad;
	/**
	 * Bucket codes are ordered, so comparisons such as densidad > MDPI mean HDPI, XHDPI or XXHDPI.
	 */
	public static final int LDPI = 0;
	public static final int MDPI = 1;
	public static final int HDPI = 2;
	public static final int XHDPI = 3;
	public static final int XXHDPI = 4;
	private int[] baldosaX;
	private int[] baldosaY;
	/**
	 * Set by the constructor's density branch: 24, 50, 75, 100 or 150. Every density reaches one
	 * branch, so it is never left at zero.
	 */
	private int ladoImagenTablero;
	public Paint p_cabecera_izq;
	public Paint p_cabecera_der;
	public Paint p_cabecera_cent;
	public Paint p_botonera;
	public Paint p_filo_botonera;
	public Paint p_cabecera_app_name;
	public Paint p_cabecera_partida;
	public Paint p_cabecera_tiempo;
	public Paint p_chat_rojo;
	public Paint p_alpha;
	public Typeface font;
	/**
	 * Label chosen per density branch: "square", "normal" or "large".
	 */
	private String imageSize;
	public int latencia_texto_x = 0;
	public int latencia_texto_y = 0;
	public int latencia_icono_x = 0;
	public int latencia_icono_y = 0;
	public int conectado_texto_x = 0;
	public int conectado_texto_y = 0;
	private int xTablero;
	private int yTablero;
	public int textNameY;
	public int textPuntosY;
	public int textReglaY;
	/**
	 * Read from the isTablet boolean resource in the constructor. A tablet is laid out like XHDPI
	 * unless an earlier LDPI, narrow MDPI or HDPI branch matches first.
	 */
	boolean isTablet;


	/**
	 * Returns the unscaled value stored by the constructor's density branch. It is not passed
	 * through escala.
	 */
	public int getLadoImagenTablero(){
		return ladoImagenTablero;
	}

	/**
	 * Percent of the current height, rounded to the nearest pixel. The int height is multiplied by
	 * the float, so fractions survive until the final round: height 480 at 25.58 gives 122.784,
	 * which becomes 123.
	 */
	public int percentHeight(float percent){
		return Math.round((height * percent) / 100);
	}

	/**
	 * Same rounding as percentHeight, applied to width. For example, width 800 at 87.5 gives 700.
	 */
	public int percentWidth(float percent){
		return Math.round((width * percent) / 100);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public Resources getRes() {
		return res;
	}

	public void setRes(Resources res) {
		this.res = res;
	}

	/**
	 * Order matters here. The Paint objects, Rects, arrays, font and facebookImage[0] must exist
	 * before the final calcula call, because calcula configures and reads all of them. That is why
	 * calcula runs last.
	 */
	public Dimension(int width, int height, Resources res) {
		this.height = height;
		this.width = width;
		this.res = res;

		// The tablet flag feeds the layout branch below. It is also rechecked when choosing header
		// text in onDrawCabeceraTablero.
		isTablet = res.getBoolean(R.bool.isTablet);

		//densidad de pantalla a LDPI..XXHDPI
		double den = res.getDisplayMetrics().density;
		// Maps the float density to a bucket. Values of 3.0 and above both land in XXHDPI, [2.0,
		// 3.0) is XHDPI, [1.5, 2.0) is HDPI, [1.0, 1.5) is MDPI and anything below 1.0 is LDPI.
		if (den >= 4.0) {
			densidad = Dimension.XXHDPI;
		}
		else if ((den >= 3.0) &&(den<4.0)) {
			densidad = XXHDPI;
		} 
		else if (den >= 2.0) {
			densidad = XHDPI;
		}
		else if ((den >= 1.5) && (den < 2.0)) {
			densidad = Dimension.HDPI;
		} else if ((den >= 1.0) && (den < 1.5)) {
			densidad = Dimension.MDPI;
		} else if (den < 1.0) {
			densidad = Dimension.LDPI;
		}

		status_ok = BitmapFactory.decodeResource(res, R.drawable.status);
		status_m = BitmapFactory.decodeResource(res, R.drawable.status_away);
		status_ko = BitmapFactory.decodeResource(res, R.drawable.status_busy);
		baldosa = BitmapFactory.decodeResource(res, R.drawable.baldosa);
		cabeceramain = BitmapFactory.decodeResource(res, R.drawable.cabeceramain);
		// There are four avatar and background slots, one per seat index 0 to 3.
		// onDrawCabeceraTablero overwrites them with scaled copies.
		facebookImage = new Bitmap[4];
		fondoUsuario = new Bitmap[4];
		// Placeholder avatar. Slot 0 must be filled here because calcula uses its height to place
		// facebookImageY[2] and facebookImageY[3].
		facebookImage[0]=ImageUtil.getRoundedCornerBitmap(res.getDrawable(R.drawable.no_user_image),8,true);
		bolitaverde = BitmapFactory.decodeResource(res, R.drawable.bolitaverde);
		fondoUsuario[0] = BitmapFactory.decodeResource(res, R.drawable.fondousuario);
		fondoUsuario[1] = BitmapFactory.decodeResource(res, R.drawable.fondousuario);
		fondoUsuario[2] = BitmapFactory.decodeResource(res, R.drawable.fondousuario);
		fondoUsuario[3] = BitmapFactory.decodeResource(res, R.drawable.fondousuario);
		robot = BitmapFactory.decodeResource(res, R.drawable.robot);
		GlobalBean.d("ANCHOxALTO:"+width+"x"+height);
		if (tablero != null) {
			tablero.recycle();
			tablero = null;
			System.gc();
		}

		// The background and header resource is picked by exact pixel width. Only 800, 600 and 768
		// have dedicated images, and any other width falls to the default pair. A 768-wide XXHDPI
		// screen also uses the default pair.
		switch(width){
		case 800: 
			tablero = BitmapFactory.decodeResource(res, R.drawable.tablero800);
			cabeceratablero = BitmapFactory.decodeResource(res, R.drawable.cabeceratablero800);
			break;
		case 600:
			GlobalBean.d("entro EN 600:"+width+"x"+height);
			tablero = BitmapFactory.decodeResource(res, R.drawable.tablero600);
			cabeceratablero = BitmapFactory.decodeResource(res, R.drawable.cabeceratablero600);
			break;
		case 768:
			GlobalBean.d("entro EN 768:"+width+"x"+height);
			if (densidad==XXHDPI) {
				tablero = BitmapFactory.decodeResource(res, R.drawable.tablero);
				cabeceratablero = BitmapFactory.decodeResource(res, R.drawable.cabeceratablero);
			} else {
				tablero = BitmapFactory.decodeResource(res, R.drawable.tablero768);
				cabeceratablero = BitmapFactory.decodeResource(res, R.drawable.cabeceratablero768);
			}
			break;
		default:
			GlobalBean.d("entro EN default:"+width+"x"+height);
			tablero = BitmapFactory.decodeResource(res, R.drawable.tablero);
			cabeceratablero = BitmapFactory.decodeResource(res, R.drawable.cabeceratablero);
			break;
		}

		// Stretches the board to fill the whole surface. The header keeps its decoded height but
		// matches the width; on XXHDPI its height is multiplied by 3/2, so a 60 px header becomes
		// 90. This is skipped when either dimension is zero.
		if (width>0 && height>0) {
		    tablero = Bitmap.createScaledBitmap(tablero, width, height, true);
			if (densidad == XXHDPI) {
				//cabecera 150% mas grande
				cabeceratablero = Bitmap.createScaledBitmap(cabeceratablero, width, cabeceratablero.getHeight() * 3/2, true);
			} else {
				cabeceratablero = Bitmap.createScaledBitmap(cabeceratablero, width, cabeceratablero.getHeight(), true);
			}
		}

		// Twelve tile coordinates per axis, filled by calcula.
		baldosaX = new int[12];
		baldosaY = new int[12];
		p_cabecera_izq = new Paint();
		p_cabecera_der = new Paint();
		p_cabecera_cent = new Paint();
		p_botonera = new Paint();
		p_filo_botonera = new Paint();
		p_cabecera_app_name = new Paint();
		p_cabecera_partida = new Paint();
		p_cabecera_tiempo = new Paint();
		p_chat_rojo = new Paint();
		p_chat_rojo.setStyle(Style.FILL);
		p_chat_rojo.setTextSize(res.getDimension(R.dimen.texto25));
		p_chat_rojo.setTextAlign(Align.CENTER);
		p_chat_rojo.setTypeface(Typeface.DEFAULT_BOLD);
		p_chat_rojo.setColor(Color.RED);
		
		// Alpha of 75 out of 255 makes the bitmap drawn with this paint mostly transparent.
		// onDrawTablero uses it for the vida card once the count reaches 39.
		p_alpha = new Paint();
		p_alpha.setAlpha(75);

		// Custom font loaded from the app assets. It is shared by most score, header and bubble
		// paints in calcula.
		font = Typeface.createFromAsset(res.getAssets(), "Bauhaus93.TTF");

		// Default name baseline. Only the LDPI branch below replaces it.
		textNameY = escala(36);

		// Per-density board offsets and text baselines. The branches are tested in order, so an
		// HDPI tablet takes the HDPI values and an XXHDPI tablet takes the 100 px XHDPI values
		// rather than 150.
		if (densidad == LDPI) {
			yTablero = 30;
			xTablero = 6;
			ladoImagenTablero = 24;
			textNameY = escala(10);
			textPuntosY = escala(35-12);
			textReglaY = escala(35);
			this.setImageSize("square");

		} else if ((densidad == MDPI) && (getWidth() < 600)) {
			yTablero = 58;
			xTablero = 2;
			ladoImagenTablero = 50;
			textPuntosY = escala(50);
			textReglaY = escala(62);
			this.setImageSize("square");

		} else if ((densidad == HDPI)) {
			yTablero = 93;
			xTablero = 3;
			ladoImagenTablero = 75;
			textPuntosY = escala(50);
			textReglaY = escala(62);
			this.setImageSize("normal");

		} else if ((densidad == XHDPI) || (isTablet()) || ((getDensidad() == Dimension.MDPI) && (getWidth()>=600)) ) {
			yTablero = 115;
			xTablero = 3;
			ladoImagenTablero = 100;
			textPuntosY = escala(50);
			textReglaY = escala(62);
			this.setImageSize("large");

		} else if (densidad == XXHDPI) {
			yTablero = 115;
			xTablero = 3;
			ladoImagenTablero = 150;
			textPuntosY = escala(50);
			textReglaY = escala(62);
			this.setImageSize("large");
		}

		// The raw density is stored before calcula, which uses it for card-slot padding and the
		// var_density test.
		density = res.getDisplayMetrics().density;
		p_rect = new Paint[4];
		p_rect[0] = new Paint();
		p_rect[1] = new Paint();
		p_rect[2] = new Paint();
		p_rect[3] = new Paint();
		p_rect_aux_2 = new Paint();
		p_puntos = new Paint();
		p_puntos_borde = new Paint();
		p_puntos_rojo = new Paint();
		p_puntos_azul = new Paint();
		p_puntos_rojo_c = new Paint();
		p_puntos_rojo_t = new Paint();
		p_puntos_azul_c = new Paint();
		p_puntos_azul_borde_c = new Paint();
		p_waiting_borde_c = new Paint();
		p_puntos_amarillo_c = new Paint();
		p_puntos_verde_c = new Paint();
		p_puntos_negro_c = new Paint();
		p_texto = new Paint();
		p_bocadillo = new Paint();
		p_bocadillo_2 = new Paint();
		rect = new Rect[4];
		rect[0] = new Rect();
		rect[1] = new Rect();
		rect[2] = new Rect();
		rect[3] = new Rect();
		rect_0_contiene = new Rect();
		rect_aux_contiene = new Rect();
		rect_aux_2 = new Rect();
		rect_aux_4 = new Rect();
		p_rect[0].setColor(Color.RED);
		p_rect[0].setStrokeWidth(2);
		p_rect[1].setColor(Color.WHITE);
		p_rect[1].setStrokeWidth(2);
		p_rect[0].setStyle(Style.STROKE);
		p_rect[1].setStyle(Style.STROKE);
		p_rect[2].setColor(Color.GREEN);
		p_rect[2].setStrokeWidth(2);
		p_rect[3].setColor(Color.CYAN);
		p_rect[3].setStrokeWidth(2);
		p_rect[2].setStyle(Style.STROKE);
		p_rect[3].setStyle(Style.STROKE);
		p_rect_aux_2.setStyle(Style.STROKE);
		p_rect_aux_2.setColor(Color.YELLOW);
		p_rect_aux_2.setStrokeWidth(2);
		// Card back bitmap, decoded from the deck's bitmap table with indices 4 and 9.
		dorso = BitmapFactory.decodeResource(res, new ValoresBaraja().getBitmapCarta(4, 9));
		// Must run last: every field it reads is assigned above.
		calcula();
	}

	/**
	 * Recomputes the derived layout for a new size. The board and header bitmaps scaled in the
	 * constructor are not rescaled here.
	 */
	public void setDim(int width, int height){
		this.height = height;
		this.width = width;
		calcula();
	}

	public int getDensidad() {
		return densidad;
	}	

	/**
	 * Derives every size-dependent position from width, height and the density bucket, and
	 * reapplies each paint's settings. It runs on every size change, so the paints return to these
	 * values even if a draw method changed them in between.
	 */
	private void calcula(){
		// width / 11 is integer division before rounding. On a 480 px narrow MDPI screen the step
		// is 43 and xTablero is 2, so baldosaX[3] = 2 + 129 = 131.
		for (int i=0; i < 12; i++){
			baldosaX[i] = escala(xTablero) + Math.round((width / 11)*i);
		}

		// The vertical step comes from a fixed 332 base, not from height. At MDPI, escala(332)/11
		// is 30, so baldosaY[j] = 58 + 30*j.
		for (int j=0; j < 12; j++){
			baldosaY[j] = escala(yTablero) + Math.round((escala(332) / 11)*j);
		}

		// Header paints: left-aligned and right-aligned black for the player captions, and
		// centered white for the LDPI middle text.
		p_cabecera_izq.setStyle(Style.FILL);
		p_cabecera_izq.setTextSize(res.getDimension(R.dimen.texto10));
		p_cabecera_izq.setTextAlign(Align.LEFT);
		p_cabecera_izq.setTypeface(Typeface.SANS_SERIF);
		p_cabecera_izq.setColor(Color.BLACK);

		p_cabecera_der.setStyle(Style.FILL_AND_STROKE);
		p_cabecera_der.setTextSize(res.getDimension(R.dimen.texto10));
		p_cabecera_der.setTextAlign(Align.RIGHT);
		p_cabecera_der.setTypeface(Typeface.SANS_SERIF);
		p_cabecera_der.setColor(Color.BLACK);

		p_cabecera_cent.setStyle(Style.FILL_AND_STROKE);
		p_cabecera_cent.setTextSize(res.getDimension(R.dimen.texto15));
		p_cabecera_cent.setTextAlign(Align.CENTER);
		p_cabecera_cent.setTypeface(Typeface.SANS_SERIF);
		p_cabecera_cent.setColor(Color.WHITE);

		p_cabecera_partida.setStyle(Style.FILL_AND_STROKE);
		// The game and time labels get the larger texto23 size at MDPI and LDPI, and texto18 above
		// MDPI.
		if (densidad > MDPI) {
			p_cabecera_partida.setTextSize(res.getDimension(R.dimen.texto18));	
		} else {
			p_cabecera_partida.setTextSize(res.getDimension(R.dimen.texto23));
		}
		p_cabecera_partida.setTextAlign(Align.RIGHT);
		p_cabecera_partida.setTypeface(font);
		p_cabecera_partida.setColor(Color.WHITE);

		p_cabecera_tiempo.setStyle(Style.FILL_AND_STROKE);
		if (densidad > MDPI) {
			p_cabecera_tiempo.setTextSize(res.getDimension(R.dimen.texto18));	
		} else {
			p_cabecera_tiempo.setTextSize(res.getDimension(R.dimen.texto23));
		}
		p_cabecera_tiempo.setTextAlign(Align.LEFT);
		p_cabecera_tiempo.setTypeface(font);
		p_cabecera_tiempo.setColor(Color.WHITE);

		p_cabecera_app_name.setStyle(Style.FILL_AND_STROKE);
		p_cabecera_app_name.setTextSize(res.getDimension(R.dimen.texto25));
		p_cabecera_app_name.setTextAlign(Align.CENTER);
		p_cabecera_app_name.setTypeface(font);
		p_cabecera_app_name.setColor(Color.WHITE);

		p_botonera.setStyle(Style.FILL);
		p_botonera.setColor(Color.LTGRAY);
		
		p_filo_botonera.setStyle(Style.STROKE);
		p_filo_botonera.setStrokeWidth(2);
		p_filo_botonera.setColor(Color.BLACK);

		// Heights of the button strip, sticks and button rows are fractions of height. Above MDPI,
		// a 480 px screen gets botonesHeight = round(355.2) = 355. LDPI and MDPI share values
		// except botones2Height, which is 60% for LDPI and 65% for MDPI.
		if (densidad > MDPI) {
			botoneraHeight=percentHeight(25.58f);
			palilloHeight=percentHeight(87.42f);
			botonesHeight=percentHeight(74f);
			botones2Height=percentHeight(65f);
		} else if (densidad == LDPI) {
			botoneraHeight=percentHeight(29.58f);
			palilloHeight=percentHeight(85.42f);
			botonesHeight=percentHeight(70f);
			botones2Height=percentHeight(60f);
		} else {
			// densidad 1
			botoneraHeight=percentHeight(29.58f);
			palilloHeight=percentHeight(85.42f);
			botonesHeight=percentHeight(70f);
			botones2Height=percentHeight(65f);
		}

		p_puntos_rojo.setStyle(Style.FILL);
		p_puntos_rojo.setTextSize(res.getDimension(R.dimen.texto20));
		p_puntos_rojo.setTextAlign(Align.CENTER);
		p_puntos_rojo.setTypeface(font);
		p_puntos_rojo.setColor(Color.RED);
		p_puntos_rojo.setStrokeWidth(4);

		p_puntos_azul.setStyle(Style.FILL);
		p_puntos_azul.setTextSize(res.getDimension(R.dimen.texto20));
		p_puntos_azul.setTextAlign(Align.CENTER);
		p_puntos_azul.setTypeface(font);
		p_puntos_azul.setColor(Color.CYAN);
		p_puntos_rojo.setStrokeWidth(4);

		p_puntos_rojo_c.setStyle(Style.FILL);
		p_puntos_rojo_c.setTextSize(res.getDimension(R.dimen.texto25));
		p_puntos_rojo_c.setTextAlign(Align.CENTER);
		p_puntos_rojo_c.setTypeface(font);
		p_puntos_rojo_c.setColor(Color.parseColor("#f04d2a"));

		p_puntos_rojo_t.setStyle(Style.FILL);
		p_puntos_rojo_t.setTextSize(res.getDimension(R.dimen.texto30));
		p_puntos_rojo_t.setTextAlign(Align.CENTER);
		p_puntos_rojo_t.setTypeface(font);
		p_puntos_rojo_t.setColor(Color.parseColor("#f04d2a"));

		p_puntos_azul_c.setStyle(Style.FILL);
		p_puntos_azul_c.setTextSize(res.getDimension(R.dimen.texto25));
		p_puntos_azul_c.setTextAlign(Align.CENTER);
		p_puntos_azul_c.setTypeface(font);
		p_puntos_azul_c.setColor(Color.parseColor("#6babca"));

		p_puntos_azul_borde_c.setStyle(Style.STROKE);
		p_puntos_azul_borde_c.setTextSize(res.getDimension(R.dimen.texto20));
		p_puntos_azul_borde_c.setColor(Color.BLACK);
		p_puntos_azul_borde_c.setStrokeWidth(6);
		p_puntos_azul_borde_c.setTypeface(font);
		p_puntos_azul_borde_c.setTextAlign(Align.CENTER);

		p_waiting_borde_c.setStyle(Style.STROKE);
		p_waiting_borde_c.setTextSize(res.getDimension(R.dimen.texto20));
		p_waiting_borde_c.setColor(Color.BLACK);
		p_waiting_borde_c.setStrokeWidth(2);
		p_waiting_borde_c.setTypeface(font);
		p_waiting_borde_c.setTextAlign(Align.CENTER);

		p_puntos_amarillo_c.setStyle(Style.FILL);
		p_puntos_amarillo_c.setTextSize(res.getDimension(R.dimen.texto20));
		p_puntos_amarillo_c.setTextAlign(Align.CENTER);
		p_puntos_amarillo_c.setTypeface(font);
		p_puntos_amarillo_c.setColor(Color.argb(255, 250, 192, 0));

		p_puntos_verde_c.setStyle(Style.FILL);
		p_puntos_verde_c.setTextSize(res.getDimension(R.dimen.texto20));
		p_puntos_verde_c.setTextAlign(Align.CENTER);
		p_puntos_verde_c.setTypeface(font);
		p_puntos_verde_c.setColor(Color.parseColor("#8ca23f"));

		p_puntos_negro_c.setStyle(Style.FILL);
		p_puntos_negro_c.setTextSize(res.getDimension(R.dimen.texto30));
		p_puntos_negro_c.setTextAlign(Align.CENTER);
		p_puntos_negro_c.setTypeface(font);
		p_puntos_negro_c.setColor(Color.BLACK);

		p_puntos.setStyle(Style.FILL);
		p_puntos.setColor(Color.argb(255, 250, 192, 0));
		p_puntos.setTextSize(res.getDimension(R.dimen.texto20));
		p_puntos.setTextAlign(Align.CENTER);
		p_puntos.setTypeface(font);

		p_puntos_borde.setStyle(Style.STROKE);
		p_puntos_borde.setTextSize(res.getDimension(R.dimen.texto20));
		p_puntos_borde.setTextAlign(Align.CENTER);
		p_puntos_borde.setTypeface(font);
		p_puntos_borde.setStrokeWidth(6);
		p_puntos_borde.setColor(Color.BLACK);

		p_texto.setStyle(Style.FILL);
		p_texto.setTextAlign(Align.CENTER);
		p_texto.setTypeface(Typeface.DEFAULT);
		p_texto.setColor(Color.WHITE);
		p_texto.setTextSize(res.getDimension(R.dimen.texto15));

		p_bocadillo.setStyle(Style.FILL);
		p_bocadillo.setTextAlign(Align.CENTER);
		p_bocadillo.setTypeface(font);
		p_bocadillo.setColor(Color.BLACK);
		p_bocadillo.setTextSize(res.getDimension(R.dimen.texto20));

		p_bocadillo_2.setStyle(Style.FILL);
		p_bocadillo_2.setTextAlign(Align.CENTER);
		p_bocadillo_2.setTypeface(font);
		p_bocadillo_2.setColor(Color.BLACK);
		p_bocadillo_2.setTextSize(res.getDimension(R.dimen.texto15));

		// Baselines for the bottom row (y_0) and top row (y_1). At non-LDPI height 480, y_0 =
		// round(399.6) = 400 and y_1 = round(63.36) = 63.
		if (densidad==LDPI) {
			y_0 = percentHeight(81.25f);
			y_1 = percentHeight(16.708332f);
		} else {
			y_0=percentHeight(83.25f);
			y_1 = percentHeight(13.2f);
		}

		// Hand anchors per seat index. Index 0 sits on the bottom row, index 2 on the top row,
		// index 1 near the right edge and index 3 near the left.
		cartasPosX=new int[4];
		cartasPosY=new int[4];

		cartasPosX[0] = percentWidth(23);
		cartasPosY[0] = y_0;
		cartasPosX[1] = percentWidth(87.5f);
		cartasPosY[1] = percentHeight(27);
		cartasPosX[2] = percentWidth(12);
		cartasPosY[2] = y_1;
		cartasPosX[3] = percentWidth(13.5f);
		cartasPosY[3] = percentHeight(40);
		// Screens with density below 1 shift the centre slots by an extra 1.15 percent of height;
		// all other screens add nothing.
		float var_density=0;
		if (density<1) {
			var_density=1.15f;
		}
		int esq_sup_izq_x_0;
		int esq_sup_izq_x_1;
		int esq_sup_izq_y_0;
		int esq_sup_izq_y_1;

		int esq_sup_izq_x_v;
		int esq_sup_izq_y_v;
		// Top-left corners of the centre card slots. LDPI screens use narrower horizontal and
		// vertical offsets from the midpoint. The _v corner is the side slot used for rect_aux_2.
		if (densidad==LDPI) {
			esq_sup_izq_x_0 = percentWidth(50)-percentWidth(3.125f);
			esq_sup_izq_x_1 = esq_sup_izq_x_0;
			esq_sup_izq_y_0 = percentHeight(50)+percentHeight(1.041666f-var_density);
			esq_sup_izq_y_1 = percentHeight(50)-percentHeight(26.208334f+var_density);
			esq_sup_izq_x_v = percentWidth(3.875f);
		} else {
			esq_sup_izq_x_0 = percentWidth(50)-percentWidth(7.125f);
			esq_sup_izq_x_1 = esq_sup_izq_x_0;
			esq_sup_izq_y_0 = percentHeight(50)+percentHeight(2.041666f-var_density);
			esq_sup_izq_y_1 = percentHeight(50)-percentHeight(22.208334f+var_density);
			esq_sup_izq_x_v = percentWidth(5.875f);
		}
		// The _v corner sits 10 percent of height above the vertical centre on every density.
		esq_sup_izq_y_v = percentHeight(50)-percentHeight(10);
		// Card size is measured from a decoded card bitmap, so every slot below is sized in pixels
		// of the actual card art. The bitmap is decoded twice per call.
		int widthCard = BitmapFactory.decodeResource(res, R.drawable.bastos10_c).getWidth();
		int heightCard = BitmapFactory.decodeResource(res, R.drawable.bastos10_c).getHeight();

		// Each slot is the card size plus escala(5) of padding on the right and bottom.
		rect[0].set(esq_sup_izq_x_0, esq_sup_izq_y_0, esq_sup_izq_x_0+widthCard+ escala(5), esq_sup_izq_y_0+heightCard+escala(5));
		// Larger bounds around the bottom slot, widened by 25 and 30 density-scaled pixels on each
		// side.
		rect_0_contiene.set(percentWidth(50)-percentWidth(14.6875f)-Math.round(25*density), 
				percentHeight(50)+percentHeight(1.041666f-var_density)-Math.round(30*density), 
				percentWidth(50)+percentWidth(14.6875f)+Math.round(25*density),
				percentHeight(50)+percentHeight(12.375f+var_density)+Math.round(30*density));
		rect_aux_2.set(esq_sup_izq_x_v, esq_sup_izq_y_v, esq_sup_izq_x_v+widthCard+escala(5), esq_sup_izq_y_v+heightCard+escala(5));

		rect[2].set(esq_sup_izq_x_1, esq_sup_izq_y_1, esq_sup_izq_x_1+widthCard+escala(5),esq_sup_izq_y_1+heightCard+escala(5));
		// Side slots are laid out rotated, so width and height swap: the slot is heightCard wide
		// and widthCard tall. It is centered on rect_aux_2's vertical middle, which is why
		// rect_aux_2 must be set first. rect[1] ends escala(5) plus half a card height left of the
		// right-hand anchor.
		rect[1].set(cartasPosX[1]-heightCard/2-escala(5)-heightCard, rect_aux_2.centerY()-widthCard/2, cartasPosX[1]-heightCard/2-escala(5), rect_aux_2.centerY()+widthCard/2);

		rect[2].set(esq_sup_izq_x_1, esq_sup_izq_y_1, esq_sup_izq_x_1+widthCard+escala(5),esq_sup_izq_y_1+heightCard+escala(5));
		// The mirror of rect[1]: it starts escala(5) plus half a card height right of the
		// left-hand anchor.
		rect[3].set(cartasPosX[3]+heightCard/2+escala(5), rect_aux_2.centerY()-widthCard/2, cartasPosX[3]+heightCard/2+escala(5)+heightCard, rect_aux_2.centerY()+widthCard/2);
		
		rect_aux_2.set(esq_sup_izq_x_v, esq_sup_izq_y_v, esq_sup_izq_x_v+widthCard+escala(5),esq_sup_izq_y_v+heightCard+escala(5));
		// Spans from the left edge to two card widths past the side slot, and one card height
		// above it.
		rect_aux_contiene.set(0, esq_sup_izq_y_v-heightCard, 2*widthCard+esq_sup_izq_x_v+escala(5), 2*heightCard+esq_sup_izq_y_v+escala(5));
		// Anchors the vida card at the right edge and vertical centre of the side slot.
		vidaX = rect_aux_2.centerX()+widthCard/2;
		vidaY = rect_aux_2.centerY();
		cartas_mesaX = percentWidth(10.9375f);

		// Score text positions. The three baselines sit 1 percent of height below their card
		// positions. With height 480 and botonesHeight 355, cartas_puntosY_2 = 480 - 355 - 14 =
		// 111 and puntosY_2 = 116.
		cartas_puntosX = percentWidth(50);
		cartas_puntosX_1 = percentWidth(71);
		cartas_puntosY_0 = botonesHeight;
		cartas_puntosY_1 = y_1;
		cartas_puntosY_2 = percentHeight(100) - botonesHeight - percentHeight(3);
		puntosY_0 = cartas_puntosY_0 + percentHeight(1);
		puntosY_1 = cartas_puntosY_1 + percentHeight(1);
		puntosY_2 = cartas_puntosY_2 + percentHeight(1);

		numeroY_0 = percentHeight(50)+percentHeight(16.6666f);
		numeroY_1 = percentHeight(50)-percentHeight(13.95883f);
		androidX = percentWidth(89.0625f);
		androidY = percentHeight(50)+percentHeight(10.83333f);
		humanoY = percentHeight(50)-percentHeight(20.83333f);
		textoX = percentWidth(78.125f);
		textoX2 = percentWidth(21.875f);
		textoY = percentHeight(5.208333f);
		numPaintX_0 = percentWidth(41.66667f);
		numPaintX_1 = percentWidth(9.375f);

		// Avatar anchors per seat. Slots 1 and 2 sit at 87.5 percent of width.
		// onDrawCabeceraTablero moves slot 1 onto slot 2 in two-player games.
		facebookImageX=new int[4];
		facebookImageY=new int[4];

		facebookImageX[0] = escala(1);
		facebookImageY[0] = y_0-percentHeight(7);
		facebookImageX[1] = percentWidth(87.5f);
		facebookImageY[1] = percentHeight(55);
		facebookImageX[2] = percentWidth(87.5f);
		// Centres the top-right avatar on the top row, using the placeholder avatar's height from
		// the constructor.
		facebookImageY[2] = y_1-facebookImage[0].getHeight()/2;
		facebookImageX[3] = escala(1);
		facebookImageY[3] = percentHeight(32)-facebookImage[0].getHeight();

		// Spacing between consecutive cards of a hand. Seats 0 and 2 step horizontally and seats 1
		// and 3 step vertically.
		cartasDeltaX=new int[4];
		cartasDeltaY=new int[4];
		cartasDeltaX[0] = percentWidth(10.4375f);
		cartasDeltaY[0] = 0;
		cartasDeltaX[1] = 0;
		cartasDeltaY[1] = percentHeight(3);
		cartasDeltaX[2] = percentWidth(10.4375f);
		cartasDeltaY[2] = 0;
		cartasDeltaX[3] = 0;
		cartasDeltaY[3] = percentHeight(3);
	}

	/**
	 * Decodes one flag per player from each user's country code. Slot 0 uses the no-argument user
	 * lookup, and the other slots use the indexed lookup. NUM_JUG must be at least 1, or the write
	 * to flag[0] throws. It must run before onDrawCabeceraTablero, which reads these flags.
	 */
	public void calculaBanderas(int NUM_JUG) {
		flag = new Bitmap[NUM_JUG];
		flag[0]=BitmapFactory.decodeResource(res, FlagManager.getFlag(GlobalBean.getUsuario().getCodPais()));
		for (int j = 1; j<NUM_JUG;++j) {
			flag[j]=BitmapFactory.decodeResource(res, FlagManager.getFlag(GlobalBean.getUsuario(j).getCodPais()));
		}
	}

	/**
	 * Converts a baseline pixel size into the density bucket: multiply by 0.75, 1, 1.5, 2 or 3.
	 * Only LDPI and HDPI round, so escala(36) gives 27 on LDPI and 54 on HDPI.
	 */
	public int escala(int pixel) {
		int result = 0;
		if (densidad == LDPI) {
			result = Math.round(pixel * 0.75f);
		} else if (densidad == MDPI) {
			result = pixel;
		} else if (densidad == HDPI) {
			result = Math.round(pixel * 1.5f);
		} else if (densidad == XHDPI) {
			result = pixel * 2;
		}  else if (densidad == XXHDPI) {
			result = pixel * 3;
		}
		return result;
	}

	public String getImageSize() {
		return imageSize;
	}

	public void setImageSize(String imageSize) {
		this.imageSize = imageSize;
	}


	public boolean isTablet() {
		return isTablet;
	}

	public void setTablet(boolean isTablet) {
		this.isTablet = isTablet;
	}

	/**
	 * Paints one frame of the table in layering order: board, slot frames, vida card, pile,
	 * captured tricks, score labels, opponents' cards, centre cards, robot icon, buttons, own
	 * hand, speech bubbles and floating score numbers. Anything drawn later covers what came
	 * before.
	 */
	public void onDrawTablero(Canvas canvas, Partida partida, boolean offline, boolean isReconectando, boolean isConectado ) {
		canvas.drawBitmap(tablero, 0, 0, null);

		// The bottom slot frame uses the Partida's own rectangle, not this class's rect[0].
		canvas.drawRect(partida.rect[0], p_rect[0]);
		// The side slot frame uses rect_aux_2 for two or three players and rect_aux_4 for four.
		if (partida.getNUM_JUG()<4) {
			canvas.drawRect(rect_aux_2, p_rect_aux_2);
		} else {
			canvas.drawRect(rect_aux_4, p_rect_aux_2);	
		}
		// In two-player games the vida card is shown only while the table view reports it visible.
		// Below a count of 39 it sits at vidaX/vidaY. From 39 on it is unrotated, centered in the
		// side slot and drawn with the translucent p_alpha paint.
		if (partida.getNUM_JUG()==2 ) {
			if (partida.getCont()<39 && partida.tableroview.getVidaVisible()){
				partida.vida.setX(this.vidaX);
				partida.vida.setY(this.vidaY);
				partida.vida.draw(canvas);
			} else if (partida.getCont()>=39  && partida.tableroview.getVidaVisible()){
				partida.vida.setRotate(false);
				partida.vida.setX(rect_aux_2.centerX());
				partida.vida.setY(rect_aux_2.centerY());
				partida.vida.draw(canvas, p_alpha, true, false); 
			}			
		} else if (partida.getNUM_JUG()==3) {
			partida.vida.draw(canvas);
		} else if (partida.getNUM_JUG()==4) {
			partida.vida.draw(canvas);
		}

		// Pile list for the current player count. Each of its first four entries disappears as the
		// count passes a threshold: index 3 after 35, index 2 after 36, index 1 after 37 and index
		// 0 after 38. At count 37 only indices 0 and 1 are drawn. Entries beyond index 3 are
		// skipped here.
		for (int i = 0; i < partida.cartas_mesa[partida.getNUM_JUG()].size(); i++) {
			if (partida.getCont() <= 35 && i==3) {
				partida.cartas_mesa[partida.getNUM_JUG()].get(i).draw(canvas, null, true, false);
			}
			if (partida.getCont() <= 36 && i==2) {
				partida.cartas_mesa[partida.getNUM_JUG()].get(i).draw(canvas, null, true, false);
			}
			if (partida.getCont() <= 37 && i==1 ) {
				partida.cartas_mesa[partida.getNUM_JUG()].get(i).draw(canvas, null, true, false);
			}
			if (partida.getCont() <= 38 && i==0) {
				partida.cartas_mesa[partida.getNUM_JUG()].get(i).draw(canvas, null, true, false);
			}		
		} 

		// Captured-trick cards: entry 4 for a trick won by seat 0, or by seat 2 in four-player
		// games.
		if (partida.getGanaBaza(0) || (partida.getGanaBaza(2) && partida.getNUM_JUG()==4)) { 
			partida.cartas_mesa[partida.getNUM_JUG()].get(4).draw(canvas, null, true, false); 
		}	
		// Entry 6 is drawn when seat 1 wins with three or four players, or when seat 3 wins with
		// four.
		if ((partida.getGanaBaza(1) && partida.getNUM_JUG()==3) || (partida.getGanaBaza(1) && partida.getNUM_JUG()==4) || (partida.getGanaBaza(3) && partida.getNUM_JUG()==4)) { 
			partida.cartas_mesa[partida.getNUM_JUG()].get(6).draw(canvas, null, true, false); 
		}	

		// Entry 5 is drawn when seat 1 wins a two-player game or seat 2 wins a three-player game.
		if ((partida.getGanaBaza(1) && partida.getNUM_JUG()==2) || (partida.getGanaBaza(2) && partida.getNUM_JUG()==3)) { 
			partida.cartas_mesa[partida.getNUM_JUG()].get(5).draw(canvas, null, true, false); 
		}			
		// Each score is drawn twice at the same spot: first with the thick black stroke paint,
		// then with the filled paint, which leaves an outlined label.
		canvas.drawText("+"+Integer.toString(partida.getPuntos(0)), cartas_puntosX,puntosY_0, p_puntos_borde);
		canvas.drawText("+"+Integer.toString(partida.getPuntos(0)), cartas_puntosX,puntosY_0, p_puntos);

		// Where the other scores go depends on player count. Three players place seat 2 on the
		// upper line and seat 1 at cartas_puntosX_1 on the third line. Four players show only seat
		// 1 at cartas_puntosX_1. Two players centre seat 1 on the upper line.
		if (partida.getNUM_JUG()==3) {
			canvas.drawText("+"+Integer.toString(partida.getPuntos(2)), cartas_puntosX,puntosY_1, p_puntos_borde);
			canvas.drawText("+"+Integer.toString(partida.getPuntos(2)), cartas_puntosX,puntosY_1, p_puntos);
			canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), cartas_puntosX_1,puntosY_2, p_puntos_borde);
			canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), cartas_puntosX_1,puntosY_2, p_puntos);
		} else if (partida.getNUM_JUG()==4) {
			canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), cartas_puntosX_1,puntosY_1, p_puntos_borde);
			canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), cartas_puntosX_1,puntosY_1, p_puntos);
		} else {
			canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), cartas_puntosX,puntosY_1, p_puntos_borde);
			canvas.drawText("+"+Integer.toString(partida.getPuntos(1)), cartas_puntosX,puntosY_1, p_puntos);
		}

		// Opponents' hands start at index 1. The local hand, index 0, is drawn later so it covers
		// the buttons.
		for (int j = 1; j<partida.getNUM_JUG();j++) {
			for (int i = 0; i < partida.cartas_mesa[j].size(); i++) {
				partida.cartas_mesa[j].get(i).draw(canvas);
			}
		}

		// Holds the array's monitor while iterating, so code that also synchronizes on
		// carta_centro cannot change slots mid-draw. Empty slots are null and are skipped.
		synchronized (partida.carta_centro) {
			for (int j = 0; j<partida.getNUM_JUG(); j++) {
				if (partida.carta_centro[j]!=null) {
					partida.carta_centro[j].draw(canvas);
				}
			}
		}

		// The robot icon appears only for a billing account flagged as robot, and only online.
		if (GlobalBean.getUsuario().getBilling().isRobot() && !offline) {
			canvas.drawBitmap(robot, percentWidth(13.5f), y_0, null);
		} 

		// Eight buttons are expected. Button 6 is drawn only while enabled; the others are always
		// drawn.
		for (int j = 0; j<8; j++) {
			if (j==6) {
				if (partida.botones[j].isEnable()) { 
					partida.botones[j].draw(canvas);
				}
			} else {
				partida.botones[j].draw(canvas);
			}
		}

		// The local hand is painted after the buttons so its cards appear on top of them.
		for (int i = 0; i < partida.cartas_mesa[0].size(); i++) {
			partida.cartas_mesa[0].get(i).draw(canvas);
		}

		// All four bubble slots are drawn whatever the player count.
		for (int j = 0; j<4;++j) {
			partida.bocadillos[j].draw(canvas);
		}
		// Each visible floating number gets a black outline and then a fill: green for index 0,
		// red for 1, cyan for 2 and yellow for 3.
		if (partida.numero[0].isVisible()) {
			canvas.drawText("+"+Integer.toString(partida.numero[0].getNumero()), partida.numero[0].getX(), partida.numero[0].getY(), p_puntos_azul_borde_c);
			canvas.drawText("+"+Integer.toString(partida.numero[0].getNumero()), partida.numero[0].getX(), partida.numero[0].getY(), p_puntos_verde_c);
		}

		if (partida.numero[1].isVisible()) {
			canvas.drawText("+"+Integer.toString(partida.numero[1].getNumero()), partida.numero[1].getX(), partida.numero[1].getY(), p_puntos_azul_borde_c);
			canvas.drawText("+"+Integer.toString(partida.numero[1].getNumero()), partida.numero[1].getX(), partida.numero[1].getY(), p_puntos_rojo);
		}

		if (partida.numero[2].isVisible()) {
			canvas.drawText("+"+Integer.toString(partida.numero[2].getNumero()), partida.numero[2].getX(), partida.numero[2].getY(), p_puntos_azul_borde_c);
			canvas.drawText("+"+Integer.toString(partida.numero[2].getNumero()), partida.numero[2].getX(), partida.numero[2].getY(), p_puntos_azul);
		}

		if (partida.numero[3].isVisible()) {
			canvas.drawText("+"+Integer.toString(partida.numero[3].getNumero()), partida.numero[3].getX(), partida.numero[3].getY(), p_puntos_azul_borde_c);
			canvas.drawText("+"+Integer.toString(partida.numero[3].getNumero()), partida.numero[3].getX(), partida.numero[3].getY(), p_puntos_amarillo_c);
		}
	}

	/**
	 * Draws each player's background card, avatar, name, points, turn marker and flag, plus the
	 * game and time labels. How much text appears depends on density and tablet mode. Every call
	 * rebuilds the avatars and backgrounds from the image views, so facebookImage and fondoUsuario
	 * change on each frame.
	 */
	public void onDrawCabeceraTablero(Canvas canvas, ImageView[] usuarioImageView, boolean bolitaEstado2, Partida partida, int mNivelRobot, boolean offline, boolean bolitaVisible, int NUM_JUG) {
		String[] nombre_oponente=new String[NUM_JUG];
		UsuarioBean usu[]=new UsuarioBean[NUM_JUG];
		String[] puntos_oponente=new String[NUM_JUG];

		// With two players the opponent takes the top-right slot 2 position. Otherwise slot 1 is
		// put back at 87.5 percent of width and 55 percent of height, which undoes any earlier
		// two-player move.
		if (NUM_JUG == 2) {
			facebookImageX[1] = facebookImageX[2];
			facebookImageY[1] = facebookImageY[2]; 
		} else {
			facebookImageX[1] = percentWidth(87.5f);
			facebookImageY[1] = percentHeight(55);
		}
		for (int i = 0; i < NUM_JUG;++i) {					
			usu[i]=GlobalBean.getUsuario(i);

			nombre_oponente[i]= usu[i].getNombre()+" "+usu[i].getApellido1()+" "+ usu[i].getApellido2();

			// Long names are cut to 13 characters plus an ellipsis, so a 16-character name keeps
			// its first 13. Names containing CPU are kept whole.
			if (nombre_oponente[i]!=null && nombre_oponente[i].length()>13 && !nombre_oponente[i].contains("CPU")) {
				nombre_oponente[i]=nombre_oponente[i].substring(0, 13)+"...";
			}

			// Each avatar is scaled from the image view's bitmap to 13 by 14 percent of width and
			// given rounded corners. The drawable must be a BitmapDrawable or the cast fails.
			facebookImage[i]=ImageUtil.getRoundedCornerBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) usuarioImageView[i].getDrawable()).getBitmap(), percentWidth(13), percentWidth(14), false),16,true);
			int ancho = facebookImage[i].getWidth();
			// The background widens to fit the name. At width 800, percentWidth(1.1) is 9, so a
			// 16-character name needs 18*9 = 162 px, which beats the 104 px avatar.
			if (facebookImage[i].getWidth()<(nombre_oponente[i].length()+2)*percentWidth(1.1f)) {
				ancho = (nombre_oponente[i].length()+2)*percentWidth(1.1f);
			}
			// The background is rescaled from its own previous result each call: the avatar height
			// plus 6 percent of height. Seats other than 0 get 2 extra percent of width.
			if (i == 0) {
				fondoUsuario[i]= Bitmap.createScaledBitmap(fondoUsuario[i], ancho, facebookImage[i].getHeight()+percentHeight(6), false);
			} else {
				fondoUsuario[i]= Bitmap.createScaledBitmap(fondoUsuario[i], percentWidth(2)+ancho, facebookImage[i].getHeight()+percentHeight(6), false);
			}
			int puntos=0;
			// Offline games use the offline points. Online games use the points for the current
			// player count.
			if (offline) {
				puntos = usu[i].getPuntosOffline();				
			} else {
				puntos = usu[i].getPuntosXj(partida.getNUM_JUG());				
			}
			// The "P.E." label is shown for every player online, but only for the local player
			// offline.
			if (!offline || i == 0) {
				puntos_oponente[i]="P.E.: "+puntos;
			} else {
				puntos_oponente[i]="";
			}
			// Seat 0 and seat 3 start at their avatar anchors. Seats 1 and 2 are right-aligned,
			// ending 2 percent of width before the edge.
			if (i==0){
				canvas.drawBitmap(fondoUsuario[i], facebookImageX[i]-5, facebookImageY[i]-5, null);
			} else if (i!=3) {
				canvas.drawBitmap(fondoUsuario[i], getWidth()-ancho-percentWidth(2), facebookImageY[i]-5, null);

			} else if (i==3) {
				canvas.drawBitmap(fondoUsuario[i], facebookImageX[i], facebookImageY[i]-5, null);
			}
		}

		// Avatars are not drawn on LDPI. Seats 2 and 3 appear only when the game has more than two
		// or three players.
		if (getDensidad()!=LDPI) {
			canvas.drawBitmap(facebookImage[0], facebookImageX[0]+percentWidth(1), facebookImageY[0], null);
			canvas.drawBitmap(facebookImage[1], facebookImageX[1]-percentWidth(2), facebookImageY[1], null);

			if (partida.getNUM_JUG()>2) {
				canvas.drawBitmap(facebookImage[2], facebookImageX[2]-percentWidth(2), facebookImageY[2], null);
			} 
			if (partida.getNUM_JUG()>3) {
				canvas.drawBitmap(facebookImage[3], facebookImageX[3]+percentWidth(1), facebookImageY[3], null);
			}
		}

		// The && binds first. For turn 0 the marker needs both bolitaEstado2 and bolitaVisible;
		// for any other turn it is always drawn. On LDPI it goes to a screen corner; otherwise it
		// goes at the edge of that player's background, lifted by the flag height.
		if (bolitaEstado2 && bolitaVisible || partida.getTurno()!=0 ) {			
			if (partida.getTurno()==0) {
				if (getDensidad()==LDPI) {
					canvas.drawBitmap(bolitaverde, 0, 0, null);
				} else {
					canvas.drawBitmap(bolitaverde, (facebookImageX[0]+fondoUsuario[0].getWidth())-bolitaverde.getWidth()/2, facebookImageY[0]-flag[0].getHeight(), null);
				}
			} else if (partida.getTurno()==1) {
				if (getDensidad()==LDPI) {
					canvas.drawBitmap(bolitaverde, getWidth()-bolitaverde.getWidth(), 0, null);
				} else {
					canvas.drawBitmap(bolitaverde, getWidth()-fondoUsuario[1].getWidth()-bolitaverde.getWidth()/2, facebookImageY[1]+fondoUsuario[1].getHeight()-flag[1].getHeight(), null);
				}
			} else if (partida.getTurno()==2) {
				if (getDensidad()==LDPI) {
					canvas.drawBitmap(bolitaverde, 0, 0, null);			
				} else {
					canvas.drawBitmap(bolitaverde, (getWidth()-fondoUsuario[2].getWidth()-bolitaverde.getWidth()/2), facebookImageY[2]+fondoUsuario[2].getHeight()-flag[2].getHeight(), null);
				}
			} else if (partida.getTurno()==3) {
				if (getDensidad()==LDPI) {
					canvas.drawBitmap(bolitaverde, 0, 0, null);			
				} else {
					canvas.drawBitmap(bolitaverde, (facebookImageX[3]+fondoUsuario[3].getWidth())-bolitaverde.getWidth()/2, facebookImageY[3]+fondoUsuario[3].getHeight()-flag[3].getHeight(), null);
				}
			}
		}   

		// Full captions are used on HDPI and above, on tablets, and on MDPI screens at least 600
		// px wide. Names and points sit 2 and 4 percent of height below the avatar. Right-side
		// seats are right-aligned with p_cabecera_der.
		if (getDensidad()==Dimension.HDPI || getDensidad()==Dimension.XHDPI || getDensidad()==Dimension.XXHDPI || isTablet() || ((getDensidad() == Dimension.MDPI) && (getWidth()>=600))) {
			canvas.drawText(nombre_oponente[0], facebookImageX[0], facebookImageY[0]+facebookImage[0].getWidth()+percentHeight(2), p_cabecera_izq);
			canvas.drawText(puntos_oponente[0], facebookImageX[0], facebookImageY[0]+facebookImage[0].getWidth()+percentHeight(4), p_cabecera_izq);

			canvas.drawText(nombre_oponente[1], facebookImageX[1]+facebookImage[1].getWidth()-percentWidth(1), facebookImageY[1]+(facebookImage[1].getWidth())+percentHeight(2), p_cabecera_der);
			canvas.drawText(puntos_oponente[1], facebookImageX[1]+facebookImage[1].getWidth()-percentWidth(1), facebookImageY[1]+(facebookImage[1].getWidth())+percentHeight(4), p_cabecera_der);

			// The game label reads "<jugada>: current/total". Two-player games append the asistir
			// value in parentheses.
			String jugada = getRes().getString(R.string.jugada)+": "+partida.getJugada()+"/"+partida.getNumJugadas();
			if (partida.getNUM_JUG()==2) {
				jugada = jugada+" ("+partida.getAsistir()+")";
			}
			// Right-aligned just inside the screen's right edge, short by the local flag's width.
			canvas.drawText(jugada, getWidth()-flag[0].getWidth(), percentHeight(5), p_cabecera_partida);
			canvas.drawBitmap(flag[0], facebookImageX[0]+percentWidth(0.5f), facebookImageY[0], null);
			canvas.drawBitmap(flag[1], facebookImageX[1]+facebookImage[1].getWidth()-flag[1].getWidth()-percentWidth(2), facebookImageY[1], null);

			if (NUM_JUG>2) {
				canvas.drawText(nombre_oponente[2], facebookImageX[2]+facebookImage[2].getWidth()-percentWidth(1), facebookImageY[2]+(facebookImage[2].getWidth())+percentHeight(2), p_cabecera_der);
				canvas.drawText(puntos_oponente[2], facebookImageX[2]+facebookImage[2].getWidth()-percentWidth(1), facebookImageY[2]+(facebookImage[2].getWidth())+percentHeight(4), p_cabecera_der);
				canvas.drawBitmap(flag[2], facebookImageX[2]+facebookImage[2].getWidth()-flag[2].getWidth()-percentWidth(2), facebookImageY[2], null);
			} 
			if (NUM_JUG>3) {
				canvas.drawText(nombre_oponente[3], facebookImageX[3], facebookImageY[3]+(facebookImage[3].getWidth())+percentHeight(2), p_cabecera_izq);
				canvas.drawText(puntos_oponente[3], facebookImageX[3], facebookImageY[3]+(facebookImage[3].getWidth())+percentHeight(4), p_cabecera_izq);
				canvas.drawBitmap(flag[3], facebookImageX[3]+percentWidth(0.5f), facebookImageY[3], null);
			}
			// The timer shows only once seconds are positive. It is left-aligned just after the
			// flag width.
			if (partida.getSegundos()>0) {
				canvas.drawText(getRes().getString(R.string.tiempo)+": "+GlobalBean.formateaHorasCortas(partida.getSegundos()), flag[0].getWidth()-escala(12), percentHeight(5), p_cabecera_tiempo);
			}
		} else if (getDensidad() == Dimension.LDPI) {
			if (offline) {
				// Changes the shared paint's alignment. It stays centered until calcula runs again
				// and resets it to LEFT.
				p_cabecera_tiempo.setTextAlign(Align.CENTER);
				canvas.drawText("Android CPU", getWidth()-flagImageMeX, textNameY, p_cabecera_der);
				canvas.drawText(String.valueOf(partida.getJugada()), getWidth()/2, percentHeight(4.16666f), p_cabecera_cent);
				
			} else {			
				p_cabecera_tiempo.setTextAlign(Align.CENTER);
				canvas.drawText(getRes().getString(R.string.text_coins) + " "+GlobalBean.getUsuario().getBilling().getCoins() + " " + getRes().getString(R.string.game_regla) + " ", flagImageMeX+facebookImage[0].getWidth(), textReglaY, p_cabecera_izq);
				canvas.drawText(GlobalBean.formateaHorasCortas(partida.getSegundos()) +" "+partida.getJugada(), getWidth()/2, percentHeight(4.16666f), p_cabecera_cent);
			}
		} else if (getDensidad() == Dimension.MDPI && (getWidth()<600)){
			// Narrow MDPI screens show only the local flag next to the avatar and, when running,
			// the timer.
			canvas.drawBitmap(flag[0], flagImageMeX+facebookImage[0].getWidth(), flagImageMeY, null);
			if (partida.getSegundos()>0) {
				canvas.drawText(GlobalBean.formateaHorasCortas(partida.getSegundos()), facebookImage[0].getWidth()+flagImageMeX+flag[0].getWidth()+percentWidth(4.6875f)-escala(12), percentHeight(4.166666f), p_cabecera_tiempo);
			}
		}
	}

}
