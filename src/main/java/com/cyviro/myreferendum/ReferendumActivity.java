/*
 * Shows one referendum question, chosen by the integer id in the launching intent, to the user
 * whose "dni" is stored in the default shared preferences, and either takes their vote or shows
 * the results. onCreate loads the question and any earlier vote by that dni. It then picks one of
 * three screens by comparing the question's end and start dates with now: a pie chart for closed
 * questions, disabled options for questions not yet open, and options for open ones. contestar
 * sends the checked option's id through VoteReferendumTask, which calls the server off the UI
 * thread, stores a successful vote locally and closes the activity. Database access goes through a
 * lazily obtained helper that onDestroy releases.
 */
package com.cyviro.myreferendum;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyviro.myreferendum.db.DBHelper;
import com.cyviro.myreferendum.model.Pregunta;
import com.cyviro.myreferendum.model.Respuesta;
import com.cyviro.myreferendum.model.RespuestaUsuario;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferendumActivity extends Activity {
	/**
	 * Key of the intent extra holding the question id; a missing extra or a value of 0 makes
	 * onCreate finish at once.
	 */
	public static final String ARG_ID = "idPregunta";
	public static final int VOTO_REALIZADO = 1;

	/**
	 * Made visible only for closed questions; it holds the chart web view and the participant
	 * total.
	 */
	private View mResultStub;
	/**
	 * Made visible for open and not-yet-open questions; it holds the option group and the answer
	 * button.
	 */
	private View mEncuestaStub;
	/**
	 * Assigned only in the two voting branches of onCreate; contestar reads the checked option
	 * from it.
	 */
	private RadioGroup opciones;
	private DBHelper mDatabaseHelper;
	private Context mContext;
	
	private Pregunta mPregunta;
	/**
	 * This user's earlier vote on the question, or null when none is stored.
	 */
	private RespuestaUsuario mRespuesta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referendum);
		mContext = this;

		// 0 serves as "no id", both when there are no extras and when the key is absent.
		int idPregunta = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idPregunta = extras.getInt(ARG_ID, 0);
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String dni = sp.getString("dni", null);

		// Both a question id and a stored dni are needed, since every query and the vote are keyed
		// by them.
		if (idPregunta == 0 || dni == null) {
			finish();
			return;
		} else {
			try {
				Dao<Pregunta, Integer> dao = getHelper().getPreguntaDao();
				Dao<RespuestaUsuario, Integer> daoPU = getHelper().getRespuestaUsuarioDao();
				mPregunta = dao.queryForId(idPregunta);
				
				((TextView) findViewById(R.id.pregunta)).setText(mPregunta.getPregunta());
				((TextView) findViewById(R.id.descripcion)).setText(mPregunta.getDescripcion());
				
				QueryBuilder<RespuestaUsuario, Integer> query = daoPU.queryBuilder();
				// The column names must match the RespuestaUsuario table; only the first matching
				// vote is kept.
				Where<RespuestaUsuario, Integer> where = query.where().eq("dni", dni).and().eq("pregunta_id", mPregunta.getId());
				List<RespuestaUsuario> lst = daoPU.query(where.prepare());
				if (!lst.isEmpty()) {
					mRespuesta = lst.get(0);
				}
			} catch (SQLException e) {
				// A failed query is only logged, and onCreate carries on to the screen setup.
				Log.e(ReferendumActivity.class.getSimpleName(), "Error: " + e.getMessage());
			}
		}
		
		mResultStub = findViewById(R.id.resultStub);
		mEncuestaStub = findViewById(R.id.encuestaStub);

		Date fechaActual = new Date();

		// A question whose end date is before now is closed, so results are shown; for example,
		// one that ended yesterday gives compareTo < 0.
		if (mPregunta.getFechaFin().compareTo(fechaActual) < 0) {
			mResultStub.setVisibility(View.VISIBLE);
			
			WebView webView = (WebView) findViewById(R.id.webview);
			String urlGrafico = cargaGrafico();
			// An empty URL means no votes are stored or the query failed, so the web view is
			// hidden instead of loading an image with no source.
			if (urlGrafico.length() > 0) {
				webView.loadData("<center><img src=\"" + urlGrafico + "\"/></center>", "text/html", "UTF-8");
			} else {
				webView.setVisibility(View.GONE);
			}
		} else if (mPregunta.getFechaInicio().compareTo(fechaActual) > 0) {
			mEncuestaStub.setVisibility(View.VISIBLE);
			
			opciones = (RadioGroup) findViewById(R.id.opciones);
			Button contestar = (Button) findViewById(R.id.contestar);
			
			cargarRespuestas(opciones, false, null);
			contestar.setEnabled(false);
		} else {
			mEncuestaStub.setVisibility(View.VISIBLE);
			
			opciones = (RadioGroup) findViewById(R.id.opciones);
			Button contestar = (Button) findViewById(R.id.contestar);
			
			// Open question: with no earlier vote the options are enabled; otherwise the earlier
			// choice is shown checked and everything stays disabled.
			if (mRespuesta == null) {
				cargarRespuestas(opciones, true, mRespuesta);
				contestar.setEnabled(true);
			} else {
				cargarRespuestas(opciones, false, mRespuesta);
				contestar.setEnabled(false);
			}
		}
	}

	/**
	 * Builds a pie chart URL from every locally stored vote on this question, counting votes per
	 * answer text, and sets the participant total. It returns "" when there are no votes or a
	 * query fails. Example: votes for Sí, Sí and No give the counts {Sí=2, No=1}, so the URL gets
	 * chd=t:2,1 and chdl=Sí|No in the map's iteration order, and the total shown is 3.
	 */
	private String cargaGrafico() {
		StringBuilder url = new StringBuilder();
		try {
			Dao<Respuesta, Integer> dao = getHelper().getRespuestaDao();
			Dao<RespuestaUsuario, Integer> daoPU = getHelper().getRespuestaUsuarioDao();
			QueryBuilder<RespuestaUsuario, Integer> query = daoPU.queryBuilder();
			Where<RespuestaUsuario, Integer> where = query.where().eq("pregunta_id", mPregunta.getId());
			List<RespuestaUsuario> respuestas = daoPU.query(where.prepare());
			Map<String, Integer> datosGrafico = new HashMap<String, Integer>();
			if (!respuestas.isEmpty()) {
				url.append("https://chart.googleapis.com/chart?");
				url.append("cht=p3");
				url.append("&chs=300x300");
				url.append("&chco=64b832|6498c1|f79910|f9f966|cb1009");
				url.append("&chdlp=b");
				url.append("&chdls=000000,16");
				
				int total = 0;
				for (RespuestaUsuario ru : respuestas) {
					// refresh fills the answer object from its row by id, so its text can be read
					// for the count.
					dao.refresh(ru.getRespuesta());
					// The first vote for an answer text sets its count to 1 and later ones add 1;
					// answers with the same text share one count.
					if (!datosGrafico.containsKey(ru.getRespuesta().getRespuesta())) {
						datosGrafico.put(ru.getRespuesta().getRespuesta(), 1);
					} else {
						datosGrafico.put(ru.getRespuesta().getRespuesta(), datosGrafico.get(ru.getRespuesta().getRespuesta()) + 1);
					}
					total++;
				}

				StringBuilder datos = new StringBuilder("&chd=t:");
				StringBuilder titulos = new StringBuilder("&chdl=");
				boolean primero = true;
				// A single loop builds both lists, so value i and legend i stay paired; values are
				// separated by commas, labels by pipes, and labels are URI-encoded.
				for (String nombre : datosGrafico.keySet()) {
					if (!primero) {
						datos.append(",");
						titulos.append("|");
					}
					datos.append(datosGrafico.get(nombre));
					titulos.append(Uri.encode(nombre));
					primero = false;
				}
				url.append(datos);
				url.append(titulos);
				
				((TextView) findViewById(R.id.total)).setText("Total de participantes: " + total);
			}
		} catch (SQLException e) {
			Log.e(ReferendumActivity.class.getSimpleName(), "Error: " + e.getMessage());
		}

		return url.toString();
	}

	/**
	 * Appends one RadioButton per possible answer of the question, tagged with the answer's id for
	 * contestar to read back. It checks the option whose id equals seleccionada's answer id.
	 * Existing children of rg are not removed.
	 */
	public void cargarRespuestas(RadioGroup rg, boolean enabled, RespuestaUsuario seleccionada) {
		ForeignCollection<Respuesta> posiblesRespuestas = mPregunta.getPosiblesRespuestas();

		for (Respuesta res : posiblesRespuestas) {
			RadioButton rb = new RadioButton(this);
			rb.setText(res.getRespuesta());
			rb.setTag(res.getId());
			rb.setEnabled(enabled);
			if (seleccionada != null && res.getId() == seleccionada.getRespuesta().getId()) {
				rb.setChecked(true);
			}
			rg.addView(rb);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is released only if getHelper actually obtained it, which keeps each get
		// paired with one release.
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
	}

	/**
	 * Obtains the shared helper on first use and reuses it until onDestroy releases it.
	 */
	protected DBHelper getHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
		}
		return mDatabaseHelper;
	}
	
	/**
	 * Click handler for the answer button; it does nothing until an option is checked.
	 */
	public void contestar(View v) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String dni = sp.getString("dni", null);
		
		RadioButton rb = (RadioButton) opciones.findViewById(opciones.getCheckedRadioButtonId());
		// No option selected yet
		if (rb == null) {
			return;
		}
		// The tag was set to the answer id in cargarRespuestas.
		Integer respuestaId = (Integer) rb.getTag();
		// The ids go as strings because the task takes String parameters, in the order dni,
		// question id, answer id.
		new VoteReferendumTask().execute(dni, "" + mPregunta.getId(), "" + respuestaId);
	}
	
	class VoteReferendumTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Built in doInBackground only when the server accepts the vote.
		 */
		private RespuestaUsuario ru;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(mContext, "Votando...", Toast.LENGTH_SHORT).show();
		};
		
		@Override
		protected Integer doInBackground(String... params) {
			// 0 means a vote that was accepted, -1 a server error, and any other value an
			// unexpected reply.
			int resultado = ConnectionService.vote(params[0], params[1], params[2]);
			
			// On success, a vote holding only the question and answer ids is saved locally. After
			// that a reopened screen shows it as already cast, and it counts in the chart.
			if (resultado == 0) {
				Pregunta p = new Pregunta();
				p.setId(Integer.parseInt(params[1]));
				Respuesta r = new Respuesta();
				r.setId(Integer.parseInt(params[2]));
				ru = new RespuestaUsuario(params[0], p, r);
				
				try {
					Dao<RespuestaUsuario, Integer> dao = getHelper().getRespuestaUsuarioDao();
					dao.create(ru);
				} catch (SQLException e) {
					Log.e(ReferendumActivity.class.getSimpleName(), "Error: " + e.getMessage());
				}
			}
			
			return resultado;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Only success closes the screen; on the other codes the user stays and can try again.
			if (result == 0) {
				Toast.makeText(mContext, "Voto realizado con exito", Toast.LENGTH_SHORT).show();
				ReferendumActivity.this.finish();
			} else if (result == -1) {
				Toast.makeText(mContext, "Hubo un error en el servidor, volver a intentar", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "Error en los parametros", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
