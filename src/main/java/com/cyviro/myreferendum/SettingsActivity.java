/*
 * Shows the preference screen from R.xml.settings and checks each new dni before it is stored. A
 * valid value is accepted and also returned to the calling activity with RESULT_DNI_MODIFICADO and
 * the dni as an extra.
 */
package com.cyviro.myreferendum;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.cyviro.myreferendum.util.Util;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	public static final String KEY_DNI = "dni";
	public static final int RESULT_DNI_MODIFICADO = 1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		findPreference(KEY_DNI).setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean res = false;

		String dni = (String) newValue;

		if (!Util.validaDNI(dni)) {
			Toast.makeText(this, "DNI no v\u00e1lido", Toast.LENGTH_SHORT).show();
		} else {
			Intent data = new Intent();
			data.putExtra(KEY_DNI, dni);
			setResult(RESULT_DNI_MODIFICADO, data);
			res = true;
		}

		return res;
	}
}
