package com.quavilix.multiplayertute.util.thread;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;


/**
 * Descarga una imagen de perfil en su propio hilo y la manda al handler como MensajeHilo(19, bitmap);
 * el bitmap es null si falla. La url es la plantilla con XXXXXX (id) y TTTTTT (tamaño); un id con
 * "." es un fichero del servidor de imagenes (carpeta m).
 */
public class ImageHilo extends Thread {
	private final Handler handler;
	private final String url;

	public ImageHilo(Handler handler, String plantilla, String id, String tamanyo) {
		this.handler = handler;
		// An id with "." goes to the image server. Anything else fills the template, and a null id
		// becomes "null".
		this.url = id != null && id.contains(".") ? GlobalBean.getUrlImagenesPerfil() + "/m/" + id
				: plantilla.replace("XXXXXX", String.valueOf(id)).replace("TTTTTT", tamanyo);
	}

	@Override
	public void run() {
		Bitmap bmp = ImageUtil.getImageBitmapFromFacebook(url);
		Message m = Message.obtain();
		// The action is always 19, whoever started the thread.
		m.obj = new MensajeHilo(19, bmp);
		handler.sendMessage(m);
	}
}
