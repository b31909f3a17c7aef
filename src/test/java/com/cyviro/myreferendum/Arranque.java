/*
 * Starts the app the way a phone launcher does, under Robolectric, and prints what the user would
 * see. It finds the launcher activity through the package manager and fills the DNI form if the
 * splash shows it. Then it follows the activity the splash starts and waits for the sync toast.
 * Finally it prints that toast, the action bar title, and the rows of each page by title.
 */
package com.cyviro.myreferendum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Arranque de la app, como lo hace el lanzador de un telefono, contra el servidor que indica la
 * propiedad myreferendum.servidor. No es una prueba: solo corre con -Dtest=Arranque (ver README).
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Context contexto = RuntimeEnvironment.getApplication();
		Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		// The start class comes from the manifest's launch intent rather than a fixed class, so
		// this run follows whatever activity is declared there.
		Class<? extends Activity> inicio = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(inicio, lanzador).setup().get();

		View formulario = splash.findViewById(R.id.form_dni);
		// With a stored DNI the splash finishes by itself; otherwise it shows the form, which is
		// filled from the dni system property, or left empty when that property is unset.
		PruebaApp.esperar(() -> splash.isFinishing() || formulario.getVisibility() == View.VISIBLE);
		if (!splash.isFinishing()) {
			((EditText) splash.findViewById(R.id.dni)).setText(System.getProperty("dni", ""));
			PruebaApp.pulsar(splash, "Aceptar");
		}

		Intent siguiente = shadowOf(splash).getNextStartedActivity();
		// No started activity means the splash refused the DNI, and its toast says why.
		if (siguiente == null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}
		// Cleared so the wait below stops only on the toast from MainActivity's sync.
		ShadowToast.reset();
		Activity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
		PruebaApp.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println(ShadowToast.getTextOfLatestToast());
		System.out.println(main.getActionBar().getTitle());
		for (Map.Entry<String, ListView> pagina : PruebaApp.paginas((ViewPager) main.findViewById(R.id.columns)).entrySet()) {
			System.out.println("== " + pagina.getKey());
			for (String fila : PruebaApp.filas(pagina.getValue())) {
				System.out.println("   " + fila);
			}
		}
	}
}
