/*
 * Shows a splash screen for three seconds. If a dni is already saved it then goes straight to
 * MainActivity; otherwise it swaps the image for a form where the user enters one. The wait and
 * the check run in SplashTask off the UI thread, and the screen change happens in onPostExecute on
 * the UI thread. aceptar saves a valid dni under "dni", the key the other screens read, and opens
 * MainActivity.
 */
package com.cyviro.myreferendum;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.cyviro.myreferendum.util.Util;

public class SplashActivity extends Activity {
	/**
	 * In milliseconds, as passed to Thread.sleep.
	 */
	protected static final int DELAY = 3000; // 3 segundos
	/**
	 * Assigned only in onPostExecute, when the dni form is shown.
	 */
	private EditText mEditText;
	private SplashTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		mTask = new SplashTask();
		mTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash before the delay ends cancels the task, so it opens nothing.
		mTask.cancel(true);
	}

	public void aceptar(View view) {
		String dni = mEditText.getText().toString().trim();

		if (!Util.validaDNI(dni)) {
			Toast.makeText(this, "DNI no v\u00e1lido", Toast.LENGTH_SHORT).show();
		} else {
			// commit writes synchronously, so the dni is stored before MainActivity starts.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("dni", dni);
			editor.commit();
			
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	public void cancelar(View view) {
		finish();
	}

	/**
	 * Waits DELAY, then reports whether a dni is already stored.
	 */
	class SplashTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args) {
            try {
                Thread.sleep(DELAY);
            } catch (InterruptedException e) {
            }
            
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
            String dni = sp.getString("dni", null);
            
            return dni != null ? true : false;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result) {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			} else {
				// The image fades out and the dni form fades in, taking its place.
				View view = SplashActivity.this.findViewById(R.id.image_splash);
				view.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, android.R.anim.fade_out));
				view.setVisibility(View.GONE);
				
				view = SplashActivity.this.findViewById(R.id.form_dni);
				view.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, android.R.anim.fade_in));
				view.setVisibility(View.VISIBLE);
				
				mEditText = (EditText) findViewById(R.id.dni);
			}
		}
	}
}
