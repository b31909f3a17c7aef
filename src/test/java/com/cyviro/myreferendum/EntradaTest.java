/*
 * Tests how a DNI enters the app: the splash form, the skip when one is already stored, and the
 * settings screen that changes it and makes the main screen reload. Each test drives activities
 * through the PruebaApp helpers. It checks the saved dni preference, the toasts and the intents
 * started. The last test checks that the about screen opens from the menu.
 */
package com.cyviro.myreferendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class EntradaTest extends PruebaApp {
	/**
	 * The same default preferences the app reads, so tests can seed or check the stored DNI
	 * directly.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void entrarConUnDniValido() {
		SplashActivity splash = abrir(SplashActivity.class, null);
		View formulario = splash.findViewById(R.id.form_dni);
		// The form starts hidden and appears only after the splash delay, so the test waits for it
		// before typing.
		assertEquals(View.GONE, formulario.getVisibility());
		esperar(() -> formulario.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, splash.findViewById(R.id.image_splash).getVisibility());

		EditText dni = (EditText) splash.findViewById(R.id.dni);
		dni.setText("12345678A");
		pulsar(splash, "Aceptar");
		// 12345678A has the right shape but a control letter the check rejects, so a toast appears
		// and the splash stays open.
		assertEquals("DNI no v\u00e1lido", ShadowToast.getTextOfLatestToast());
		assertFalse(splash.isFinishing());

		// The saved value below shows that the spaces around the DNI are trimmed before it is
		// checked and stored.
		dni.setText(" 12345678Z ");
		pulsar(splash, "Aceptar");
		assertEquals("12345678Z", prefs.getString("dni", null));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void conDniGuardadoSeSaltaElFormulario() throws Exception {
		// commit writes synchronously, so the splash already sees the DNI when it is created.
		prefs.edit().putString("dni", "12345678Z").commit();
		SplashActivity splash = abrir(SplashActivity.class, null);
		esperar(splash::isFinishing);
		assertEquals(View.GONE, splash.findViewById(R.id.form_dni).getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// Al salir con atras durante la espera no se abre la pantalla principal
		ActivityController<SplashActivity> otra = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back is pressed during the delay and the activity is torn down; then the test sleeps
		// past DELAY plus a margin and drains the main looper, so any pending start would have run
		// before the check.
		otra.get().onBackPressed();
		otra.pause().stop().destroy();
		Thread.sleep(SplashActivity.DELAY + 500);
		// A condition that is always true just drains the main looper once.
		esperar(() -> true);
		assertNull(shadowOf(otra.get()).getNextStartedActivity());
	}

	@Test
	public void cambiarElDniRecargaLaPrincipal() {
		long ahora = System.currentTimeMillis();
		// The referendum belongs only to the new DNI, so it appears in the list only if the main
		// screen reloads with that DNI.
		crear("00000009D", "Del DNI nuevo", ahora - HORA, ahora + HORA);
		MainActivity main = sincronizar("00000008P");
		elegirMenu(main, R.id.menu_settings);
		IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
		SettingsActivity ajustes = abrir(SettingsActivity.class, pedido.intent);

		// An invalid value gets a toast and the stored DNI keeps its old value.
		escribirDni(ajustes, "1234");
		assertEquals("DNI no v\u00e1lido", ShadowToast.getTextOfLatestToast());
		assertEquals("00000008P", prefs.getString("dni", null));

		escribirDni(ajustes, "00000009D");
		assertEquals("00000009D", prefs.getString("dni", null));
		assertEquals(SettingsActivity.RESULT_DNI_MODIFICADO, shadowOf(ajustes).getResultCode());

		ShadowToast.reset();
		// Hands the settings result to MainActivity as the framework would. The reload ends with a
		// toast, and the reset above lets the wait detect it.
		shadowOf(main).receiveResult(pedido.intent, shadowOf(ajustes).getResultCode(), shadowOf(ajustes).getResultIntent());
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		ListView abiertos = paginas((ViewPager) main.findViewById(R.id.columns)).get("Referendums abiertos");
		assertEquals(Arrays.asList("Del DNI nuevo"), filas(abiertos));
	}

	/** Pulsa la preferencia del DNI, escribe en su dialogo y pulsa Aceptar. */
	private void escribirDni(SettingsActivity ajustes, String dni) {
		ListView lista = ajustes.getListView();
		// Row 0 of the preference list is expected to be the DNI preference; clicking it opens its
		// edit dialog.
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditTextPreference) ajustes.findPreference("dni")).getEditText().setText(dni);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close, so the preference change has been handled before the
		// caller checks it.
		esperar(() -> !dialogo.isShowing());
	}

	@Test
	public void acercaDe() {
		MainActivity main = sincronizar("12345678Z");
		elegirMenu(main, R.id.menu_about);
		Intent intent = shadowOf(main).getNextStartedActivity();
		AboutActivity about = abrir(AboutActivity.class, intent);
		// The about layout is expected to contain the app name.
		assertTrue(((TextView) about.findViewById(R.id.about)).getText().toString().contains("myReferendum"));
	}
}
