package com.quavilix.multiplayertute.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.tablero.Partida;
import com.quavilix.multiplayertute.tablero.TableroOnlineActivity;
import com.quavilix.multiplayertute.util.listview.ImageLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilidades de imagen (esquinas redondeadas, recorte, descarga) y de apertura del tablero online.
 */
public class ImageUtil {

	/**
	 * Pasa el Drawable a Bitmap y le redondea las esquinas. suavizar activa el antialias del borde.
	 */
	public static Bitmap getRoundedCornerBitmap(Drawable drawable, int radio, boolean suavizar) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables with no intrinsic size report -1. The minimum of 1 keeps createBitmap from
			// throwing on a zero or negative size.
			bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return getRoundedCornerBitmap(bitmap, radio, suavizar);
	}

	/**
	 * Devuelve una copia del Bitmap con las esquinas redondeadas con el radio dado en píxeles.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radio, boolean suavizar) {
		// A new ARGB_8888 bitmap, so the cut corners come out transparent. The source bitmap is
		// left unchanged.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(suavizar);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels
		// only inside the mask, so swapping these steps loses the rounding.
		canvas.drawRoundRect(new RectF(rect), radio, radio, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Recorta el centro del Bitmap a ancho x alto. Si es más pequeño, antes lo amplía para cubrirlo.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int ancho, int alto) {
		// The larger ratio makes both sides cover the target. Example: 100x50 into 80x80 gives
		// max(0.8, 1.6) = 1.6, scaled to 160x80.
		float escala = Math.max((float) ancho / bitmap.getWidth(), (float) alto / bitmap.getHeight());
		if (escala > 1) {
			// Math.max stops rounding from leaving a scaled side one pixel short of the target.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(ancho, Math.round(bitmap.getWidth() * escala)),
					Math.max(alto, Math.round(bitmap.getHeight() * escala)), true);
		}
		// Centred offsets: 160x80 cropped to 80x80 starts at x=40, y=0. A bitmap already large
		// enough is not scaled down, only cropped from its centre.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - ancho) / 2, (bitmap.getHeight() - alto) / 2, ancho, alto);
	}

	/**
	 * Descarga la imagen de la URL con un GET. Bloquea, así que no se llama desde el hilo de la UI.
	 * Devuelve null si falla la descarga o la imagen no se puede leer.
	 */
	public static Bitmap getImageBitmapFromFacebook(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(15000);
			con.setInstanceFollowRedirects(true);
			// Any status other than 200 gives null without reading the body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream is = con.getInputStream();
			try {
				// decodeStream returns null when the data is not an image.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			GlobalBean.d("getImageBitmapFromFacebook " + url + ": " + e);
			return null;
		} finally {
			// Runs on every path, including the early return on a bad status.
			if (con != null) con.disconnect();
		}
	}

	/**
	 * Pinta en el ImageView la foto de perfil, si no la de Facebook, y si no la imagen por defecto.
	 * El ImageView queda siempre con un BitmapDrawable (Dimension lo convierte a Bitmap).
	 */
	public static void pintaImagen(String idPerfil, String idFacebook, ImageView img, ImageLoader il) {
		// The text 0, the text null and blank all mean no id. The profile photo takes precedence
		// over the Facebook one.
		if (idPerfil != null && !"0".equals(idPerfil) && !"null".equals(idPerfil) && !"".equals(idPerfil.trim())) {
			il.DisplayImage(GlobalBean.getUrlImagenesPerfil() + "/p/" + idPerfil, img);
		} else if (idFacebook != null && !"0".equals(idFacebook) && !"null".equals(idFacebook) && !"".equals(idFacebook.trim())) {
			il.DisplayImage(FacebookUtil.getUrlById(idFacebook, "square"), img);
		} else {
			img.setImageResource(R.drawable.no_user_image);
		}
	}

	/**
	 * Guarda en GlobalBean los demás jugadores de la partida, en su asiento relativo al usuario,
	 * como hace TableroOnlineView. Los toma del array USUARIOS de params; si no lo hay no hace nada
	 * (el tablero los carga al refrescar).
	 */
	public static void cargaJugadores(String idPartida, int numJug, JSONObject params) {
		JSONArray usuarios = params != null ? params.optJSONArray("USUARIOS") : null;
		UsuarioBean logado = GlobalBean.getUsuario();
		if (usuarios == null || logado == null) return;

		// Entries beyond numJug are ignored.
		int n = Math.min(numJug, usuarios.length());
		int pos = -1;
		for (int j = 0; j < n; j++) {
			JSONObject usu = usuarios.optJSONObject(j);
			// If the user's id appears twice, the last match wins.
			if (usu != null && usu.optInt("ID") == logado.getId()) pos = j;
		}
		// The logged user is not among the players, so nothing is stored.
		if (pos == -1) return;

		for (int j = 0; j < n; j++) {
			JSONObject usu = usuarios.optJSONObject(j);
			int asiento = Partida.transformaPos(j - pos, numJug);
			// Seat 0 is the logged user's own and is never overwritten here. Null entries are
			// skipped. setUsuario only accepts seats 0 to 3.
			if (usu == null || asiento == 0) continue;
			GlobalBean.setUsuario(asiento, new UsuarioBean(
					usu.optInt("ID"),
					usu.optString("NOMBRE"),
					usu.optString("APELLIDO1"),
					usu.optString("APELLIDO2"),
					usu.optString("EMAIL"),
					null,
					usu.optString("PAIS"),
					usu.optString("CODPAIS"),
					usu.optString("COMAUT"),
					usu.optString("CIUDAD"),
					usu.optString("PUEBLO"),
					usu.optString("CP"),
					"ANGRYSTICKS",
					null,
					usu.optInt("PUNTOS"),
					0,
					usu.optString("IDFACEBOOK", "0"),
					"",
					usu.optString("ID_PERFIL", "0"),
					usu.optInt("PUNTOS3J"),
					usu.optInt("PUNTOS4J")));
		}
	}

	/**
	 * Abre el tablero online de la partida.
	 */
	public static void openTablero(Activity activity, String idPartida, int numJug) {
		Intent intent = new Intent(activity, TableroOnlineActivity.class);
		intent.putExtra("com.quavilix.multiplayertute.tablero.id_partida", idPartida);
		intent.putExtra("com.quavilix.multiplayertute.tablero.NUM_JUG", numJug);
		activity.startActivity(intent);
	}
}
