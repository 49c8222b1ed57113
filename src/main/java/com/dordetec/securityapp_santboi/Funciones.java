/*
 * Static helpers used across the app: MD5 hashing and random tokens, multipart POST bodies and
 * their sending, GET downloads with gzip handling and a progress bar, location update requests,
 * and one flag read from shared preferences. The GET that takes an activity wraps its stream
 * through fixResponseStreamDecompression and, when the server sends a size header, drives
 * verProgreso, setProgreso and ocultaProgreso, each of which posts its work to that activity's UI
 * thread. getBuilder produces the body that postHTTPURL sends. getIdPeticion, isValidHash and
 * getValidHash all hash through md5, which returns lowercase hex.
 */
package com.dordetec.securityapp_santboi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Funciones {
	/**
	 * Alphabet of 36 characters, digits then uppercase letters, that randomString draws from.
	 */
	public static final String DATA = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static Random RANDOM = new SecureRandom();
	
	/**
	 * The id hashes the current time in milliseconds, a constant and the user's uid, joined as
	 * strings, so two calls for the same user in the same millisecond give the same id.
	 */
	public static String getIdPeticion(Usuario u) {
		GregorianCalendar cal = new GregorianCalendar();
		return Funciones.md5(cal.getTimeInMillis() + Constantes.CLAVE_CIFRADO + u.getUid());   
	}

	/**
	 * The response body is read only to drain it and is then discarded, and nothing is returned.
	 * IO failures are only logged, and the shutdown after the try runs both on success and after
	 * an IOException.
	 */
	public static void postHTTPURL(String furl, MultipartEntityBuilder builder) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(furl);
		httpPost.setEntity(builder.build());
		try {
			HttpResponse resp = httpclient.execute(httpPost);
			HttpEntity ent = resp.getEntity();
			// The result is unused; reading the entity consumes it so its content can be released.
			EntityUtils.toString(ent);
			ent.consumeContent();

		} catch (IOException e) {
			Log.e("DORDETEC_LOG_ERROR", "postHTTPURL: " + furl + " e:" + e.getMessage()); 
		}
		httpclient.getConnectionManager().shutdown();
	}

	/**
	 * Any earlier registration of the listener is replaced by one built from a Criteria chosen by
	 * jerarquia_precision, so callers can change the interval, distance or accuracy by calling
	 * again with the same listener.
	 */
	public static void requestLocUpdatesBestProvider(Context ctx, LocationListener locationListener, long intervalo, float metros, int jerarquia_precision, String texto) {
		if (ctx.getSystemService(Context.LOCATION_SERVICE)!=null) { 
			LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			try {
				// Removing first keeps the same listener from being registered twice; a
				// NullPointerException here is ignored.
				locationManager.removeUpdates(locationListener);
			} catch (NullPointerException ex) {

			}
			try {
				if (Constantes.LOG) Log.i("DORDETEC_LOG_LOCATION", "Funciones->requestLocUpdatesBestProvider:  "+texto);
				Criteria criteria = new Criteria();
				// Level 2 gives coarse with medium power, 3 gives fine with medium power and 4
				// gives fine with high power; any other value, such as 0 or 1, falls back to
				// coarse with low power.
				switch (jerarquia_precision) {
				case 2:
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
					break;
				case 3: 
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
					break;
				case 4:
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					criteria.setPowerRequirement(Criteria.POWER_HIGH);
					break;
				default:
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					criteria.setPowerRequirement(Criteria.POWER_LOW);
					break;
				}  
				criteria.setAltitudeRequired(true);
				criteria.setSpeedRequired(false);
				criteria.setCostAllowed(true);
				criteria.setBearingRequired(false);
				// Horizontal accuracy follows the chosen level: fine (cases 3 and 4) asks for
				// high, coarse asks for low.
				criteria.setHorizontalAccuracy(criteria.getAccuracy() == Criteria.ACCURACY_FINE ? Criteria.ACCURACY_HIGH : Criteria.ACCURACY_LOW);
				criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH); 
				// With a null Looper, updates arrive on the calling thread's looper, so this must
				// run on a thread that has one.
				locationManager.requestLocationUpdates(intervalo, metros, criteria, locationListener, null);
			} catch (NullPointerException ex) {
				if (Constantes.LOG) Log.e("DORDETEC_LOG_LOCATION","NO HAY LOCALIZACION DISPONIBLE " + texto + " e:" +ex.getMessage());  
			}
		}
	} 

	public static boolean isAgenteEnabled(Context ctx) {
		// The preferences file is named after ActividadPpal's simple class name; the flag reads
		// false until true is stored under that key.
		SharedPreferences pref = ctx.getSharedPreferences(ActividadPpal.class.getSimpleName(),Context.MODE_PRIVATE);
		return pref.getBoolean( "APP_AGENTE_VALIDADA", false);
	}

	/**
	 * Each map entry becomes a text part in the map's iteration order. The entry keyed texto is
	 * added as an explicit text/plain UTF-8 StringBody, and all the others go through addTextBody
	 * with its default content type.
	 */
	public static MultipartEntityBuilder getBuilder(Map<String, String> datos) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(Charset.forName("UTF-8"));
		for (Map.Entry<String, String> entry : datos.entrySet()) {
			if (entry.getKey().toString().equals("texto")){
				ContentType plaintext = ContentType.create("text/plain", "UTF-8");
				builder.addPart("texto", new StringBody(entry.getValue().toString(),plaintext));
			} else {
				builder.addTextBody(entry.getKey().toString(),entry.getValue().toString()); 
			}
		} 
		return builder;
	}

	public static MultipartEntityBuilder getBuilderPlainText(JSONObject datos) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		return builder;
	}

	/**
	 * Wraps the stream in a GZIPInputStream only when the response declares gzip and the stream is
	 * not already one, so it is not unpacked twice; any other or missing encoding returns it
	 * unchanged.
	 */
	public static InputStream fixResponseStreamDecompression(HttpURLConnection conn, InputStream in) throws IOException {
		InputStream inStream = null;
		String encoding = conn.getContentEncoding();
		if (encoding!=null && encoding.equalsIgnoreCase("gzip")) { 
			if (! (in instanceof GZIPInputStream)) {  
				inStream = new GZIPInputStream(in);
			} else {
				inStream = in;
			}
		} else {
			inStream = in;
		}
		return inStream;
	} 
	

	/**
	 * Runs on the UI thread because views may only be changed there; the activity's layout must
	 * contain the progreso view.
	 */
	public static void ocultaProgreso(final Activity ap) {
		ap.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar)ap.findViewById(R.id.progreso);
				pb.setVisibility(View.GONE);
			}
		});
	}
	
	public static void verProgreso(final Activity ap) {
		ap.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar)ap.findViewById(R.id.progreso);
				pb.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * The value is the percentage computed in HttpGet, posted once per chunk read.
	 */
	public static void setProgreso(final Activity ap, final int progreso) {
		ap.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar)ap.findViewById(R.id.progreso);
				pb.setProgress(progreso);
			}
		});
	}
	
	/**
	 * Downloads a URL into a string, asking for gzip and giving up on connecting after 5 seconds.
	 * On any exception it logs, shows a toast through ActividadPpal.gestor and returns the empty
	 * string, so an empty result may mean failure or an empty body.
	 */
	public static String HttpGet(ActividadPpal ap, String url_to_load) {
		if (Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL","HttpGet obtener url:" + url_to_load);
		String result = "";

		HttpURLConnection con = null;
		try {
			URL url = new URL(url_to_load);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("accept-encoding", "gzip");
			con.setConnectTimeout(5000);
			
			// Reading a header opens the connection, so the request property and the timeout must
			// be set before this line.
			String cod = con.getContentEncoding();
			InputStream in_stream = con.getInputStream(); 
			// Custom header with the expected size; the progress bar is shown and updated only
			// when it is present.
			String tamStr = con.getHeaderField("DORDETEC-Tam");
			BufferedInputStream bi = new BufferedInputStream(fixResponseStreamDecompression(con,in_stream));
			byte[] contents = new byte[1024];       
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int bytesRead = 0;  
			long tamTotal = 0;
			long tamDescargado = 0;
			if (tamStr!=null) {
				try {
					tamTotal = Long.parseLong(tamStr);
				} catch (Exception ex) {
				}
				Funciones.verProgreso(ap);
			} 
			while ((bytesRead = bi.read(contents)) != -1) { 
				bytes.write(contents, 0, bytesRead);
				tamDescargado += bytesRead;
				if (tamStr!=null) {
					// Percent of the expected size counted in decompressed bytes, e.g. 2560 of
					// 10240 gives 25.
					long progreso = (tamDescargado * 100) / tamTotal;
					int p = (int)progreso;
					Funciones.setProgreso(ap, p);
					if (Constantes.LOG) Log.d("DORDETEC_LOG_GENERAL","Descargando(:"+cod+") Descargado("+p+"% "+progreso+"):"+tamDescargado+"/"+tamTotal);
				}
			}
			// se decodifica al final: un caracter multibyte puede quedar partido entre dos lecturas
			result = bytes.toString();
			if (tamStr!=null) { 
				Funciones.ocultaProgreso(ap);
			} 
			// Skipped when an exception occurs; the finally block still disconnects.
			bi.close();
		} catch (Exception e) {
			if (Constantes.LOG) Log.e("DORDETEC_LOG_ERROR","Funciones->HttpGet:" + e.getLocalizedMessage());
			ActividadPpal.gestor.Toast(ap.getResources().getString(R.string.msg_errorconexionlentaoerror));
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return result; 
	} 

	/**
	 * Overload without an activity, so it shows no progress bar and no toast; the work is done in
	 * Constantes.
	 */
	public static String HttpGet(String url_to_load) {
		return Constantes.callHttpGet(url_to_load);
	} 
	
	public static boolean isValidHash(String tipo, String email, String PUSHID, String UID, String TLF, String hashToCompareTo) {
		String phash = Funciones.md5(tipo+email.toLowerCase().replaceAll("[^A-Za-z0-9]","")+PUSHID+UID+TLF);
		if (phash.equalsIgnoreCase(hashToCompareTo)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Must stay in step with isValidHash: the order is tipo, normalized email, PUSHID, UID, TLF.
	 */
	public static String getValidHash(String tipo,String email,String PUSHID,String UID,String TLF) {
		return Funciones.md5(tipo+email.toLowerCase().replaceAll("[^A-Za-z0-9]","")+PUSHID+UID+TLF);
	}

	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// Each byte is masked to 0..255 and zero-padded, so the 16-byte digest gives 32 hex
			// characters; e.g. byte 0x0A becomes 0a.
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1){
					hexString.append('0');
				}
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only if MD5 is unavailable, in which case callers get an empty string.
		return "";
	}

	/**
	 * Each of the len characters is drawn uniformly from DATA; a len of 0 gives an empty string,
	 * and a negative len throws from the StringBuilder capacity.
	 */
	public static String randomString( int len ){
		StringBuilder sb = new StringBuilder( len );
		for( int i = 0; i < len; i++ ) {
			String s = String.valueOf(DATA.charAt( RANDOM.nextInt(DATA.length())));
			sb.append(s);
		}
		return sb.toString();  
	}
}
