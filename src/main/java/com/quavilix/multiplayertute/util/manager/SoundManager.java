/*
 * Keeps a SoundPool and a map from the app's own keys (the five constants below) to the sample ids
 * that the pool returns on load. initSounds must run before addSound, because addSound uses the
 * pool and the context it sets. cargaSonidos calls them in that order. playSound reads the sound
 * setting on every call, so turning the setting off takes effect without reloading anything.
 */
package com.quavilix.multiplayertute.util.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.quavilix.multiplayertute.R;

/**
 * Efectos de sonido con SoundPool: initSounds, addSound(clave, R.raw.x) y playSound(clave).
 * Suena solo si el ajuste de sonido (ConfiguracionManager.getMusic) esta activo.
 */
public class SoundManager {
	public static final int PULSABOTON = 1;
	public static final int PULSABOTONERA = 2;
	public static final int GANAR = 3;
	public static final int PERDER = 4;
	public static final int MOVER_CARTA = 5;

	private SoundPool soundPool;
	private Context context;
	private final SparseIntArray sonidos = new SparseIntArray();

	/** Gestor con los cinco sonidos de la aplicacion ya cargados. */
	public static SoundManager cargaSonidos(Context ctx) {
		SoundManager sm = new SoundManager();
		sm.initSounds(ctx);
		sm.addSound(PULSABOTON, R.raw.pulsaboton);
		sm.addSound(PULSABOTONERA, R.raw.pulsabotonera);
		sm.addSound(GANAR, R.raw.ganar);
		sm.addSound(PERDER, R.raw.perder);
		sm.addSound(MOVER_CARTA, R.raw.mover_carta);
		return sm;
	}

	@SuppressWarnings("deprecation")
	public void initSounds(Context ctx) {
		// Stores the application context, not ctx itself; it is later used both to load samples
		// and to read the sound setting.
		context = ctx.getApplicationContext();
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	public void addSound(int clave, int rawId) {
		sonidos.put(clave, soundPool.load(context, rawId, 1));
	}

	public void playSound(int clave) {
		// A key that was never added, or a manager whose initSounds never ran, plays nothing
		// instead of failing.
		if (soundPool != null && sonidos.indexOfKey(clave) >= 0 && ConfiguracionManager.getMusic(context)) {
			// Full volume on both channels, priority 1, loop 0 (play once) and normal rate 1f.
			soundPool.play(sonidos.get(clave), 1f, 1f, 1, 0, 1f);
		}
	}
}
