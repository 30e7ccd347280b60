/*
 * Lets the user pick a subject from R.array.sugestion, write a message, and pass both to an email
 * app through ACTION_SEND addressed to R.string.sugess_mail. onClick builds and starts the intent,
 * and any exception raised there is caught and shown as a failure text. The email app's answer
 * comes back in onActivityResult, whose result code alone chooses between the success and failure
 * texts. While resumed, the screen registers itself with GCMIntentService and sends a screen-view
 * hit.
 */
package com.quavilix.multiplayertute.ayuda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SugessActivity extends Activity implements View.OnClickListener {

	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sugess);

		Typeface font = GlobalBean.getFont();
		TextView cabecera = (TextView) findViewById(R.id.cabecerasugerencias);
		TextView subject = (TextView) findViewById(R.id.sugess_subject);
		TextView contenido = (TextView) findViewById(R.id.sugess_content);
		cabecera.setTypeface(font);
		subject.setTypeface(font);
		contenido.setTypeface(font);
		
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sugestion,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		Spinner spiner = (Spinner) findViewById(R.id.sugess_subject_spinner);
		// onClick later reads this spinner's selected item to build the email subject.
		spiner.setAdapter(adapter);

		View sendButton = findViewById(R.id.sugess_send_button);
		sendButton.setOnClickListener(this);
		
		 // Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override 
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Each result builds its own MensajesManager on the base context.
	    MensajesManager msg = new MensajesManager(getBaseContext());
	    
	    // The mail apps launched here are treated as reporting success with RESULT_CANCELED, and
	    // any other code shows the failure text.
	    if(resultCode==RESULT_CANCELED)
	    {
	    	msg.showText(getString(R.string.text_message_ok), 1);
	    }
	    else
	    {
	    	msg.showText(getString(R.string.text_message_ko), 1);
	    }
	}
	
	@Override
	public void onClick(View v) {
		// This call runs outside the try block, so GlobalBean must already hold a sound manager
		// when the button is pressed.
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		switch (v.getId()) {
		case R.id.sugess_send_button: {
			// An empty string marks success, and the catch overwrites it. If the exception message
			// is null, !"".equals(null) is true, and the user sees "INFO: null".
			String error = "";
			try {
				String email = getResources().getString(R.string.sugess_mail);
				Spinner spiner = (Spinner) findViewById(R.id.sugess_subject_spinner);
				EditText contenido = (EditText) findViewById(R.id.sugess_content_text);

				Intent itSend = new Intent(Intent.ACTION_SEND);
				itSend.setType("plain/text");
				itSend.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
				// A selected item "X" and version "V" give the subject "X V".
				itSend.putExtra(android.content.Intent.EXTRA_SUBJECT, spiner.getSelectedItem().toString() + " "
						+ GlobalBean.getVersion());
				// The extra receives the field's current Editable text as a CharSequence.
				itSend.putExtra(android.content.Intent.EXTRA_TEXT, contenido.getText());
				// Request code 0 is never checked, because onActivityResult reads only resultCode.
				startActivityForResult(itSend, 0);

			} catch (Exception e) {
				error = e.getMessage();
			}
			Context context = getApplicationContext();

			if (!"".equals(error)) {
				MensajesManager msg = new MensajesManager(context);
				msg.showText(getString(R.string.text_message_ko) + " INFO: " + error, 2);
			}
			break;
		}
		default:
			break;
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // GCMIntentService stops referring to this screen once it leaves the foreground.
        GCMIntentService.other_activity=null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GCMIntentService.other_activity=this; // Registrar clase

        // One screen-view hit is sent on each resume, including the return from the email app.
        mTracker.setScreenName("Pantalla~SugessActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
