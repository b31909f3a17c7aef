package com.cyviro.myreferendum.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Referendum marcado como favorito; no se borra al sincronizar.
 */
@DatabaseTable(tableName = "Favorito")
public class Favorito {
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * This is the server id of the Pregunta as a plain int, not a foreign key, so clearing
	 * Pregunta leaves it intact.
	 */
	@DatabaseField
	private int idPregunta;

	public void setId(int id) {
		this.id = id;
	}

	public void setIdPregunta(int idPregunta) {
		this.idPregunta = idPregunta;
	}
}
