/*
 * Tests the lists on the main screen and the my-referendums screen against the in-process vote
 * server. Each test creates referendums with times around now, syncs, and reads the pages by
 * title. The tests also cover a sync with the server stopped, the alarm at the end of a referendum
 * and its notification, favourites kept across syncs, which referendums count as the user's own,
 * and that vaciaBD keeps Favorito rows. Times are offsets of HORA from the current clock, so each
 * referendum falls clearly into one page.
 */
package com.cyviro.myreferendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyviro.myreferendum.db.DBHelper;
import com.cyviro.myreferendum.model.Favorito;
import com.cyviro.myreferendum.model.Pregunta;
import com.cyviro.myreferendum.model.Respuesta;
import com.cyviro.myreferendum.model.RespuestaUsuario;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorVotos;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class ListasTest extends PruebaApp {
	private final Context contexto = RuntimeEnvironment.getApplication();

	@Test
	public void sincronizaYMuestraLasTresPaginas() {
		long ahora = System.currentTimeMillis();
		// Ended an hour ago, open now, starting in an hour: one referendum for each page.
		crear("00000001R", "Pasado", ahora - 2 * HORA, ahora - HORA);
		crear("00000001R", "Abierto", ahora - HORA, ahora + HORA);
		crear("00000001R", "Futuro", ahora + HORA, ahora + 2 * HORA);
		MainActivity main = sincronizar("00000001R");
		assertEquals("Los datos se actualizaron con \u00e9xito", ShadowToast.getTextOfLatestToast());
		assertEquals("myReferendum", main.getActionBar().getTitle());

		ViewPager columnas = (ViewPager) main.findViewById(R.id.columns);
		// The pager opens on the middle page, the open referendums.
		assertEquals(1, columnas.getCurrentItem());
		Map<String, ListView> paginas = paginas(columnas);
		assertEquals(Arrays.asList("Referendums finalizados", "Referendums abiertos", "Referendums futuros"),
				Arrays.asList(paginas.keySet().toArray()));
		assertEquals(Arrays.asList("Pasado"), filas(paginas.get("Referendums finalizados")));
		assertEquals(Arrays.asList("Futuro"), filas(paginas.get("Referendums futuros")));

		ListView abiertos = paginas.get("Referendums abiertos");
		assertEquals(Arrays.asList("Abierto"), filas(abiertos));
		// Clicking a row starts ReferendumActivity, which is built from the started intent to
		// check its question.
		abiertos.performItemClick(abiertos.getChildAt(0), 0, 0);
		ReferendumActivity referendum = abrir(ReferendumActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Abierto", ((TextView) referendum.findViewById(R.id.pregunta)).getText().toString());
	}

	@Test
	public void sinServidorAvisaDelErrorYConservaLaLista() throws Exception {
		long ahora = System.currentTimeMillis();
		crear("00000006Y", "Guardado", ahora - HORA, ahora + HORA);
		sincronizar("00000006Y");
		// The port is kept because later tests keep using the URL already set in the system
		// property, so the new server must listen on the same port.
		int puerto = servidor.getPuerto();
		servidor.parar();
		try {
			// With the server down, the sync fails, but the rows stored by the first sync are
			// still listed.
			MainActivity main = sincronizar("00000006Y");
			assertEquals("Los datos no se pudieron actualizar", ShadowToast.getTextOfLatestToast());
			assertEquals(Arrays.asList("Guardado"), filas(paginas((ViewPager) main.findViewById(R.id.columns)).get("Referendums abiertos")));
		} finally {
			// Restarted in finally so a failed assertion does not leave the remaining tests
			// without a server.
			servidor = new ServidorVotos(puerto);
		}
	}

	@Test
	public void alarmaAlFinalDelProximoReferendum() throws Exception {
		long ahora = System.currentTimeMillis();
		crear("00000002W", "Ya termino", ahora - 2 * HORA, ahora - HORA);
		crear("00000002W", "Termina despues", ahora - HORA, ahora + 2 * HORA);
		// Creation order differs from end order, so the alarm must pick by end time: the earliest
		// end still ahead is ahora + HORA, and the one already finished is skipped.
		crear("00000002W", "Termina antes", ahora - HORA, ahora + HORA);
		sincronizar("00000002W");

		ScheduledAlarm alarma = shadowOf((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(ahora + HORA, alarma.triggerAtTime);
		// Sending the PendingIntent delivers the broadcast, and draining the looper runs the
		// receiver that posts the notification.
		alarma.operation.send();
		esperar(() -> true);
		Notification aviso = shadowOf((NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Termina antes", shadowOf(aviso).getContentText());

		// The notification's intent carries the referendum id. MainActivity finishes and starts
		// ReferendumActivity for that id.
		MainActivity main = abrir(MainActivity.class, shadowOf(aviso.contentIntent).getSavedIntent());
		esperar(main::isFinishing);
		ReferendumActivity referendum = abrir(ReferendumActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Termina antes", ((TextView) referendum.findViewById(R.id.pregunta)).getText().toString());
	}

	@Test
	public void favoritosSobrevivenALaSincronizacion() throws Exception {
		long ahora = System.currentTimeMillis();
		crear("00000003A", "Favorito", ahora - HORA, ahora + HORA);
		crear("00000003A", "Otro", ahora - HORA, ahora + HORA);
		MainActivity main = sincronizar("00000003A");
		ListView abiertos = paginas((ViewPager) main.findViewById(R.id.columns)).get("Referendums abiertos");
		((CheckBox) abiertos.getChildAt(0).findViewById(R.id.favorite)).performClick();

		// A second sync clears and refills the synced tables, so the favourite can only come back
		// from the Favorito table.
		main = sincronizar("00000003A");
		elegirMenu(main, R.id.myRefs);
		MyReferendumsActivity mis = abrir(MyReferendumsActivity.class, shadowOf(main).getNextStartedActivity());
		ViewPager columnas = (ViewPager) mis.findViewById(R.id.columns);
		ListView favoritos = paginas(columnas).get("Mis favoritos");
		assertEquals(Arrays.asList("Favorito"), filas(favoritos));

		CheckBox marca = (CheckBox) favoritos.getChildAt(0).findViewById(R.id.favorite);
		assertTrue(marca.isChecked());
		// Una fila reusada, de un referendum que no es favorito, no crea otro favorito
		ListView propios = paginas(columnas).get("Mis referendums");
		// The view built for row 1 is passed as the convertView for row 0; the count check then
		// shows that rebinding it added no Favorito row.
		propios.getAdapter().getView(0, propios.getAdapter().getView(1, null, propios), propios);
		assertEquals(1, main.getHelper().getFavoritoDao().countOf());
		marca.performClick();
		// Unchecking removes the favourite, and the page refreshes later, so the test waits for
		// it.
		esperar(() -> filas(paginas(columnas).get("Mis favoritos")).isEmpty());
		// Both referendums stay under Mis referendums because this DNI created them.
		assertEquals(Arrays.asList("Favorito", "Otro"), filas(paginas(columnas).get("Mis referendums")));
	}

	@Test
	public void misReferendumsSonLosCreadosPorElDni() {
		long ahora = System.currentTimeMillis();
		crear("00000004G", "Mio", ahora - HORA, ahora + HORA);
		// Created by 00000005M with 00000004G among the participants, so it is listed as open for
		// 00000004G but not under Mis referendums.
		assertEquals(0, ConnectionService.createReferendum("00000005M", "De otro", "Descripcion", "Si,No", "0",
				"00000004G,00000005M", "" + (ahora - HORA), "" + (ahora + HORA)));
		MainActivity main = sincronizar("00000004G");
		assertEquals(Arrays.asList("Mio", "De otro"), filas(paginas((ViewPager) main.findViewById(R.id.columns)).get("Referendums abiertos")));

		elegirMenu(main, R.id.myRefs);
		MyReferendumsActivity mis = abrir(MyReferendumsActivity.class, shadowOf(main).getNextStartedActivity());
		Map<String, ListView> paginas = paginas((ViewPager) mis.findViewById(R.id.columns));
		assertEquals(Arrays.asList("Mis referendums", "Mis favoritos"), Arrays.asList(paginas.keySet().toArray()));
		assertEquals(Arrays.asList("Mio"), filas(paginas.get("Mis referendums")));
		assertEquals(Collections.emptyList(), filas(paginas.get("Mis favoritos")));
	}

	@Test
	public void vaciaBDConservaLosFavoritos() throws Exception {
		DBHelper db = new DBHelper(contexto);
		// The id 7 is set by hand because Pregunta ids are not generated; the Favorito row refers
		// to that id by number only.
		Pregunta pregunta = new Pregunta(7, "P", "D", "00000001R", new Date(), new Date(), true);
		db.getPreguntaDao().create(pregunta);
		Respuesta respuesta = new Respuesta(70, "Si");
		respuesta.setPregunta(pregunta);
		db.getRespuestaDao().create(respuesta);
		db.getRespuestaUsuarioDao().create(new RespuestaUsuario("00000001R", pregunta, respuesta));
		Favorito favorito = new Favorito();
		favorito.setIdPregunta(7);
		db.getFavoritoDao().create(favorito);

		db.vaciaBD();
		assertEquals(0, db.getPreguntaDao().countOf());
		assertEquals(0, db.getRespuestaDao().countOf());
		assertEquals(0, db.getRespuestaUsuarioDao().countOf());
		// Only the Favorito row survives.
		assertEquals(1, db.getFavoritoDao().countOf());
		db.close();
	}
}
