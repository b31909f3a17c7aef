/*
 * Collects a new referendum's question, description, comma-separated answers, public flag,
 * participants, and start and end date and time, then sends it to the server on a background task.
 * The date and time boxes open picker dialogs when they gain focus or when a set method is called;
 * each picker's listener writes into the start or end int fields and refreshes the box's text.
 * crearReferendum reads those int fields, not the text, validates the form, and starts
 * CreateReferendumTask. When the server reports success, the task sets RESULT_REFERENDUM_CREADO as
 * the activity result and finishes the activity.
 */
package com.cyviro.myreferendum;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NewReferendumActivity extends Activity {


	private ActionBar mActionBar;
	private Context mContext;
	/**
	 * Result code passed to setResult only after the server confirms the referendum was created.
	 */
	public static final int RESULT_REFERENDUM_CREADO = 1;

	private EditText mPregunta, mDescripcion, mRespuestas, mParticipantes;
	private EditText mFechaInicio, mFechaFin, mHoraInicio, mHoraFin;
	private CheckBox mPublico;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog maps each id to exactly one date or time
	 * picker.
	 */
	static final int DATE_INICIO_DIALOG_ID = 0;
	static final int DATE_FIN_DIALOG_ID = 1;
	static final int HOUR_INICIO_DIALOG_ID = 2;
	static final int HOUR_FIN_DIALOG_ID = 3;
	
	/**
	 * Chosen end and start values; months are zero-based as in Calendar and are shown as month +
	 * 1. crearReferendum submits these fields, so typed text in the boxes has no effect.
	 */
	private int yearFin, monthFin, dayFin, hourFin, minuteFin;
	private int yearInicio, monthInicio, dayInicio, hourInicio, minuteInicio;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_newreferendum);
		
		mContext = this;

        mActionBar = getActionBar();
		mActionBar.setTitle("myReferendum");

		mPregunta = (EditText) findViewById(R.id.pregunta);
		mDescripcion = (EditText) findViewById(R.id.descripcion);
		mRespuestas = (EditText) findViewById(R.id.respuestas);

		mPublico = (CheckBox) findViewById(R.id.publico);
		mParticipantes = (EditText) findViewById(R.id.participantes);


		// Checking "public" disables the participants box and unchecking enables it again;
		// validation requires participants only when the box is unchecked.
		mPublico.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPublico.isChecked()) {
					mParticipantes.setEnabled(false);
				} 
				else {
					mParticipantes.setEnabled(true);
				}

			}
		});

		mFechaInicio = (EditText) findViewById(R.id.fecha_inicio);
		mFechaFin = (EditText) findViewById(R.id.fecha_fin);
		mHoraInicio = (EditText) findViewById(R.id.hora_inicio);
		mHoraFin = (EditText) findViewById(R.id.hora_fin);

		mFechaInicio.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus opens the start date picker instead of letting the user type a
				// date.
				if (hasFocus == true) setFechaInicio(null);
			}
		});

		mFechaFin.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) setFechaFin(null);
			}
		});

		mHoraFin.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) setHoraFin(null);
			}
		});

		mHoraInicio.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) setHoraInicio(null);
			}
		});
		
		mFechaFin.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) setFechaFin(null);
			}
		});


		// Start and end both default to the current moment, so a form submitted with untouched
		// dates fails the start-before-end check.
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(new Date());
		yearFin = c.get(Calendar.YEAR);
		monthFin = c.get(Calendar.MONTH);
		dayFin = c.get(Calendar.DAY_OF_MONTH);
		hourFin = c.get(Calendar.HOUR_OF_DAY);
		minuteFin = c.get(Calendar.MINUTE);
		
		yearInicio = c.get(Calendar.YEAR);
		monthInicio = c.get(Calendar.MONTH);
		dayInicio = c.get(Calendar.DAY_OF_MONTH);
		hourInicio = c.get(Calendar.HOUR_OF_DAY);
		minuteInicio = c.get(Calendar.MINUTE);
		
		// Month is displayed one higher than stored, e.g. March is stored as 2 and shown as "3";
		// the text ends with a trailing space.
		mFechaInicio.setText(new StringBuilder()
        .append(dayInicio).append("-")
        .append(monthInicio + 1).append("-")
        .append(yearInicio).append(" "));
		mHoraInicio.setText(new StringBuilder()
        .append(hourInicio).append(":")
        .append(minuteInicio));

		mFechaFin.setText(new StringBuilder()
        .append(dayFin).append("-")
        .append(monthFin + 1).append("-")
        .append(yearFin).append(" "));

		
		mHoraFin.setText(new StringBuilder()
        .append(hourFin).append(":")
        .append(minuteFin));
		
		
	}

	/**
	 * Stores the picked start date and redraws its box; the picker passes a zero-based month,
	 * matching the stored fields.
	 */
	private DatePickerDialog.OnDateSetListener dateInicioPickerListener = 
	new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			yearInicio = selectedYear;
			monthInicio = selectedMonth;
			dayInicio = selectedDay;

			mFechaInicio.setText(new StringBuilder()
			.append(dayInicio).append("-")
			.append(monthInicio + 1).append("-")
			.append(yearInicio).append(" "));
		}
	};
	
	private DatePickerDialog.OnDateSetListener dateFinPickerListener = 
	new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			yearFin = selectedYear;
			monthFin = selectedMonth;
			dayFin = selectedDay;

			mFechaFin.setText(new StringBuilder()
			.append(dayFin).append("-")
			.append(monthFin + 1).append("-")
			.append(yearFin).append(" "));
		}
	};

	/**
	 * Stores the picked end time; the picker is created in 24-hour mode, so hourOfDay ranges from
	 * 0 to 23.
	 */
	private TimePickerDialog.OnTimeSetListener timeFinPickerListener =
	        new TimePickerDialog.OnTimeSetListener() {
	    @Override
	    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
	        hourFin = hourOfDay;
	        minuteFin = minute;
	        
	        mHoraFin.setText(new StringBuilder().append(hourOfDay).append(":").append(minute));

	    }

	};
	
	private TimePickerDialog.OnTimeSetListener timeInicioPickerListener =
	        new TimePickerDialog.OnTimeSetListener() {
	    @Override
	    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
	        hourInicio = hourOfDay;
	        minuteInicio = minute;
	        
	        mHoraInicio.setText(new StringBuilder().append(hourOfDay).append(":").append(minute));

	    }

	};

	/**
	 * Activity caches a managed dialog per id after this first call, so later showDialog calls
	 * reuse that dialog; its initial values come from the fields at first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DATE_INICIO_DIALOG_ID:
			dialog = new DatePickerDialog(this,dateInicioPickerListener, yearInicio, monthInicio, dayInicio);
			dialog.setTitle("Elija cuando comienza el referendum");
            break;
		case DATE_FIN_DIALOG_ID:
			dialog = new DatePickerDialog(this,dateFinPickerListener, yearFin, monthFin, dayFin);
			dialog.setTitle("Elija cuando finaliza el referendum");
			break;
		case HOUR_FIN_DIALOG_ID:
			dialog =  new TimePickerDialog(this, timeFinPickerListener, hourFin, minuteFin, true);
			dialog.setTitle("Elija cuando finaliza el referendum");
			break;
		case HOUR_INICIO_DIALOG_ID:
			dialog =  new TimePickerDialog(this, timeInicioPickerListener, hourInicio, minuteInicio, true);
			dialog.setTitle("Elija cuando comienza el referendum");
			break;
		}

		return dialog;
	}

	public void setFechaInicio(View v) {
		showDialog(DATE_INICIO_DIALOG_ID);
	}

	public void setFechaFin(View v) {
		showDialog(DATE_FIN_DIALOG_ID);
	}

	public void setHoraInicio(View v) {
		showDialog(HOUR_INICIO_DIALOG_ID);
	}

	public void setHoraFin(View v) {
		showDialog(HOUR_FIN_DIALOG_ID);
	}

	public void crearReferendum(View v) {	

		String dataPregunta = mPregunta.getText().toString();
		String dataDescription = mDescripcion.getText().toString();
		String dataRespuestas = mRespuestas.getText().toString();
		String dataParticipantes = mParticipantes.getText().toString();


		// getInstance starts at the current time, so seconds and milliseconds stay those of now.
		// Cloning it for fFin gives both calendars the same seconds and milliseconds, so comparing
		// them depends only on the fields set here.
		Calendar fInicio = GregorianCalendar.getInstance();
        fInicio.set(Calendar.YEAR,  yearInicio);
        fInicio.set(Calendar.MONTH,  monthInicio);
        fInicio.set(Calendar.DAY_OF_MONTH,  dayInicio);
        fInicio.set(Calendar.HOUR_OF_DAY,  hourInicio);
        fInicio.set(Calendar.MINUTE,  minuteInicio);
        
        Calendar fFin = (Calendar) fInicio.clone();
        fFin.set(Calendar.YEAR,  yearFin);
        fFin.set(Calendar.MONTH,  monthFin);
        fFin.set(Calendar.DAY_OF_MONTH,  dayFin);
        fFin.set(Calendar.HOUR_OF_DAY,  hourFin);
        fFin.set(Calendar.MINUTE,  minuteFin);
		
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	String dni = sharedPref.getString("dni", null);
		String dataPublico;
		
		// Public flag is sent as the string "1" or "0".
		if (mPublico.isChecked()) dataPublico = "1";
		else dataPublico = "0";

		// Both moments are sent as epoch milliseconds written as decimal strings.
		String fechaInicio = Long.toString(fInicio.getTimeInMillis());
		String fechaFin = Long.toString(fFin.getTimeInMillis());

		// The checks run in order; the first one that fails shows its toast and nothing is sent.
		if (!mPublico.isChecked() && dataParticipantes.trim().length() == 0) {
			Toast.makeText(mContext, "Un evento no publico tiene que tener al menos un participante", Toast.LENGTH_SHORT).show();
		}
		else if (dataRespuestas.split(",").length < 2) {
			Toast.makeText(mContext, "Debe haber al menos dos opciones", Toast.LENGTH_SHORT).show();
		}
		
		else if (fInicio.compareTo(fFin) >= 0) {
			Toast.makeText(mContext, "La fecha de inicio debe ser anterior a la final", Toast.LENGTH_SHORT).show();
		}
		
		else if (new Date().compareTo(fInicio.getTime()) >= 0) {
			Toast.makeText(mContext, "La fecha de inicio debe ser una fecha futura", Toast.LENGTH_SHORT).show();
		}
		
		
		else {

			// Appends the creator's dni to the participant list, e.g. "a,b" becomes "a,b,"
			// followed by the dni; an empty public list becomes a comma followed by the dni.
			dataParticipantes += "," + dni;
			// Argument order must match the params indices read in doInBackground.
			new CreateReferendumTask().execute(dni,dataPregunta, dataDescription, dataRespuestas, dataPublico, dataParticipantes, fechaInicio, fechaFin);
		}

	}


    /**
     * Runs the server call in doInBackground off the UI thread; onPreExecute and onPostExecute
     * show their toasts on the UI thread.
     */
    class CreateReferendumTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(mContext, "Creando referendum", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Indices 0 to 7 follow the order of the execute call in crearReferendum; reordering
			// either side sends fields in the wrong position.
			int resultado = ConnectionService.createReferendum(
					params[0], // dni
					params[1], // pregunta
					params[2], // descripcion
					params[3], // respuestas
					params[4], // publico
					params[5], // participantes
					params[6], // fechaInicio
					params[7]); // fechaFin

			// createReferendum returns 0 on success; -1 or any other value is an error.
			return resultado == 0 ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the activity stays open with the form filled in, so the user can submit
			// again.
			if (result) {
				Toast.makeText(mContext, "Referendum creado con exito", Toast.LENGTH_SHORT).show();
				setResult(RESULT_REFERENDUM_CREADO);
	            finish();
			}
			else {
				Toast.makeText(mContext, "Hubo un error al crear el referendum", Toast.LENGTH_SHORT).show();
			}
		}
    	
    }


}
