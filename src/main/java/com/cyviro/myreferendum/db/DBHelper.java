/*
 * Opens the local SQLite database through OrmLite and creates one table per model class the first
 * time the file is created. It hands out one DAO per model, and the activities and tests read and
 * write through these. onUpgrade does nothing, so raising DATABASE_VERSION leaves existing tables
 * as they are. vaciaBD empties the three tables a sync refills and leaves Favorito untouched.
 */
package com.cyviro.myreferendum.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyviro.myreferendum.model.Favorito;
import com.cyviro.myreferendum.model.Pregunta;
import com.cyviro.myreferendum.model.Respuesta;
import com.cyviro.myreferendum.model.RespuestaUsuario;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Base de datos local: los referendums sincronizados, sus respuestas, los votos y los favoritos.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "myreferendum.db";
	/**
	 * Android calls onUpgrade only when this number is higher than the one stored in the database
	 * file.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// Pregunta comes first because Respuesta and RespuestaUsuario keep foreign columns
			// that hold its id.
			TableUtils.createTable(connectionSource, Pregunta.class);
			TableUtils.createTable(connectionSource, Respuesta.class);
			TableUtils.createTable(connectionSource, RespuestaUsuario.class);
			TableUtils.createTable(connectionSource, Favorito.class);
		} catch (SQLException e) {
			// Rethrown unchecked, so a failed table creation makes opening the database fail
			// instead of leaving a partial schema silently.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Solo existe la version 1 del esquema
	}

	public Dao<Pregunta, Integer> getPreguntaDao() throws SQLException {
		return getDao(Pregunta.class);
	}

	public Dao<Respuesta, Integer> getRespuestaDao() throws SQLException {
		return getDao(Respuesta.class);
	}

	public Dao<RespuestaUsuario, Integer> getRespuestaUsuarioDao() throws SQLException {
		return getDao(RespuestaUsuario.class);
	}

	public Dao<Favorito, Integer> getFavoritoDao() throws SQLException {
		return getDao(Favorito.class);
	}

	/**
	 * Vacia lo que la sincronizacion vuelve a llenar; los favoritos se conservan.
	 */
	public void vaciaBD() throws SQLException {
		// The order is votes, then answers, then questions, so at no step does a remaining row
		// refer to one already removed.
		TableUtils.clearTable(connectionSource, RespuestaUsuario.class);
		TableUtils.clearTable(connectionSource, Respuesta.class);
		TableUtils.clearTable(connectionSource, Pregunta.class);
	}
}
