/*
 * Supplies list rows of referendum questions picked by one of five filters, each row showing the
 * question text and a favourite checkbox backed by the Favorito table. The constructor runs a
 * single query chosen by the type and keeps the resulting list. getView looks up the row's
 * favourite each time it binds a row and wires the checkbox to create or delete that favourite. It
 * calls the registered listener after each change.
 */
package com.cyviro.myreferendum;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyviro.myreferendum.db.DBHelper;
import com.cyviro.myreferendum.model.Favorito;
import com.cyviro.myreferendum.model.Pregunta;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class ReferendumsAdapter extends BaseAdapter {
	/**
	 * Filter types for the constructor; any other value adds no condition, so every question is
	 * listed.
	 */
	public static final int EVENTOS_ACTUALES = 0;
	public static final int EVENTOS_PASADOS = 1;
	public static final int EVENTOS_FUTUROS = 2;
	public static final int EVENTOS_PROPIOS = 3;
	public static final int EVENTOS_FAVORITOS = 4;
	/**
	 * Notified after a favourite row is created or deleted from a checkbox.
	 */
	interface FavoritosChangeListener {
		void onChange();
	}

	private FavoritosChangeListener mListener;
	private LayoutInflater mInflater;
	private List<Pregunta> mData;
	private Dao<Pregunta, Integer> mDao;
	private Dao<Favorito, Integer> mDaoFavorito;
	
	/**
	 * For types that do not filter by creator, so no dni is passed.
	 */
	public ReferendumsAdapter(LayoutInflater inflater, DBHelper databaseHelper, int type) {
		this(inflater, databaseHelper, type, null);
	}
	
	public ReferendumsAdapter(LayoutInflater inflater, DBHelper databaseHelper, int type, String dni) {
		mInflater = inflater;
		Date fecha = new Date();

		try {
			mDao = databaseHelper.getPreguntaDao();
			mDaoFavorito = databaseHelper.getFavoritoDao();
			QueryBuilder<Pregunta, Integer> query = mDao.queryBuilder();
			// Current means a start strictly before now and an end strictly after it; past means
			// ended at or before now; future means starting strictly after now.
			if (type == EVENTOS_ACTUALES) {
				query.where().lt("fechaInicio", fecha).and().gt("fechaFin", fecha);
			} else if (type == EVENTOS_PASADOS) {
				query.where().le("fechaFin", fecha);
			} else if (type == EVENTOS_FUTUROS) {
				query.where().gt("fechaInicio", fecha);
			} else if (type == EVENTOS_PROPIOS) {
				query.where().eq("dniCreador", dni);
			} else if (type == EVENTOS_FAVORITOS) {
				// Raw SQL that keeps questions whose id appears in the Favorito table's idPregunta
				// column.
				query.where().raw("id IN (SELECT idPregunta FROM Favorito)");
			}

			PreparedQuery<Pregunta> preparedQuery = query.prepare();
			mData = mDao.query(preparedQuery);
		} catch (SQLException e) {
			// On failure mData stays null, and getCount then reports 0 rows.
			Log.e(ReferendumsAdapter.class.getName(), "Error: " + e.getMessage());
		}
	}
	
	public void setFavoritosChangeListener(FavoritosChangeListener l) {
		mListener = l;
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null.
		return position < getCount() ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The list position serves as the id; the question id goes on the row's tag instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.row_list, null);
		}

		Pregunta pregunta = (Pregunta) getItem(position);
		row.setTag(pregunta.getId());
		((TextView) row.findViewById(R.id.question)).setText(pregunta.getPregunta());
		
		Favorito fav = null;
		try {
			// One query per bound row finds this question's favourite, if any.
			List<Favorito> lst = mDaoFavorito.query(mDaoFavorito.queryBuilder().where().eq("idPregunta", pregunta.getId()).prepare());
			if (!lst.isEmpty()) {
				fav = lst.get(0);
			}
		} catch (SQLException e) {
			Log.e(ReferendumsAdapter.class.getSimpleName(), "Error: " + e.getMessage());
		}
		
		// With no stored favourite, the box starts unchecked and holds an unsaved Favorito for
		// this question, which is created if the user checks it.
		boolean checked = true;
		if (fav == null) {
			checked = false;
			fav = new Favorito();
			fav.setIdPregunta(pregunta.getId());
		}
		
		CheckBox favorito = (CheckBox) row.findViewById(R.id.favorite);
		favorito.setOnCheckedChangeListener(null);
		favorito.setTag(fav);
		favorito.setChecked(checked);

		// The listener left from a reused row is removed above and this one is set after setChecked,
		// so the value set above does not write to the database.
		favorito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Favorito favoritoTag = (Favorito) buttonView.getTag();

				try {
					if (isChecked) {
						mDaoFavorito.create(favoritoTag);
						buttonView.setTag(favoritoTag);
					} else {
						mDaoFavorito.delete(favoritoTag);
						// After the delete the id is reset so the tag object is treated again as
						// an unsaved favourite when the box is checked later.
						favoritoTag.setId(0);
						buttonView.setTag(favoritoTag);
					}
					
					if (mListener != null) {
						mListener.onChange();
					}
				} catch (SQLException e) {
					Log.e(ReferendumsAdapter.class.getSimpleName(), "Error: " + e.getMessage());
				}
			}
		});
		
		return row;
	}
}
