/*
 * Stores one vote row: the voter's DNI, plus foreign references to the Pregunta and the chosen
 * Respuesta, saved as their ids.
 */
package com.cyviro.myreferendum.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Voto de un DNI: la respuesta que eligio en un referendum.
 */
@DatabaseTable
public class RespuestaUsuario {
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String dni;
	@DatabaseField(foreign = true)
	private Pregunta pregunta;
	/**
	 * Only the Respuesta id is stored; when read back without refresh, the object carries just
	 * that id.
	 */
	@DatabaseField(foreign = true)
	private Respuesta respuesta;

	RespuestaUsuario() {
	}

	public RespuestaUsuario(String dni, Pregunta pregunta, Respuesta respuesta) {
		this.dni = dni;
		this.pregunta = pregunta;
		this.respuesta = respuesta;
	}

	public Respuesta getRespuesta() {
		return respuesta;
	}
}
