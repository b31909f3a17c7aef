/*
 * Shows two swipeable pages in a ViewPager: page 0 lists the referendums belonging to the user
 * whose "dni" is stored in the default shared preferences, and page 1 lists favorites. Both pages
 * build a ReferendumsAdapter over one ORMLite DBHelper, which getHelper obtains lazily and
 * onDestroy releases. The pager adapter listens for favorite changes, and its notifyDataSetChanged
 * rebuilds both pages from fresh data. Tapping a row whose tag holds an Integer question id opens
 * ReferendumActivity with that id as the "idPregunta" extra.
 */
package com.cyviro.myreferendum;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyviro.myreferendum.db.DBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MyReferendumsActivity extends Activity {
	
	/**
	 * Set by getHelper and cleared in onDestroy; null means no helper is currently held from
	 * OpenHelperManager.
	 */
	private DBHelper mDatabaseHelper;
	private Context mContext;
	private ActionBar mActionBar;
	
	private ColumnsAdapter mColumnAdapter;
	private ViewPager mColumns;
	/**
	 * Value returned by getCount; instantiateItem treats position 0 as the user's own list and any
	 * other position as favorites.
	 */
	private static int NUM_COLUMNAS = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_myreferendums);
		
		mContext = this;
		
		mColumnAdapter = new ColumnsAdapter();
		mColumns = (ViewPager) findViewById(R.id.columns);
		mColumns.setAdapter(mColumnAdapter);
		
		mActionBar = getActionBar();
		mActionBar.setTitle("myReferendum");
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only when getHelper actually acquired a helper, so each getHelper acquisition
        // is matched by exactly one release.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }
    
    /**
     * Both pages and every rebuild after a favorite change reuse this single instance instead of
     * acquiring a new helper each time.
     */
    protected DBHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        }

        return mDatabaseHelper;
    }
	
	
    class ColumnsAdapter extends PagerAdapter implements ReferendumsAdapter.FavoritosChangeListener {

		@Override
		public int getCount() {
			return NUM_COLUMNAS;
		}
		
		@Override
        public Object instantiateItem(View container, int position) {
			View v = null;
			if (position == 0) {
				v = loadMyReferendums();
			}
			else {
				v = loadFavoriteReferendums();
			}
			
            ((ViewPager) container).addView(v, 0);
            return v;
        }
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			if (position == 0) {
				title = "Mis referendums";
			}
			else {
				title = "Mis favoritos";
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
		public void finishUpdate(View container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}
		
		/**
		 * POSITION_NONE marks every page as stale, so notifyDataSetChanged makes the pager destroy
		 * and re-instantiate both pages, creating new ReferendumsAdapter instances that query the
		 * database again.
		 */
		@Override
	    public int getItemPosition(Object object) {
	        return POSITION_NONE;
	    }

		/**
		 * Invoked by either page's ReferendumsAdapter when a favorite changes; rebuilding both
		 * pages lets a toggle made on the own list show up immediately on the favorites page.
		 */
		@Override
		public void onChange() {
			notifyDataSetChanged();
		}
		
		public LinearLayout loadMyReferendums() {
			LayoutInflater inflater = LayoutInflater.from(mContext);
	    	LinearLayout v = (LinearLayout) inflater.inflate(R.layout.activity_currentreferendums, null);
	    	
	    	ListView listView = (ListView) v.findViewById(R.id.listRef);
	    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyReferendumsActivity.this);
	    	// The dni is passed through as stored; if it was never saved this is null.
	    	String dni = sharedPref.getString("dni", null);
	        ReferendumsAdapter refAdapter = new ReferendumsAdapter(inflater, getHelper(), ReferendumsAdapter.EVENTOS_PROPIOS, dni);
	        refAdapter.setFavoritosChangeListener(this);
	    	listView.setAdapter(refAdapter);
	    	

	    	listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Rows whose tag is not set are ignored, so only rows carrying a question id
					// open the detail screen.
					Integer idPregunta = (Integer) view.getTag();
					if (idPregunta != null) {
						Intent intent = new Intent(MyReferendumsActivity.this, ReferendumActivity.class);
						intent.putExtra("idPregunta", idPregunta);
						startActivity(intent);
					}
				}	
			});

	    	return v;
		}
		
		public LinearLayout loadFavoriteReferendums() {
			LayoutInflater inflater = LayoutInflater.from(mContext);
	    	LinearLayout v = (LinearLayout) inflater.inflate(R.layout.activity_oldreferendums, null);
			
			ListView listView = (ListView) v.findViewById(R.id.listRef);
			// Unlike the own list, no dni is passed; this adapter is built only with the favorites
			// mode.
			ReferendumsAdapter refAdapter = new ReferendumsAdapter(inflater, getHelper(), ReferendumsAdapter.EVENTOS_FAVORITOS);
			refAdapter.setFavoritosChangeListener(this);
			listView.setAdapter(refAdapter);
			
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Integer idPregunta = (Integer) view.getTag();
					if (idPregunta != null) {
						Intent intent = new Intent(MyReferendumsActivity.this, ReferendumActivity.class);
						intent.putExtra("idPregunta", idPregunta);
						startActivity(intent);
					}
				}	
			});

	    	return v;
		}

    }
    
    
}
