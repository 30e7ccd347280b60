/*
 * Shows the preferences from R.xml.preferences but reacts only to the language list. On creation
 * it preselects the list entry matching the resource locale's language, when that language is es,
 * en or it. A change maps the chosen label back to a language code, applies it to the default
 * Locale and the base resources, saves it through ConfiguracionManager, stores its upper-case form
 * in GlobalBean and relaunches the app's entry activity. While resumed, it registers itself with
 * GCMIntentService and reports a screen view.
 */
package com.quavilix.multiplayertute.ayuda;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class ConfiguracionActivity extends PreferenceActivity
		implements
			Preference.OnPreferenceChangeListener {
	/**
	 * Kept so onPreferenceChange can recognize the language list by reference.
	 */
	private ListPreference languageList;
	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		PreferenceScreen prefSet = getPreferenceScreen();

		GlobalBean.d(getBaseContext().getResources().getConfiguration().locale.getLanguage());

		// A missing "idiomaPref" key returns null and makes the next line throw; a preference of
		// another type fails this cast.
		languageList = (ListPreference) prefSet.findPreference("idiomaPref");
		languageList.setOnPreferenceChangeListener(this);
		// The list stores localized label strings rather than codes, which is why
		// onPreferenceChange compares labels. For any other language nothing is set, and the list
		// keeps its stored value.
		if (getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("es")) {
			languageList.setDefaultValue(getString(R.string.espanyol));
			languageList.setValue(getString(R.string.espanyol));
		} else if (getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("en")) {
			languageList.setDefaultValue(getString(R.string.ingles));
			languageList.setValue(getString(R.string.ingles));
		} else if (getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("it")) {
			languageList.setDefaultValue(getString(R.string.italiano));
			languageList.setValue(getString(R.string.italiano));
		}

		 // Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean correcto = false;
		// A change to any other preference returns false, so Android does not save it.
		if (preference == languageList) {
			correcto = true;
			String idioma = (String) newValue;
			// A label that matches none of the three strings falls back to "es".
			String languageToLoad = "es";
			ConfiguracionManager cm = new ConfiguracionManager(this);
			if (getString(R.string.espanyol).equals(idioma))
				languageToLoad = "es";
			else if (getString(R.string.ingles).equals(idioma))
				languageToLoad = "en";
			else if (getString(R.string.italiano).equals(idioma))
				languageToLoad = "it";

			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			cm.setIdioma(languageToLoad);
			// Choosing the English label stores "en" through ConfiguracionManager and "EN" in
			// GlobalBean, which the help screen passes to GlobalBean's URL getters.
			GlobalBean.setLocale(languageToLoad.toUpperCase());
			refresh();
		}
		return correcto;
	}

	private void refresh() {
		// The relaunch brings the entry activity back, and CLEAR_TOP removes the activities above
		// it, so the screens shown next load with the updated resources.
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        GCMIntentService.other_activity=null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GCMIntentService.other_activity=this; // Registrar clase

        mTracker.setScreenName("Pantalla~ConfiguracionActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
