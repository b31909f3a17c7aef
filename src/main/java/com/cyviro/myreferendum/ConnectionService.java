/*
 * Talks to the referendum server with form-encoded HTTP POST requests, each carrying an
 * "operacion" field that selects the action. syncro downloads the user's referendum list and
 * rebuilds the local tables through DBHelper inside one SQLite transaction. vote and
 * createReferendum each send one action and turn the first line of the reply into an integer code.
 * All three methods are static and post to URL_SERVIDOR. Failures raised inside their try blocks
 * are reported through the return value, not thrown.
 */
package com.cyviro.myreferendum;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyviro.myreferendum.db.DBHelper;
import com.cyviro.myreferendum.model.Pregunta;
import com.cyviro.myreferendum.model.Respuesta;
import com.cyviro.myreferendum.model.RespuestaUsuario;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each call opens its own DefaultHttpClient and builds its own POST, so the server address is the
 * only thing shared between calls.
 */
public class ConnectionService {

    /**
     * Direccion del servidor de votos; la propiedad del sistema "myreferendum.servidor" la cambia
     */
    private static final String URL_SERVIDOR = System.getProperty("myreferendum.servidor",
            "https://vote-server.example/xtreme/referendum.php");

    /**
     * Método que actualiza la lista de Referendums del usuario con DNI "dni"
     * @return true si se pudo actualizar
     */
    public static boolean syncro(String dni, DBHelper databaseHelper) {
        // Every path through the try, including each catch, assigns this. The method ends with
        // true only when the reply was 200 and every line was parsed and stored.
        boolean result;

        // Creamos el cliente y configuramos la peticion POST
        DefaultHttpClient hc = new DefaultHttpClient();
        HttpPost hp = new HttpPost(URL_SERVIDOR);

        // Damos valor a los pares clave/valor usados en la peticion post
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("operacion", "lista"));
        nameValuePairs.add(new BasicNameValuePair("dni", dni));

        // La BD se vacia y se llena en una transaccion: si la descarga falla, se conserva lo anterior
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The transaction is marked successful only after the whole body is stored. Every other
        // exit reaches endTransaction in the finally block without that mark, so SQLite discards
        // the emptying and any rows already inserted.
        db.beginTransaction();
        try {
            // Vaciamos la BD
            databaseHelper.vaciaBD();

            // Codificamos la entrada y la añadimos a la peticion post
            hp.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = hc.execute(hp);

            int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than 200 leaves the transaction unmarked and returns false.
            if (statusCode == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        inputStream, "ISO-8859-1"));
                String line = "";
                // Counts lines from 0. Reply lines alternate between a referendum description on
                // even lines and its votes on odd lines, so the server must send them in pairs.
                int numeroLinea = 0;
                // Keeps the referendum from the last even line so the next odd line can attach its
                // votes to it. Counting starts at 0, so an odd line always comes after an even
                // one.
                Pregunta pregunta = null;

                // Iteramos sobre los resultados obtenidos
                while ((line = rd.readLine()) != null) {
                    if(numeroLinea % 2 == 0)
                    {
                        // Cada linea par describe un referendum y sus respuestas
                        String[] elementos = line.split("##");
                        // Fields split by "##": 0 is the numeric id, and 1 to 3 are text passed
                        // straight to the Pregunta constructor. Fields 4 and 5 are the start and
                        // end instants in epoch milliseconds, 6 is the public flag, 7 holds the
                        // answers and an optional 8 holds the participant DNIs. A line with fewer
                        // than eight fields throws ArrayIndexOutOfBoundsException, and the generic
                        // catch turns that into false.
                        Date fechaInicio = new Date(Long.parseLong(elementos[4]));
                        Date fechaFinal = new Date(Long.parseLong(elementos[5]));
                        String[] respuestas = elementos[7].split("\\$\\$");
                        // Only the exact text "1" makes the referendum public; "0", "true" or
                        // anything else gives false.
                        boolean publico = elementos[6].equals("1") ? true : false;

                        StringBuilder participantes = new StringBuilder();

                        // Participants are stored joined with ";" instead of "$$", so "111A$$222B"
                        // becomes "111A;222B". Without a ninth field the stored value is the empty
                        // string.
                        if (elementos.length == 9) {
                            String[] dnis = elementos[8].split("\\$\\$");
                            for (int i = 0; i < dnis.length; i++) {
                                if (i > 0) {
                                    participantes.append(";");
                                }
                                participantes.append(dnis[i]);
                            }
                        }

                        pregunta = new Pregunta(Integer.parseInt(elementos[0]), elementos[1], elementos[2],
                                elementos[3], fechaInicio, fechaFinal, publico);
                        pregunta.setParticipantes(participantes.toString());
                        databaseHelper.getPreguntaDao().create(pregunta);
                        databaseHelper.getPreguntaDao().update(pregunta);

                        Respuesta respuesta;
                        for (int i = 0; i < respuestas.length; i++) {
                            // Each answer is "id:text", split at the first colon, so "3:Yes: of
                            // course" gives id 3 and text "Yes: of course". An entry without a
                            // colon makes substring(0, -1) throw, and the whole sync fails.
                            int duplaPos = respuestas[i].indexOf(":");
                            int idRespuesta = Integer.parseInt(respuestas[i].substring(0, duplaPos));
                            String valor = respuestas[i].substring(duplaPos + 1);
                            respuesta = new Respuesta(idRespuesta, valor);
                            // Links each answer to the referendum built from this same line.
                            respuesta.setPregunta(pregunta);
                            databaseHelper.getRespuestaDao().create(respuesta);
                        }
                    }
                    else
                    {
                        // Cada linea impar indica los DNI que votaron en un referendum
                        String[] elementos = line.split("##");

                        // Each "##" field is "dni$$answerId". Fields that do not split into
                        // exactly two parts are skipped rather than failing the sync; an empty
                        // line, for example, splits to a single empty part.
                        for(int i = 0; i < elementos.length; i++) {
                            String[] elems = elementos[i].split("\\$\\$");
                            if (elems.length == 2) {
                                int idRespuesta = Integer.parseInt(elems[1]);
                                String dniVoto = elems[0];
                                // Only the id is set on this Respuesta, which is enough to record
                                // which answer the DNI chose without reloading the answer row.
                                Respuesta respuesta = new Respuesta();
                                respuesta.setId(idRespuesta);
                                RespuestaUsuario rusu = new RespuestaUsuario(dniVoto, pregunta, respuesta);
                                databaseHelper.getRespuestaUsuarioDao().create(rusu);
                            }
                        }
                    }
                    // Every line is counted, including skipped or blank ones, so the even/odd
                    // pairing stays aligned.
                    numeroLinea ++;
                }

                // Reached only after readLine returns null, that is, after the whole body was
                // consumed without an exception.
                db.setTransactionSuccessful();
                result = true;
            } else {
                result = false;
                Log.e(ConnectionService.class.getName(),
                        "Failed to download data");
            }
        } catch (ClientProtocolException e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = false;
        } catch (IOException e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = false;
        } catch (Exception e) {
            // Catches runtime errors from parsing, such as NumberFormatException or
            // ArrayIndexOutOfBoundsException, so a malformed reply fails the sync the same way a
            // network error does.
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = false;
        } finally {
            // Runs on every exit and ends the transaction begun before the try. It commits only if
            // setTransactionSuccessful was reached.
            db.endTransaction();
        }

        return result;
    }

    /**
     * Metodo que registra en el servidor el voto de un usuario a un referendum
     *
     * @return 0 si se realizo con exito
     */
    public static int vote(String dni, String idPregunta, String idRespuesta)
    {
        // Result codes: 0 when the server's first reply line is "0", and 1 for any other line
        // except "-1". It is -1 for a "-1" line, a non-200 status or any exception inside the try.
        int result;

        HttpClient hc = new DefaultHttpClient();
        HttpPost hp = new HttpPost(URL_SERVIDOR);

        // Establecemos los paramentos necesarios en la peticion
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("operacion", "respuesta"));
        // Only the DNI is trimmed; the two ids are sent as given. This trim runs before the try,
        // so a null dni throws NullPointerException to the caller instead of giving -1.
        nameValuePairs.add(new BasicNameValuePair("dni", dni.trim()));
        nameValuePairs.add(new BasicNameValuePair("id_pregunta", idPregunta));
        nameValuePairs.add(new BasicNameValuePair("id_respuesta", idRespuesta));

        try {
            // Codificamos la entrada
            hp.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = hc.execute(hp);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            Log.e("CONNECTION", "statusCode: " + statusCode);
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream resultado = entity.getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        resultado, "ISO-8859-1"));
                // Only the first line of the body is read. An empty body makes readLine return
                // null, the equals call below then throws NullPointerException, and the generic
                // catch maps that to -1.
                String line = rd.readLine();
                Log.e("CONNECTION", "Respuesta: " + line);
                if(line.equals("0"))
                {
                    // Todo ha ido correctamente
                    result = 0;
                }
                else if(line.equals("-1"))
                {
                    result = -1;
                }
                else
                {
                    // Error inesperado
                    result = 1;
                }
            } else {
                Log.e(ConnectionService.class.getName(),
                        "Failed to download data");
                // A non-200 status gives -1, the same code as a "-1" reply, so callers cannot tell
                // the two apart.
                result = -1;
            }
        } catch (ClientProtocolException e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = -1;
        } catch (IOException e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = -1;
        } catch (Exception e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Metodo que crea un nuevo referendum
     *
     * @return 0 si se realizo con exito
     */
    public static int createReferendum(String dni, String dataPregunta, String dataDescription,
                                       String dataRespuestas, String dataPublico,
                                       String dataParticipantes, String fInicio, String fFin)
    {
        // Returns the same codes as vote: 0 for a "0" reply, 1 for any other reply line, and -1
        // for a "-1" reply, a non-200 status or a caught exception.
        int result;

        HttpClient hc = new DefaultHttpClient();
        HttpPost hp = new HttpPost(URL_SERVIDOR);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

        nameValuePairs.add(new BasicNameValuePair("operacion", "nuevo"));
        // These trims run before the try, so a null argument throws NullPointerException to the
        // caller rather than returning -1.
        nameValuePairs.add(new BasicNameValuePair("dni_creador", dni.trim()));
        nameValuePairs.add(new BasicNameValuePair("pregunta", dataPregunta.trim()));
        nameValuePairs.add(new BasicNameValuePair("descripcion", dataDescription.trim()));

        // Answers arrive as one comma-separated string and are sent as numbered fields from 1, so
        // "Yes, No" becomes respuesta1=Yes and respuesta2=No. Blank entries are still sent, so
        // "Yes,,No" yields an empty respuesta2.
        String[] arrayRespuestas = dataRespuestas.split(",");
        int i = 0;
        for (String respuesta : arrayRespuestas) {
            i++;
            nameValuePairs.add(new BasicNameValuePair("respuesta" + i, respuesta.trim()));
        }

        nameValuePairs.add(new BasicNameValuePair("fecha_inicio", fInicio.trim()));
        nameValuePairs.add(new BasicNameValuePair("fecha_fin", fFin.trim()));
        nameValuePairs.add(new BasicNameValuePair("publico", "" + dataPublico.trim()));

        // Participants use the same numbering, but blank entries are skipped while the counter
        // still advances. "111A,,222B" sends dni1=111A and dni3=222B with no dni2, and an empty
        // string sends no dni field at all.
        String[] arrayParticipantes = dataParticipantes.split(",");
        i = 0;
        for (String participante : arrayParticipantes) {
            i++;
            if ((participante != null) && (participante.trim().length() > 0)) {
                nameValuePairs.add(new BasicNameValuePair("dni" + i, participante.trim()));
            }
        }

        try {
            hp.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = hc.execute(hp);

            int statusCode = response.getStatusLine().getStatusCode();
            Log.e("CONNECTION", "statusCode: " + statusCode);
            if (statusCode == 200) {
                InputStream resultado = response.getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        resultado, "ISO-8859-1"));
                // As in vote, only the first reply line decides the code, and an empty body ends
                // in the generic catch with -1.
                String line = rd.readLine();
                Log.e("CONNECTION", "Respuesta: " + line);
                if(line.equals("0"))
                {
                    // Todo ha ido correctamente
                    result = 0;
                }
                else if(line.equals("-1"))
                {
                    result = -1;
                }
                else
                {
                    // Error inesperado
                    result = 1;
                }
            } else {
                Log.e(ConnectionService.class.getName(),
                        "Failed to download data");
                result = -1;
            }
        } catch (ClientProtocolException e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = -1;
        } catch (IOException e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = -1;
        } catch (Exception e) {
            Log.e(ConnectionService.class.getSimpleName(),
                    "Error: " + e.getMessage());
            result = -1;
        }
        return result;
    }

}
