// Stand-in for the SimpleFacebook library (sromku, com.sromku.simple.fb, 1.x API), which no registry
// serves. Here it is a Facebook sign-in service that nobody is signed in to: isLogin() is false, so the
// app hides its share button.
package com.sromku.simple.fb;

/** Sesion de Facebook de la app. */
public class SimpleFacebook {
	private static SimpleFacebook instancia;

	/** Recibe el resultado de una publicacion. */
	public interface OnPublishListener {
		void onComplete(String postId);

		void onThinking();

		void onException(Throwable throwable);

		void onFail(String reason);
	}

	private SimpleFacebook() {
	}

	public static synchronized SimpleFacebook getInstance() {
		if (instancia == null) instancia = new SimpleFacebook();
		return instancia;
	}

	/** Nadie inicia sesion en este sustituto. */
	public boolean isLogin() {
		// Always false, unlike the library's session check.
		return false;
	}
}
