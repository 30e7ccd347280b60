package com.quavilix.multiplayertute.util.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.ImageUtil;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Carga imágenes de URLs en segundo plano, con una caché en memoria compartida por todos los
 * cargadores. Mientras llega la imagen el ImageView muestra no_user_image.
 */
public class ImageLoader {

	/**
	 * The limit and sizeOf are both in KB. A 256 MB heap gives a 32768 KB cache (one eighth), and
	 * a 100x100 ARGB_8888 bitmap counts as 39 KB.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	/**
	 * At most three downloads run at once. Daemon threads do not keep the process alive.
	 */
	private static final ExecutorService hilos = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	// Última URL pedida para cada ImageView: las listas reciclan las vistas.
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * Pone en el ImageView la imagen de la URL: al momento si está en caché, si no la de espera y
	 * después, desde el hilo de la UI, la descargada.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded first, so pending loads for this view see the new URL and drop theirs. Null is
		// stored as an empty string for the same reason.
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap bitmap = url != null ? cache.get(url) : null;
		// The cached image and the placeholder are set on the calling thread, so call this from
		// the UI thread.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.no_user_image);
		if (url == null) return;

		hilos.execute(new Runnable() {
			public void run() {
				// The view was reused for another URL before the download started, so skip it.
				if (!url.equals(imageViews.get(imageView))) return;
				final Bitmap descargada = ImageUtil.getImageBitmapFromFacebook(url);
				if (descargada == null) return;
				// Cached even if the view has moved on, so the next request for this URL is
				// immediate.
				cache.put(url, descargada);
				handler.post(new Runnable() {
					public void run() {
						// Checked again on the UI thread, because the view may have been reused
						// during the download.
						if (url.equals(imageViews.get(imageView))) imageView.setImageBitmap(descargada);
					}
				});
			}
		});
	}
}
