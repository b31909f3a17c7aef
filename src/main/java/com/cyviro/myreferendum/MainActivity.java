/*
 * Shows the user's referendums in three swipeable pages (finished, open and future) after syncing
 * them from the server with the DNI stored in the default shared preferences. A LoadDataTask runs
 * ConnectionService.syncro in the background and then sets a wake-up alarm for the open referendum
 * that ends soonest. While the task runs, the mLoading flag makes ColumnsAdapter show a loading
 * layout on every page. Returning from the settings or new-referendum screens with their success
 * codes starts another load. The database helper is obtained lazily through OpenHelperManager and
 * released in onDestroy.
 */
package com.cyviro.myreferendum;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cyviro.myreferendum.db.DBHelper;
import com.cyviro.myreferendum.model.Pregunta;
import com.cyviro.myreferendum.util.TimeAlarm;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;

public class MainActivity extends Activity {
    private ColumnsAdapter columnAdapter;
    private ViewPager columns;

    private ActionBar mActionBar;
    private Context mContext;
    private DBHelper mDatabaseHelper;
    /**
     * Page count for the ViewPager. ColumnsAdapter maps position 0 to finished, 1 to open and any
     * other position to future referendums.
     */
    private static int NUM_COLUMNAS = 3;
    /**
     * Request codes passed to startActivityForResult and checked again in onActivityResult to tell
     * which screen returned.
     */
    private static int REQUEST_PREFERENCES = 1;
    private static int REQUEST_NUEVO = 2;

    /**
     * True while a LoadDataTask is running. It is set and cleared in the task's onPreExecute and
     * onPostExecute and read by ColumnsAdapter.instantiateItem, all on the UI thread.
     */
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        columnAdapter = new ColumnsAdapter();
        columns = (ViewPager) findViewById(R.id.columns);
        columns.setAdapter(columnAdapter);
        // Starts on the open referendums page, the middle of the three.
        columns.setCurrentItem(1);
        mActionBar = getActionBar();
        mActionBar.setTitle("myReferendum");

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String dni = prefs.getString("dni", null);

        if (dni == null) {
            // The user has not configure his DNI, so it closes the
            // application.
            finish();
        } else {
            // A positive "id" extra asks the task to open that referendum once loading ends; 0,
            // the default, opens nothing.
            int referendum = getIntent().getIntExtra("id", 0);

            // Loading referendum list
            (new LoadDataTask(referendum)).execute(dni);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * New referendum and settings are started for a result so onActivityResult can reload the
     * list. My referendums and about are started through i without expecting one. Every item,
     * recognised or not, returns true.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        Intent i = null;
        if (item.getItemId() == R.id.newRef) {
            Intent intent = new Intent(mContext, NewReferendumActivity.class);
            startActivityForResult(intent, REQUEST_NUEVO);
        } else if (item.getItemId() == R.id.myRefs) {
            i = new Intent(mContext, MyReferendumsActivity.class);
        }
        else if(item.getItemId() == R.id.menu_settings)
        {
            Intent intent = new Intent(mContext, SettingsActivity.class);
            startActivityForResult(intent, REQUEST_PREFERENCES);
        }
        else if(item.getItemId() == R.id.menu_about)
        {
            i = new Intent(mContext, AboutActivity.class);
        }

        if(i != null)
        {
            startActivity(i);
        }

        return true;
    }

    /**
     * Method that is called when finished the task that is called from this
     * Activity. If  requestcode is REQUEST_PREFERENCES it means updating of
     * the current list with the new DNI, if requestcode is REQUEST_NUEVO
     * we must update the list too.
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PREFERENCES) {
            if (resultCode == SettingsActivity.RESULT_DNI_MODIFICADO) {
                // it's time to update our referendum list with the new DNI
                (new LoadDataTask(0)).execute(data.getStringExtra("dni"));
            }
        }
        else if(requestCode == REQUEST_NUEVO)
        {
            if(resultCode == NewReferendumActivity.RESULT_REFERENDUM_CREADO)
            {
                // it's time to update our referendum list with the new referendum
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                // The DNI is read again from the preferences because this result carries none.
                String dni = prefs.getString("dni", null);
                (new LoadDataTask(0)).execute(dni);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released only if getHelper acquired one, so each acquisition is matched by one release.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Obtains the shared ORMLite helper on first use. It is called both from the page builders on
     * the UI thread and from the LoadDataTask background thread.
     */
    protected DBHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        }
        return mDatabaseHelper;
    }

    class ColumnsAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return NUM_COLUMNAS;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            View v;
            // While loading, every page shows the same loading layout instead of a list.
            if (mLoading) {
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.activity_loading, null);
            } else {
                if (position == 0) {
                    v = loadOldReferendums();
                } else if (position == 1) {
                    v = loadCurrentReferendums();

                } else {
                    v = loadFutureReferendums();
                }
            }

            ((ViewPager) collection).addView(v, 0);
            return v;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            if (position == 0) {
                title = "Referendums finalizados";
            } else if (position == 1) {
                title = "Referendums abiertos";
            } else {
                title = "Referendums futuros";
            }
            return title;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
            // pages. This is how the pages switch between the loading layout and the lists and
            // pick up freshly synced data.
            return POSITION_NONE;
        }

        /**
         * Builds the open-referendum page: a ListView backed by a ReferendumsAdapter that reads
         * the database in EVENTOS_ACTUALES mode.
         */
        public LinearLayout loadCurrentReferendums() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout v = (LinearLayout) inflater.inflate(
                    R.layout.activity_currentreferendums, null);
            ListView listView = (ListView) v.findViewById(R.id.listRef);
            ReferendumsAdapter refAdapter = new ReferendumsAdapter(inflater,
                    getHelper(), ReferendumsAdapter.EVENTOS_ACTUALES);
            listView.setAdapter(refAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The row view's tag is read as the referendum id. Rows whose tag is null do
                    // nothing when clicked.
                    Integer idPregunta = (Integer) view.getTag();
                    if (idPregunta != null) {
                        Intent i = new Intent(MainActivity.this,
                                ReferendumActivity.class);
                        i.putExtra("idPregunta", idPregunta);
                        startActivity(i);
                    }
                }
            });
            return v;
        }

        /**
         * Same page structure as the open list, but with the finished-referendum layout and
         * EVENTOS_PASADOS mode.
         */
        public LinearLayout loadOldReferendums() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout v = (LinearLayout) inflater.inflate(
                    R.layout.activity_oldreferendums, null);
            ListView listView = (ListView) v.findViewById(R.id.listRef);
            ReferendumsAdapter refAdapter = new ReferendumsAdapter(inflater,
                    getHelper(), ReferendumsAdapter.EVENTOS_PASADOS);
            listView.setAdapter(refAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Integer idPregunta = (Integer) view.getTag();
                    if (idPregunta != null) {
                        Intent i = new Intent(MainActivity.this,
                                ReferendumActivity.class);
                        i.putExtra("idPregunta", idPregunta);
                        startActivity(i);
                    }
                }
            });
            return v;
        }

        /**
         * Same page structure again, with the future-referendum layout and EVENTOS_FUTUROS mode.
         */
        public LinearLayout loadFutureReferendums() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout v = (LinearLayout) inflater.inflate(
                    R.layout.activity_futurereferendums, null);

            ListView listView = (ListView) v.findViewById(R.id.listRef);
            ReferendumsAdapter refAdapter = new ReferendumsAdapter(inflater,
                    getHelper(), ReferendumsAdapter.EVENTOS_FUTUROS);
            listView.setAdapter(refAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Integer idPregunta = (Integer) view.getTag();
                    if (idPregunta != null) {
                        Intent i = new Intent(MainActivity.this,
                                ReferendumActivity.class);
                        i.putExtra("idPregunta", idPregunta);
                        startActivity(i);
                    }
                }
            });
            return v;
        }
    }

    /**
     * Takes the DNI as its only execute parameter. The constructor's idPregunta is the referendum
     * to open after loading, or 0 for none.
     */
    class LoadDataTask extends AsyncTask<String, Void, Boolean> {
        private int idPregunta;

        public LoadDataTask(int idPregunta) {
            this.idPregunta = idPregunta;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoading = true;
            // Switches all pages to the loading layout before the background work starts.
            columnAdapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on the background thread. Even when syncro fails, the alarm below is still
            // computed from whatever the database then holds.
            boolean result = ConnectionService.syncro(params[0],
                    getHelper());

            try {
                Dao<Pregunta, Integer> preguntaDao = getHelper().getPreguntaDao();
                QueryBuilder<Pregunta, Integer> queryBuilder = preguntaDao.queryBuilder();
                // we only want the next referendum to finish
                queryBuilder.where().gt("fechaFin", new Date());
                queryBuilder.orderBy("fechaFin", true);
                Pregunta pregunta = preguntaDao.queryForFirst(queryBuilder.prepare());

                if (pregunta != null) {

                    // set the alarm to the end date of that referendum
                    AlarmManager am = (AlarmManager) MainActivity.this
                            .getSystemService(ALARM_SERVICE);
                    Intent alarmIntent = new Intent(MainActivity.this,
                            TimeAlarm.class);
                    // put the id of the referendum as data in the intent, so
                    // that we could retrieve it when the alarm fires
                    alarmIntent.setData(Uri.parse("timer:" + pregunta.getId()));
                    alarmIntent.putExtra("id", pregunta.getId());
                    alarmIntent.putExtra("nombre", pregunta.getPregunta());
                    // All these PendingIntents use request code 0, so the distinct "timer:" data
                    // Uri is what keeps alarms for different referendums separate instead of one
                    // replacing another.
                    PendingIntent operation = PendingIntent.getBroadcast(
                            MainActivity.this, 0, alarmIntent,
                            PendingIntent.FLAG_ONE_SHOT);
                    // The alarm fires at the referendum's end instant in epoch milliseconds;
                    // RTC_WAKEUP wakes the device at that wall-clock time.
                    long when = pregunta.getFechaFin().getTime();
                    // set an alarm with the time we retrieved
                    am.set(AlarmManager.RTC_WAKEUP, when, operation);
                    Log.d(MainActivity.class.getSimpleName(),
                            "Setting alarm on " + new Date(when));
                }
            } catch (SQLException e) {
                // A query failure is only logged; the returned value still reflects the sync
                // alone.
                Log.e(MainActivity.class.getSimpleName(),
                        "Error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Toast.makeText(MainActivity.this,
                        "Los datos se actualizaron con \u00e9xito",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this,
                        "Los datos no se pudieron actualizar",
                        Toast.LENGTH_SHORT).show();
            }

            // Clearing the flag and notifying again rebuilds the pages as lists, because
            // getItemPosition returns POSITION_NONE.
            mLoading = false;
            columnAdapter.notifyDataSetChanged();

            // If the activity was launched with a referendum id, open that
            // referendum
            if (idPregunta > 0) {
                // After the lists are refreshed, the requested referendum is opened and this
                // activity is closed.
                Intent i = new Intent(MainActivity.this,
                        ReferendumActivity.class);
                i.putExtra("idPregunta", idPregunta);
                startActivity(i);
                MainActivity.this.finish();
            }
        }
    }
}
