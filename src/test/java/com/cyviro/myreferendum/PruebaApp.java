/*
 * Shared base of the Robolectric tests. It starts one vote server per JVM, points the app at it
 * through the myreferendum.servidor property, and tracks every activity it opens so that each is
 * destroyed after the test. Helpers seed the DNI and wait for the sync toast, drive menus and
 * buttons, create referendums on the server, and read pager pages and list rows as text. Every
 * helper waits for background work through esperar, which drains the main looper and polls a
 * condition.
 */
package com.cyviro.myreferendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyviro.myreferendum.model.Pregunta;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorVotos;

/**
 * Base de las pruebas: el stand-in del servidor de votos en este proceso, y las actividades
 * abiertas, que se destruyen al final para liberar la base de datos.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
	static final long HORA = 3600 * 1000L;
	/**
	 * Static so it outlives each test class; a subclass may replace it, as ListasTest does after
	 * stopping it.
	 */
	static ServidorVotos servidor;
	private final List<ActivityController<?>> abiertas = new ArrayList<ActivityController<?>>();

	@BeforeClass
	public static void arrancarServidor() throws IOException {
		// Runs before each test class, but the null check keeps one server and one URL for the
		// whole run.
		if (servidor == null) {
			servidor = new ServidorVotos(0);
			// The port is read back from the server to build the URL the app uses.
			System.setProperty("myreferendum.servidor", "http://127.0.0.1:" + servidor.getPuerto() + ServidorVotos.RUTA);
		}
	}

	@After
	public void cerrar() {
		// Only activities opened through abrir are tracked; a test that builds one directly with
		// Robolectric has to destroy it itself, as EntradaTest does.
		for (ActivityController<?> c : abiertas) {
			c.destroy();
		}
	}

	<T extends Activity> T abrir(Class<T> clase, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(clase, intent);
		abiertas.add(c);
		// setup drives the activity through create, start, postCreate, resume and visible.
		return c.setup().get();
	}

	/** Abre la pantalla principal con ese DNI y espera a que termine la sincronizacion. */
	MainActivity sincronizar(String dni) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("dni", dni).commit();
		// Cleared first so the wait below stops on this sync's toast, success or failure, and not
		// on an older one.
		ShadowToast.reset();
		MainActivity main = abrir(MainActivity.class, null);
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		return main;
	}

	/** Elige una opcion del menu de la pantalla principal, inflado de su recurso. */
	static void elegirMenu(MainActivity main, int id) {
		RoboMenu menu = new RoboMenu(main);
		// Inflating the real menu resource into the RoboMenu lets findItem return the item that is
		// then selected.
		main.onCreateOptionsMenu(menu);
		main.onMenuItemSelected(0, menu.findItem(id));
	}

	static Pregunta pregunta(MainActivity main, String texto) throws SQLException {
		// Takes the first stored row with that question text; it throws if the sync has not stored
		// one.
		return main.getHelper().getPreguntaDao().queryForEq("pregunta", texto).get(0);
	}

	/** Crea en el servidor un referendum privado del DNI, con las respuestas Si y No. */
	static void crear(String dni, String pregunta, long inicio, long fin) {
		// The server is expected to answer 0. The DNI is both the creator and the only
		// participant, the answers are Si,No, and the times are sent as millisecond strings.
		assertEquals(0, ConnectionService.createReferendum(dni, pregunta, "Descripcion", "Si,No", "0", dni,
				"" + inicio, "" + fin));
	}

	static void esperar(BooleanSupplier condicion) {
		// After 15 seconds the assertion below fails the test.
		long limite = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs pending main-thread work, such as results posted by background tasks, before
			// each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) {
				return;
			}
			assertTrue("tiempo de espera agotado", System.currentTimeMillis() < limite);
			try {
				// The sleep gives background threads time to progress between polls.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void pulsar(Activity actividad, String texto) {
		ArrayList<View> vistas = new ArrayList<View>();
		actividad.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view whose text contains texto; if none matches, get(0) throws.
		vistas.get(0).performClick();
	}

	/** Las paginas del ViewPager por titulo, en su orden, con la lista de cada una. */
	static Map<String, ListView> paginas(ViewPager columnas) {
		// Sized by the adapter's count; a page the pager has not created stays null in the map.
		ListView[] listas = new ListView[columnas.getAdapter().getCount()];
		for (int i = 0; i < columnas.getChildCount(); i++) {
			View pagina = columnas.getChildAt(i);
			if (pagina.findViewById(R.id.listRef) != null) {
				// Children are not kept in page order, so the index is the page's left edge
				// divided by the pager width; for example, left 960 in a 480-wide pager is page 2.
				listas[pagina.getLeft() / columnas.getWidth()] = (ListView) pagina.findViewById(R.id.listRef);
			}
		}
		Map<String, ListView> paginas = new LinkedHashMap<String, ListView>();
		for (int i = 0; i < listas.length; i++) {
			paginas.put(columnas.getAdapter().getPageTitle(i).toString(), listas[i]);
		}
		return paginas;
	}

	static List<String> filas(ListView lista) {
		List<String> filas = new ArrayList<String>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so rows off screen are read too.
			View fila = lista.getAdapter().getView(i, null, lista);
			filas.add(((TextView) fila.findViewById(R.id.question)).getText().toString());
		}
		return filas;
	}
}
