/*
 * Tests the referendum screen and the new-referendum form against the in-process server. Votes are
 * cast directly through ConnectionService to set up results. A sync then stores them, and
 * ReferendumActivity is opened by id to check the description, participant count and chart data.
 * It also checks whether the options and the answer button are enabled, based on the dates and any
 * existing vote. The voting test covers no choice, a successful vote and one the server refuses;
 * the last test walks the form through each validation message in turn.
 */
package com.cyviro.myreferendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.cyviro.myreferendum.model.Pregunta;
import com.cyviro.myreferendum.model.Respuesta;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ReferendumTest extends PruebaApp {

	private ReferendumActivity abrirReferendum(Pregunta pregunta) {
		// Only the question id is passed; the activity has to load the rest itself.
		return abrir(ReferendumActivity.class, new Intent().putExtra(ReferendumActivity.ARG_ID, pregunta.getId()));
	}

	private static String respuesta(Pregunta pregunta, int posicion) {
		// Answer ids come from the server; positions follow the collection's order, which the
		// tests treat as Si at 0 and No at 1, the order the options are shown in.
		List<Respuesta> respuestas = new ArrayList<Respuesta>(pregunta.getPosiblesRespuestas());
		return "" + respuestas.get(posicion).getId();
	}

	private static RadioButton opcion(ReferendumActivity referendum, int posicion) {
		// Options are the RadioGroup's children in display order.
		return (RadioButton) ((RadioGroup) referendum.findViewById(R.id.opciones)).getChildAt(posicion);
	}

	@Test
	public void leerSegunLasFechasYElVoto() throws Exception {
		long ahora = System.currentTimeMillis();
		crear("00000006Y", "Terminado", ahora - 2 * HORA, ahora - HORA);
		crear("00000006Y", "Futuro", ahora + HORA, ahora + 2 * HORA);
		crear("00000006Y", "Abierto", ahora - HORA, ahora + HORA);
		crear("00000006Y", "Votado", ahora - HORA, ahora + HORA);
		MainActivity main = sincronizar("00000006Y");
		Pregunta terminado = pregunta(main, "Terminado");
		ConnectionService.vote("00000006Y", "" + terminado.getId(), respuesta(terminado, 0));
		ConnectionService.vote("00000007F", "" + terminado.getId(), respuesta(terminado, 0));
		// Three voters on Terminado, two at position 0 and one at position 1, giving a total of 3
		// and counts 2 and 1.
		ConnectionService.vote("00000008P", "" + terminado.getId(), respuesta(terminado, 1));
		Pregunta votado = pregunta(main, "Votado");
		// The user's own vote on Votado at position 1, which the screen must then show checked.
		ConnectionService.vote("00000006Y", "" + votado.getId(), respuesta(votado, 1));
		// A second sync brings these votes into the local database.
		main = sincronizar("00000006Y");

		ReferendumActivity referendum = abrirReferendum(terminado);
		assertEquals("Descripcion", ((TextView) referendum.findViewById(R.id.descripcion)).getText().toString());
		assertEquals("Total de participantes: 3", ((TextView) referendum.findViewById(R.id.total)).getText().toString());
		String grafico = shadowOf((WebView) referendum.findViewById(R.id.webview)).getLastLoadData().data;
		// The chart may list answers in either order, so both are accepted: counts 2,1 with labels
		// Si|No, or 1,2 with No|Si.
		assertTrue(grafico, grafico.contains("&chd=t:2,1&chdl=Si|No") || grafico.contains("&chd=t:1,2&chdl=No|Si"));

		referendum = abrirReferendum(pregunta(main, "Futuro"));
		// Not started yet, so the options and the answer button are disabled.
		assertFalse(opcion(referendum, 0).isEnabled());
		assertFalse(referendum.findViewById(R.id.contestar).isEnabled());

		referendum = abrirReferendum(pregunta(main, "Abierto"));
		assertEquals("Si", opcion(referendum, 0).getText().toString());
		assertTrue(opcion(referendum, 0).isEnabled());
		assertTrue(referendum.findViewById(R.id.contestar).isEnabled());

		referendum = abrirReferendum(pregunta(main, "Votado"));
		assertTrue(opcion(referendum, 1).isChecked());
		// Already voted, so the chosen option is checked and locked.
		assertFalse(opcion(referendum, 1).isEnabled());
		assertFalse(referendum.findViewById(R.id.contestar).isEnabled());
	}

	@Test
	public void votar() throws Exception {
		long ahora = System.currentTimeMillis();
		crear("00000010X", "Votar", ahora - HORA, ahora + HORA);
		MainActivity main = sincronizar("00000010X");
		Pregunta pregunta = pregunta(main, "Votar");
		ReferendumActivity referendum = abrirReferendum(pregunta);

		ShadowToast.reset();
		pulsar(referendum, "Contestar");
		// With no option chosen, Contestar shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		opcion(referendum, 1).performClick();
		pulsar(referendum, "Contestar");
		// The vote is sent in the background, and the screen finishes only once it succeeds.
		esperar(referendum::isFinishing);
		assertEquals("Voto realizado con exito", ShadowToast.getTextOfLatestToast());
		// The vote is also stored locally under this DNI.
		assertEquals(1, main.getHelper().getRespuestaUsuarioDao().queryForEq("dni", "00000010X").size());
		// A second vote from the same DNI is refused by the server with -1.
		assertEquals(-1, ConnectionService.vote("00000010X", "" + pregunta.getId(), respuesta(pregunta, 0)));

		// Otro DNI que ya voto en el servidor: el servidor lo rechaza y la pantalla sigue abierta
		ConnectionService.vote("00000011B", "" + pregunta.getId(), respuesta(pregunta, 0));
		// From here on, the stored DNI belongs to someone who has already voted on the server.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("dni", "00000011B").commit();
		referendum = abrirReferendum(pregunta);
		opcion(referendum, 0).performClick();
		pulsar(referendum, "Contestar");
		esperar(() -> "Hubo un error en el servidor, volver a intentar".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(referendum.isFinishing());
	}

	private static void elegirFecha(NewReferendumActivity formulario, int campo, int anio) {
		formulario.findViewById(campo).performClick();
		DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, so the date chosen is January 1 of anio.
		dialogo.updateDate(anio, 0, 1);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close so the chosen date has reached the form.
		esperar(() -> !dialogo.isShowing());
	}

	private static void crearYComprobar(NewReferendumActivity formulario, String aviso) {
		pulsar(formulario, "Crear referendum");
		assertEquals(aviso, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crearReferendum() {
		MainActivity main = sincronizar("00000012N");
		elegirMenu(main, R.id.newRef);
		IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
		NewReferendumActivity formulario = abrir(NewReferendumActivity.class, pedido.intent);
		((EditText) formulario.findViewById(R.id.pregunta)).setText("Nuevo");
		((EditText) formulario.findViewById(R.id.descripcion)).setText("Creado desde el formulario");
		((EditText) formulario.findViewById(R.id.respuestas)).setText("Si");

		// Each press stops at the first rule that fails, so each change brings up the next
		// message: participants, then options, then date order, then a start in the future.
		crearYComprobar(formulario, "Un evento no publico tiene que tener al menos un participante");
		formulario.findViewById(R.id.publico).performClick();
		crearYComprobar(formulario, "Debe haber al menos dos opciones");
		((EditText) formulario.findViewById(R.id.respuestas)).setText("Si, No");
		crearYComprobar(formulario, "La fecha de inicio debe ser anterior a la final");
		int anio = Calendar.getInstance().get(Calendar.YEAR);
		// An end two years ahead satisfies the order, but the start is still not in the future; a
		// start next year then passes both checks.
		elegirFecha(formulario, R.id.fecha_fin, anio + 2);
		crearYComprobar(formulario, "La fecha de inicio debe ser una fecha futura");
		elegirFecha(formulario, R.id.fecha_inicio, anio + 1);

		pulsar(formulario, "Crear referendum");
		esperar(formulario::isFinishing);
		assertEquals("Referendum creado con exito", ShadowToast.getTextOfLatestToast());
		// This result code is what the test hands back to MainActivity below.
		assertEquals(NewReferendumActivity.RESULT_REFERENDUM_CREADO, shadowOf(formulario).getResultCode());

		ShadowToast.reset();
		// The form returns only a result code with no data, and MainActivity syncs again; a start
		// next year puts Nuevo under Referendums futuros.
		shadowOf(main).receiveResult(pedido.intent, shadowOf(formulario).getResultCode(), null);
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(Arrays.asList("Nuevo"), filas(paginas((ViewPager) main.findViewById(R.id.columns)).get("Referendums futuros")));
	}
}
