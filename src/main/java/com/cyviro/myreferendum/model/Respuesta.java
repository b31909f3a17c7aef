package com.cyviro.myreferendum.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Posible respuesta de un referendum; el id es el del servidor, unico entre todos los referendums.
 */
@DatabaseTable
public class Respuesta {
	/**
	 * The server id is unique across all referendums, so it can serve as the primary key.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String respuesta;
	/**
	 * Only the Pregunta's id is stored. It must be set before create for the answer to appear in
	 * posiblesRespuestas.
	 */
	@DatabaseField(foreign = true)
	private Pregunta pregunta;

	/**
	 * Used by ORMLite when loading rows.
	 */
	public Respuesta() {
	}

	public Respuesta(int id, String respuesta) {
		this.id = id;
		this.respuesta = respuesta;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRespuesta() {
		return respuesta;
	}

	public void setPregunta(Pregunta pregunta) {
		this.pregunta = pregunta;
	}
}
