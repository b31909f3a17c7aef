/*
 * Maps one referendum row keyed by the server's id: question text, creator DNI, start and end
 * dates, public flag, participants, and the answers that point at it. The answer collection is
 * eager, so OrmLite loads it whenever a Pregunta is read, and tests copy it into a list to pick
 * answers by position.
 */
package com.cyviro.myreferendum.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Referendum tal como lo envia el servidor; el id es el del servidor.
 */
@DatabaseTable
public class Pregunta {
	/**
	 * id = true means the value is supplied rather than generated, so it must be set before
	 * create, and two rows cannot share it.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String pregunta;
	@DatabaseField
	private String descripcion;
	@DatabaseField
	private String dniCreador;
	@DatabaseField
	private Date fechaInicio;
	@DatabaseField
	private Date fechaFin;
	@DatabaseField
	private boolean publico;
	@DatabaseField
	private String participantes;
	/**
	 * OrmLite fills this from the Respuesta rows whose pregunta column holds this id.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<Respuesta> posiblesRespuestas;

	/**
	 * OrmLite needs a no-argument constructor to build objects for rows it reads.
	 */
	public Pregunta() {
	}

	public Pregunta(int id, String pregunta, String descripcion, String dniCreador,
			Date fechaInicio, Date fechaFin, boolean publico) {
		this.id = id;
		this.pregunta = pregunta;
		this.descripcion = descripcion;
		this.dniCreador = dniCreador;
		this.fechaInicio = fechaInicio;
		this.fechaFin = fechaFin;
		this.publico = publico;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPregunta() {
		return pregunta;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public Date getFechaInicio() {
		return fechaInicio;
	}

	public Date getFechaFin() {
		return fechaFin;
	}

	public void setParticipantes(String participantes) {
		this.participantes = participantes;
	}

	public ForeignCollection<Respuesta> getPosiblesRespuestas() {
		return posiblesRespuestas;
	}
}
