/*
 * Reports a dialled call to the server in the background with a plain GET request. The path
 * encodes the current latitude, longitude, dialled number and request id, and the user's email is
 * passed as a query parameter. The response body is not read: the stream is opened and then
 * closed. Any failure is logged and swallowed, so the task always returns true.
 */
package com.dordetec.securityapp_santboi;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class NotifyCall extends AsyncTask {

	String url = "";
	String telefono = "";
	ActividadPpal actividadppal = null;

	public NotifyCall(ActividadPpal actividadppal, String telefono) {
		this.actividadppal = actividadppal;
		this.telefono = telefono;

	}

	@Override
	protected Object doInBackground(Object... params) {

		// Notifica la llamada al servidor con la posicion y el telefono marcado

		URL _url;
		URLConnection urlConn;
		try {

			if(Constantes.LOG) Log.w("DORDETEC_LOG_GENERAL", "Llamando a "+telefono);
			// Keeps only digits and dots; for example "+34 600-11 22" becomes "346001122".
			String tlf_llamado = telefono.replaceAll("[^0-9.]", "");
			String tlf_usuario = ActividadPpal.gestor.getTelefono();
			tlf_usuario = tlf_usuario.replaceAll("[^0-9.]", "");
			String email = ActividadPpal.gestor.getEmail();
			// Encodes the email for the query string, so characters such as "@" and "+" reach the
			// server intact.
			email = URLEncoder.encode(email, "UTF-8");
			String timestamp_codificado = ActividadPpal.gestor.getIdPeticion();
			// The path has the form latitude_longitude_number__id.htm, with a double underscore
			// between the number and the request id.
			_url = new URL(Constantes.urlformcall +ActividadPpal.latitud
					+ "_"+ActividadPpal.longitud+ "_"
					+ tlf_llamado +  "__"+ timestamp_codificado + ".htm?"+"email="+ email);
			if(Constantes.LOG) Log.w("DORDETEC_LOG_GENERAL","NotifyCall: " + Constantes.urlformcall + ActividadPpal.latitud + "_" + ActividadPpal.longitud + "_" + tlf_llamado + "_.htm?"+"email="+ email);
			urlConn = _url.openConnection();
			// Opening the input stream is what sends the request; without it, openConnection alone
			// would not contact the server.
			InputStream in = new BufferedInputStream(urlConn.getInputStream());
	        try {
	            in.close();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }

		} catch (Exception e) {
			if(Constantes.LOG) Log.w("DORDETEC_LOG_GENERAL", "NotifyCall: No se ha podido contactar con el servidor :");
			e.printStackTrace();
		}

		return true;
	}


}
