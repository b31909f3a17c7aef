/*
 * Stand-in del servidor de votos (referendum.php), que aqui no se puede tener. Un servidor HTTP
 * pequeno, con su estado en memoria, que atiende las tres operaciones de ConnectionService:
 * nuevo, lista y respuesta. Formularios y respuestas en ISO-8859-1.
 * Arranque: java stubs/ServidorVotos.java PUERTO
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class ServidorVotos {
	public static final String RUTA = "/xtreme/referendum.php";

	private static class Referendum {
		int id;
		String pregunta, descripcion, dniCreador;
		long inicio, fin;
		boolean publico;
		Map<Integer, String> respuestas = new LinkedHashMap<Integer, String>();
		List<String> participantes = new ArrayList<String>();
		Map<String, Integer> votos = new LinkedHashMap<String, Integer>();
	}

	private final Map<Integer, Referendum> referendums = new LinkedHashMap<Integer, Referendum>();
	private int ultimaPregunta, ultimaRespuesta;
	private final HttpServer servidor;

	public static void main(String[] args) throws IOException {
		ServidorVotos s = new ServidorVotos(Integer.parseInt(args[0]));
		System.out.println("Servidor de votos en http://127.0.0.1:" + s.getPuerto() + RUTA);
	}

	public ServidorVotos(int puerto) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext(RUTA, this::atender);
		servidor.start();
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public void parar() {
		servidor.stop(0);
	}

	private void atender(HttpExchange peticion) throws IOException {
		Map<String, String> form = leerFormulario(new String(peticion.getRequestBody().readAllBytes(), ISO_8859_1));
		String texto;
		switch (String.valueOf(form.get("operacion"))) {
		case "nuevo":
			texto = nuevo(form);
			break;
		case "lista":
			texto = lista(form.get("dni"));
			break;
		case "respuesta":
			texto = votar(form);
			break;
		default:
			texto = "-1\n";
		}
		byte[] cuerpo = texto.getBytes(ISO_8859_1);
		peticion.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		peticion.sendResponseHeaders(200, cuerpo.length == 0 ? -1 : cuerpo.length);
		peticion.getResponseBody().write(cuerpo);
		peticion.close();
	}

	private static Map<String, String> leerFormulario(String cuerpo) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				form.put(URLDecoder.decode(par.substring(0, igual), ISO_8859_1),
						URLDecoder.decode(par.substring(igual + 1), ISO_8859_1));
			}
		}
		return form;
	}

	private String nuevo(Map<String, String> form) {
		Referendum r = new Referendum();
		try {
			r.inicio = Long.parseLong(form.get("fecha_inicio"));
			r.fin = Long.parseLong(form.get("fecha_fin"));
			r.publico = Integer.parseInt(form.get("publico")) == 1;
		} catch (NumberFormatException e) {
			return "-1\n";
		}
		r.pregunta = form.get("pregunta");
		r.descripcion = form.get("descripcion");
		r.dniCreador = form.get("dni_creador");
		if (r.pregunta == null || r.descripcion == null || r.dniCreador == null || !form.containsKey("respuesta1")) {
			return "-1\n";
		}
		r.id = ++ultimaPregunta;
		for (int i = 1; form.containsKey("respuesta" + i); i++) {
			r.respuestas.put(++ultimaRespuesta, form.get("respuesta" + i));
		}
		for (Map.Entry<String, String> campo : form.entrySet()) {
			if (campo.getKey().matches("dni\\d+")) {
				r.participantes.add(campo.getValue());
			}
		}
		referendums.put(r.id, r);
		return "0\n";
	}

	/** Dos lineas por referendum visible para el DNI: el referendum con sus respuestas, y sus votos. */
	private String lista(String dni) {
		StringBuilder texto = new StringBuilder();
		for (Referendum r : referendums.values()) {
			if (!r.publico && !r.participantes.contains(dni)) {
				continue;
			}
			texto.append(r.id).append("##").append(r.pregunta).append("##").append(r.descripcion)
					.append("##").append(r.dniCreador).append("##").append(r.inicio).append("##").append(r.fin)
					.append("##").append(r.publico ? 1 : 0).append("##");
			String separador = "";
			for (Map.Entry<Integer, String> respuesta : r.respuestas.entrySet()) {
				texto.append(separador).append(respuesta.getKey()).append(":").append(respuesta.getValue());
				separador = "$$";
			}
			if (!r.participantes.isEmpty()) {
				texto.append("##").append(String.join("$$", r.participantes));
			}
			texto.append("\n");
			separador = "";
			for (Map.Entry<String, Integer> voto : r.votos.entrySet()) {
				texto.append(separador).append(voto.getKey()).append("$$").append(voto.getValue());
				separador = "##";
			}
			texto.append("\n");
		}
		return texto.toString();
	}

	private String votar(Map<String, String> form) {
		Referendum r;
		int idRespuesta;
		try {
			r = referendums.get(Integer.parseInt(form.get("id_pregunta")));
			idRespuesta = Integer.parseInt(form.get("id_respuesta"));
		} catch (NumberFormatException e) {
			return "-1\n";
		}
		String dni = form.get("dni");
		if (r == null || dni == null || !r.respuestas.containsKey(idRespuesta) || r.votos.containsKey(dni)) {
			return "-1\n";
		}
		r.votos.put(dni, idRespuesta);
		return "0\n";
	}
}
