/*
 * Stores and reloads the app's local state in one private SharedPreferences file named after
 * ActividadPpal: the user profile, the push registration id, the language, profile and frontal
 * choices, timed-alert data and timed-alert page settings. Server JSON is parsed into Usuario or
 * TimedAlert objects, and private set helpers then write them with a single editor and commit().
 * The get methods refill static objects held on ActividadPpal, so every caller shares one
 * instance. Methods that call ap directly (getRegistrationId, storeRegistrationId,
 * getFavPreferences) need an instance built with the ActividadPpal constructor.
 */
package com.dordetec.securityapp_santboi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferencias {
	/**
	 * Each constructor sets only one of ap and ba, and the other stays null. When ap is null,
	 * getGCMPreferences opens the file through the Context argument instead.
	 */
	ActividadPpal ap;
	BarecodeActivity ba;


	public Preferencias(ActividadPpal actividadPpal) {
		ap = actividadPpal;
	}

	public Preferencias(BarecodeActivity barecodeActivity) {
		ba = barecodeActivity;
	}

	/**
	 * Returns "" when no uid has been stored. The same key is also written by the user JSON
	 * setters and read into Usuario.uid by getUsuario.
	 */
	public String getStoredUID(Context context) {

		final SharedPreferences prefs = getGCMPreferences(context);

		return prefs.getString("usuario_uid", "");

	}
	public void storeUID(Context context, String valorUID) {

		setPref(context, "usuario_uid", valorUID);

	}

	/**
	 * Gets the current registration id for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration id, or empty string if the registration is not
	 *         complete.
	 */
	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// A missing id comes back as "", which the empty check below only logs; the caller gets ""
		// as the not-registered result.
		String registrationId = prefs.getString("registration_id", "");

		Log.w("DORDETEC_LOG_GENERAL", "getRegistrationId: ");
		if (registrationId.isEmpty()) {
			if (Constantes.LOG)
				Log.w("DORDETEC_LOG_GENERAL", "Registration not found.");
		}
		// A changed app version is only logged; the stored id is still
		// returned.
		int registeredVersion = prefs.getInt("1.00.0",
				Integer.MIN_VALUE);
		// The int under the key "1.00.0" is the version code saved by storeRegistrationId. With
		// Integer.MIN_VALUE as the default, a never-stored version always differs from the current
		// one.
		int currentVersion = ap.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			if (Constantes.LOG)
				Log.w("DORDETEC_LOG_GENERAL", "App version changed.");
		}
		return registrationId;
	}

	/**
	 * 0 marks the language as not set, so a stored 0 cannot be told apart from no choice.
	 */
	public int getIdIdioma(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int ididioma = prefs.getInt("ididioma_predefinido", 0);
		if (ididioma == 0) {
			if (Constantes.LOG)
				Log.i("DORDETEC_LOG_GENERAL",
						"NO se ha encontrado el idioma predefinido.");
		} else {
			if (Constantes.LOG)
				Log.i("DORDETEC_LOG_GENERAL",
						"SI se ha encontrado el idioma predefinido.");
		}

		if (Constantes.LOG)
			Log.i("Preferencias getIdioma", "El idioma es" + ididioma);
		return ididioma;
	}

	public void guardarIdIdioma(Context context, int ididioma) {
		if (Constantes.LOG)
			Log.i("DORDETEC_LOG_GENERAL", "Guardando selección de idioma "
					+ ididioma);
		setPref(context, "ididioma_predefinido", ididioma);
	}

	/**
	 * Unlike the language, the profile uses -1 as not set, so 0 is a valid stored profile id.
	 * setUsuarioFullFromJson also writes this key through guardarIdPerfil.
	 */
	public int getIdPerfil(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int ididperfil = prefs.getInt("perfil_predefinido", -1);
		if (ididperfil == -1) {
			if (Constantes.LOG)
				Log.i("DORDETEC_LOG_GENERAL",
						"NO se ha encontrado el perfil predefinido.");
		} else {
			if (Constantes.LOG)
				Log.i("DORDETEC_LOG_GENERAL",
						"SI se ha encontrado el perfil predefinido.");
		}
		return ididperfil;
	}

	public void guardarIdPerfil(Context context, int ididperfil) {
		if (Constantes.LOG)
			Log.i("DORDETEC_LOG_GENERAL", "Guardando selección de perfil: "
					+ ididperfil);
		setPref(context, "perfil_predefinido", ididperfil);
	}

	public void storeIdFrontal(Context context, int ididfrontal) {
		if (Constantes.LOG)
			Log.i("DORDETEC_LOG_GENERAL", "Guardando selección de frontal: "
					+ ididfrontal);
		setPref(context, "frontal_predefinido", ididfrontal);
	}

	/**
	 * The three setPref overloads each open their own editor and call apply(). The value is
	 * visible in memory at once and reaches disk asynchronously, and calls made in sequence are
	 * separate edits rather than one batch.
	 */
	public void setPref(Context context, String propiedad, int valorInt) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(propiedad, valorInt);
		editor.apply();

	}

	public void setPref(Context context, String propiedad, String valorStr) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(propiedad, valorStr);
		editor.apply();

	}

	public void setPref(Context context, String propiedad, boolean valorBool) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(propiedad, valorBool);
		editor.apply();

	}

	/**
	 * Registration-attempt counter. It reads back as 0 when it was never stored.
	 */
	public void setNumeroIntentosObtenerRegistro(Context context, int valor) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("usuario_nintentosregistro", valor);
		editor.apply();
	}

	public int getNumeroIntentosObtenerRegistro(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		return prefs.getInt("usuario_nintentosregistro", 0);
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	public SharedPreferences getGCMPreferences(Context context) {
		// Both branches open the same file, named by ActividadPpal's simple class name, so data
		// written through either constructor is visible to the other. When ap is non-null the
		// Context argument is ignored.
		if(ap == null && context != null) {
			return context.getSharedPreferences(
					ActividadPpal.class.getSimpleName(),
					Context.MODE_PRIVATE);
		}
		else {

			return ap.getSharedPreferences(
					ActividadPpal.class.getSimpleName(),
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * Stores the registration id and app versionCode in the
	 * application's {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration id
	 */
	public void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The version comes from ap, so this needs the ActividadPpal constructor. The id and the
		// version go into one editor, so both land in the same apply.
		int appVersion = ap.getAppVersion(context);
		if (Constantes.LOG)
			Log.i("DORDETEC_LOG_GENERAL", "Almacenando PUSHID/REGISTRATIONID "
					+ regId + " y version de aplicacion " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("1.00.0", appVersion);
		editor.apply();
	}

	public String getPUSHID(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The "0" default survives only if getPrefStr throws. getPrefStr catches its own
		// exceptions and returns "" for a missing key, so with no stored id the result is "".
		String pushid = "0";
		try {
			pushid = getPrefStr("registration_id", prefs);

		} catch (Exception e) {
			Log.e("DORDETEC_LOG_GENERAL",
					"storeAlarmParameters: " + e.getMessage());
		}
		return pushid;
	}

	public Usuario getUsuario(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// Refills the shared static ActividadPpal.usuario in place instead of making a new object,
		// so every holder of that reference sees the reloaded values. Missing strings become ""
		// and missing ints become 0 through getPrefStr and getPrefInt.
		Usuario u = ActividadPpal.usuario;
		if (u == null) {
			u = new Usuario();
			ActividadPpal.usuario = u;
		}
		u.setTelefono_propio(getPrefStr(
				"usuario_telefonopropio", prefs));
		u.setNombre(getPrefStr(
				"usuario_nombre", prefs));
		u.setApellido1(getPrefStr(
				"usuario_apellido1", prefs));
		u.setApellido2(getPrefStr(
				"usuario_apellido2", prefs));
		// This key is read with prefs.getInt directly, not through getPrefInt, so a value of
		// another type here throws ClassCastException instead of yielding 0.
		u.setGrupo_sanguineo(prefs.getInt(
				"usuario_gruposanguineo", 0));
		u.setEmail(getPrefStr(
				"usuario_email", prefs));
		u.setDireccion(getPrefStr(
				"usuario_direccion", prefs));
		u.setCp(getPrefStr(
				"usuario_cp", prefs));
		u.setPoblacion(getPrefStr(
				"usuario_poblacion", prefs));
		u.setDomicilio_lat(getPrefStr(
				"usuario_domiciliolat", prefs));
		u.setDomicilio_lng(getPrefStr(
				"usuario_domiciliolng", prefs));
		u.setTelefono_contacto1(getPrefStr(
				"usuario_telfcont1", prefs));
		u.setTelefono_contacto2(getPrefStr(
				"usuario_telfcont2", prefs));
		u.setTelefono_contacto3(getPrefStr(
				"usuario_telfcont3", prefs));
		u.setTelefono_contacto4(getPrefStr(
				"usuario_telfcont4", prefs));
		u.setTelefono_contacto5(getPrefStr(
				"usuario_telfcont5", prefs));
		u.setNif(getPrefStr(
				"usuario_nif", prefs));
		u.setNumero_ss(getPrefStr(
				"usuario_numeross", prefs));
		u.setAlergias(getPrefStr(
				"usuario_alergias", prefs));
		u.setIdPeticion(getPrefStr(
				"perfil_idpeticion", prefs));
		u.setComercioNombre(getPrefStr(
				"perfil_comercio_nombre", prefs));
		u.setComercioDireccion(getPrefStr(
				"perfil_comercio_direccion", prefs));
		u.setComercioTelefono(getPrefStr(
				"perfil_comercio_telefono", prefs));
		u.setYear(getPrefInt("perfil_year",
				prefs));
		u.setPais(getPrefInt("perfil_int_pais",
				prefs));
		// Contacto_1 is loaded from the same key as telefono_contacto1. The persisting methods
		// write getContacto_1() to that key last, so that is the value stored there.
		u.setContacto_1(getPrefStr(
				"usuario_telfcont1", prefs));
		u.setTurista(getPrefStr(
				"perfil_turista", prefs));
		u.setTipo_estancia(getPrefInt("perfil_tipoestancia",
				prefs));
		u.setDireccion_estancia(getPrefStr(
				"perfil_direccionestancia", prefs));
		u.setInicio_estancia(getPrefStr(
				"perfil_inicioestancia", prefs));
		u.setFin_estancia(getPrefStr(
				"perfil_finestancia", prefs));
		u.setMinusvalia(getPrefInt("perfil_minusvalia",
				prefs));
		u.setProvincia(getPrefStr(
				"perfil_provincia", prefs));
		u.setUid(getPrefStr(
				"usuario_uid", prefs));
		return u;
	}

	public TimedAlert getTimedAlert(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// Reuses the static ActividadPpal.timedalert in the same way getUsuario reuses the user.
		// Only five of the six keys written by setPreferenciasDeAlertasTemporizadas are read back;
		// valid keeps whatever value the object already held.
		TimedAlert alerta = ActividadPpal.timedalert;
		if (alerta == null) {
			alerta = new TimedAlert();
			ActividadPpal.timedalert = alerta;
		}

		alerta.setIdAlert(getPrefInt("idAlert", prefs));
		alerta.setOperation(getPrefStr("operation", prefs));
		alerta.setAlarmID(getPrefStr("alarmID", prefs));
		alerta.setSignature(getPrefStr("signature", prefs));
		alerta.setAlertTimestamp(getPrefStr("alertTimestamp", prefs));
		return alerta;
	}

	/**
	 * Reads fields from the nested "userData" object. A missing key makes getString throw, and a
	 * non-numeric country or year makes parseInt throw. The catch below only prints the trace, and
	 * the partly filled Usuario is still persisted afterwards.
	 */
	public void getUsuarioFromJson(Context context, JSONObject jsonUserFullData,
			String idPeticion) throws JSONException {
		Usuario u = new Usuario();
		try {
			String nombre = jsonUserFullData.getJSONObject("userData").getString(
					"name");
			String apellido1 = jsonUserFullData.getJSONObject("userData").getString(
					"surname1");
			String apellido2 = jsonUserFullData.getJSONObject("userData").getString(
					"surname2");
			String email = jsonUserFullData.getJSONObject("userData").getString(
					"email");
			String telefono = jsonUserFullData.getJSONObject("userData").getString(
					"phone");
			String direccion = jsonUserFullData.getJSONObject("userData").getString(
					"address");
			String cp = jsonUserFullData.getJSONObject("userData").getString(
					"pc");
			String poblacion = jsonUserFullData.getJSONObject("userData").getString(
					"city");
			String provincia = jsonUserFullData.getJSONObject("userData").getString(
					"province");
			String pais = jsonUserFullData.getJSONObject("userData").getString(
					"country");
			String nif = jsonUserFullData.getJSONObject("userData").getString(
					"nif");
			String year = jsonUserFullData.getJSONObject("userData").getString(
					"year");

			// A blank country or year ("" or a single space) leaves the Usuario default. Any other
			// text must parse as an int: "34" becomes 34, while a non-numeric value throws and
			// ends the try before any string setter runs.
			if (pais.equals("") || pais.equals(" ") || pais.equals(null)) {
			} else {
				u.setPais(Integer.parseInt(pais));
			}
			if (year.equals("") || year.equals(" ") || year.equals(null)) {
			} else {
				u.setYear(Integer.parseInt(year));
			}

			// uid and all the string setters come after the int parsing, so a parse failure above
			// leaves every string field of u unset.
			String uid = jsonUserFullData.getJSONObject("userData").getString(
					"uid");
			u.setNombre(nombre);
			u.setApellido1(apellido1);
			u.setApellido2(apellido2);
			u.setEmail(email);
			u.setTelefono_propio(telefono);
			u.setDireccion(direccion);
			u.setCp(cp);
			u.setPoblacion(poblacion);
			u.setProvincia(provincia);
			u.setNif(nif);
			u.setUid(uid);

			u.setIdPeticion(idPeticion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whether parsing succeeded or not, so the stored profile is overwritten with
		// whatever u holds. That includes the fields this method never sets, such as contacts,
		// coordinates, allergies and social security number, which get the values of a fresh
		// Usuario.
		setUsuarioFromJson(context, u);
	}

	/**
	 * Writes every profile key through one editor and commits synchronously, so all keys change
	 * together. The boolean that commit() returns is ignored.
	 */
	private void setUsuarioFromJson(Context context, Usuario u) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("usuario_nombre", u.getNombre());
		editor.putString("usuario_apellido1", u.getApellido1());
		editor.putString("usuario_apellido2", u.getApellido2());
		editor.putString("usuario_email", u.getEmail());
		editor.putString("usuario_direccion", u.getDireccion());
		editor.putString("usuario_cp", u.getCp());
		editor.putString("usuario_poblacion", u.getPoblacion());
		editor.putString("usuario_domiciliolat", u.getDomicilio_lat());
		editor.putString("usuario_domiciliolng", u.getDomicilio_lng());
		editor.putString("usuario_telefonopropio",
				u.getTelefono_propio());
		editor.putString("usuario_telfcont1",
				u.getTelefono_contacto1());
		editor.putString("usuario_telfcont2",
				u.getTelefono_contacto2());
		editor.putString("usuario_telfcont3",
				u.getTelefono_contacto3());
		editor.putString("usuario_telfcont4",
				u.getTelefono_contacto4());
		editor.putString("usuario_telfcont5",
				u.getTelefono_contacto5());
		editor.putString("usuario_nif", u.getNif());
		editor.putString("usuario_numeross", u.getNumero_ss());
		editor.putString("usuario_alergias", u.getAlergias());
		editor.putInt("usuario_gruposanguineo", u.getGrupo_sanguineo());

		editor.putString("perfil_idpeticion", u.getIdPeticion());
		editor.putString("perfil_comercio_nombre",
				u.getComercioNombre());
		editor.putString("perfil_comercio_direccion",
				u.getComercioDireccion());
		editor.putString("perfil_comercio_telefono",
				u.getComercioTelefono());

		editor.putInt("perfil_year", u.getYear());
		editor.putInt("perfil_int_pais", u.getPais());
		// This is the same key as usuario_telfcont1 above. Within one editor the later put wins,
		// so the key ends up holding getContacto_1().
		editor.putString("usuario_telfcont1", u.getContacto_1());
		editor.putString("perfil_turista", u.getTurista());
		editor.putInt("perfil_tipoestancia", u.getTipo_estancia());
		editor.putString("perfil_direccionestancia",
				u.getDireccion_estancia());
		editor.putString("perfil_inicioestancia",
				u.getInicio_estancia());
		editor.putString("perfil_finestancia", u.getFin_estancia());
		editor.putInt("perfil_minusvalia", u.getMinusvalia());
		editor.putString("perfil_provincia", u.getProvincia());
		editor.putString("usuario_uid", u.getUid());

		editor.commit();
	}

	/**
	 * Context-based variant of the helper below. A missing key gives "". A key holding another
	 * type makes getString throw ClassCastException, which is swallowed, so that also gives "".
	 */
	public String getPrefStr(Context context, String campo) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String resultado = "";
		try {
			if (prefs.getString(campo, "") != null) {
				resultado = prefs.getString(campo, "");
			}
		} catch (Exception e) {
		}
		return resultado;
	}

	// ===========================GET DESDE SHARED PREFERENCES ===========
	public String getPrefStr(String campo, SharedPreferences prefs) {
		String res = "";
		try {
			if (prefs.getString(campo, "") != null) {
				res = prefs.getString(campo, "");
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns 0 both for a missing key and for a key of another type, so a stored 0 cannot be told
	 * apart from either case.
	 */
	public int getPrefInt(String campo, SharedPreferences prefs) {
		int res = 0;
		try {
			res = prefs.getInt(campo, 0);
		} catch (Exception e) {
		}
		return res;
	}

	public int getPrefInt(Context context, String campo) {
		final SharedPreferences prefs = getGCMPreferences(context);

		int res = 0;
		try {
			res = prefs.getInt(campo, 0);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns a boxed Boolean, false when the key is missing or unreadable. The read error is
	 * logged only when Constantes.LOG is on.
	 */
	public Boolean getPrefBoolean(Context context, String campo) {
		Boolean res = false;
		final SharedPreferences prefs = getGCMPreferences(context);

		try {
			res = prefs.getBoolean(campo, false);

		} catch (Exception e) {
			if (Constantes.LOG)
				Log.e("DORDETEC_LOG_GENERAL", "Error leyendo de"
						+ "SharedPreferences: " + campo);
		}
		return res;
	}

	/**
	 * Stages a profile before registration. The email is kept only under usuario_email_temporal
	 * while usuario_email is blanked, and usuario_uid is not touched. The caller's Usuario has its
	 * email cleared only after the commit, so the real address is saved under the temporary key
	 * first.
	 */
	public void setUsuarioParaSolicitudRegistro(Context context, Usuario u) {

		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("usuario_nombre", u.getNombre());
		editor.putString("usuario_apellido1", u.getApellido1());
		editor.putString("usuario_apellido2", u.getApellido2());
		editor.putString("usuario_email", "");
		editor.putString("usuario_email_temporal", u.getEmail());
		editor.putString("usuario_direccion", u.getDireccion());
		editor.putString("usuario_cp", u.getCp());
		editor.putString("usuario_poblacion", u.getPoblacion());
		editor.putString("usuario_domiciliolat",
				u.getDomicilio_lat());
		editor.putString("usuario_domiciliolng",
				u.getDomicilio_lng());
		editor.putString("usuario_telefonopropio",
				u.getTelefono_propio());
		editor.putString("usuario_telfcont1",
				u.getTelefono_contacto1());
		editor.putString("usuario_telfcont2",
				u.getTelefono_contacto2());
		editor.putString("usuario_telfcont3",
				u.getTelefono_contacto3());
		editor.putString("usuario_telfcont4",
				u.getTelefono_contacto4());
		editor.putString("usuario_telfcont5",
				u.getTelefono_contacto5());
		editor.putString("usuario_nif", u.getNif());
		editor.putString("usuario_numeross", u.getNumero_ss());
		editor.putString("usuario_alergias", u.getAlergias());
		editor.putInt("usuario_gruposanguineo", u.getGrupo_sanguineo());

		editor.putString("perfil_idpeticion", u.getIdPeticion());
		editor.putString("perfil_comercio_nombre",
				u.getComercioNombre());
		editor.putString("perfil_comercio_direccion",
				u.getComercioDireccion());
		editor.putString("perfil_comercio_telefono",
				u.getComercioTelefono());

		editor.putInt("perfil_year", u.getYear());
		editor.putInt("perfil_int_pais", u.getPais());
		// Same key as usuario_telfcont1 above. The later put wins, so Contacto_1 is what gets
		// stored.
		editor.putString("usuario_telfcont1", u.getContacto_1());
		editor.putString("perfil_turista", u.getTurista());
		editor.putInt("perfil_tipoestancia", u.getTipo_estancia());
		editor.putString("perfil_direccionestancia",
				u.getDireccion_estancia());
		editor.putString("perfil_inicioestancia",
				u.getInicio_estancia());
		editor.putString("perfil_finestancia", u.getFin_estancia());
		editor.putInt("perfil_minusvalia", u.getMinusvalia());
		editor.putString("perfil_provincia", u.getProvincia());
		editor.commit();

		u.setEmail("");
	}

	// ===== Métodos de favoritos =====

	public SharedPreferences getFavPreferences(Context context) {
		// Opens a separate file named "favorites" through ap, so the Context argument is not used
		// and an ActividadPpal-built instance is needed.
		return ap.getSharedPreferences("favorites",
				Context.MODE_PRIVATE);
	}

	/**
	 * Parses a timed-alert JSON into a new TimedAlert and persists it. If a key is missing or
	 * idAlert is not numeric, the catch logs the message and the partly filled alert is still
	 * saved by the call at the end.
	 */
	public void storeAlarmParameters(Context context, JSONObject json) {
		TimedAlert alerta = new TimedAlert();
		try {
			String idAlert = json.getString("idAlert");
			// A blank idAlert ("" or a single space) keeps the TimedAlert default. Otherwise it
			// must parse as an int, or parsing stops here.
			if (idAlert.equals("") || idAlert.equals(" ") || idAlert.equals(null)) {
			} else {
				alerta.setIdAlert(Integer.parseInt(idAlert));
			}
			String signature = json.getString("signature");
			String alertTimestamp = json.getString("alertTimestamp");
			String valid = json.getString("valid");
			// valid is lower-cased before being compared with "true", so "True" and "TRUE" give
			// true, and anything else, such as "1", gives false.
			valid = valid.toLowerCase();
			boolean isValid = valid.equals("true");
			String operation = json.getString("operation");
			String alarmID = json.getString("alarmID");

			alerta.setSignature(signature);
			alerta.setAlertTimestamp(alertTimestamp);
			alerta.setValid(isValid);
			alerta.setOperation(operation);
			alerta.setAlarmID(alarmID);
		} catch (Exception e) {
			Log.e("DORDETEC_LOG_GENERAL",
					"storeAlarmParameters: " + e.getMessage());
		}
		setPreferenciasDeAlertasTemporizadas(context, alerta);

	}

	private void setPreferenciasDeAlertasTemporizadas(Context context,
			TimedAlert t) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// Writes all six alert keys in one editor with a synchronous commit, so a later
		// getTimedAlert sees a consistent set.
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("idAlert", t.getIdAlert());
		editor.putString("signature", t.getSignature());
		editor.putString("alertTimestamp", t.getAlertTimestamp());
		editor.putBoolean("valid", t.isValid());
		editor.putString("operation", t.getOperation());
		editor.putString("alarmID", t.getAlarmID());
		editor.commit();
	}

	public void storeTimedALertPageParams(int minutos, String listaEmails,
			String policia, Context c) {
		// The TimedAlertPage object only carries the three values to the persisting helper. It is
		// not stored in ActividadPpal.timedalertpage, so that static object changes only when
		// getTimedALertPage is called.
		TimedAlertPage tap = new TimedAlertPage();
		tap.setMinutos(minutos);
		tap.setMails(listaEmails);
		tap.setPolicia(policia);
		setPreferenciasTimedAlertPage(tap, c);
	}

	private void setPreferenciasTimedAlertPage(TimedAlertPage t,
			Context contexto) {
		final SharedPreferences prefs = getGCMPreferences(contexto);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("minutos", t.getMinutos());
		editor.putString("listaEmails", t.getMails());
		editor.putString("policia", t.getPolicia());

		editor.commit();
	}

	public TimedAlertPage getTimedALertPage(Context c) {
		final SharedPreferences prefs = getGCMPreferences(c);
		// Refills the shared static ActividadPpal.timedalertpage in place. Missing minutes read as
		// 0 and missing strings as "".
		TimedAlertPage tap = ActividadPpal.timedalertpage;
		if (tap == null) {
			tap = new TimedAlertPage();
			ActividadPpal.timedalertpage = tap;
		}
		tap.setMinutos(getPrefInt("minutos", prefs));
		tap.setMails(getPrefStr("listaEmails", prefs));
		tap.setPolicia(getPrefStr("policia", prefs));

		return tap;

	}

	public void allowchangeFrontal(Context context) {
		// Stored as a boolean, so isChangeFrontalAllowed reads it with getPrefBoolean. It returns
		// false until this has run.
		setPref(context, "changeFrontal", true);
	}

	public boolean isChangeFrontalAllowed(Context c) {
		// Reads through the static ActividadPpal.preferencias instance, not through this one. The
		// result is false when the key is missing.
		return ActividadPpal.preferencias.getPrefBoolean(c, "changeFrontal");

	}

	/**
	 * Parses "userFullData", a wider set of fields than getUsuarioFromJson: contacts, coordinates,
	 * shop data and the profile id. It persists them through the private overload and returns the
	 * same Usuario. Any JSON or parse failure is caught and printed, and the partly filled object
	 * is still saved and returned.
	 */
	public Usuario setUsuarioFullFromJson(Context context,
			JSONObject jsonUserFullData) throws JSONException {
		Usuario u = new Usuario();
		try {
			String nombre = jsonUserFullData.getJSONObject("userFullData")
					.getString("name");
			String apellido1 = jsonUserFullData.getJSONObject("userFullData")
					.getString("surname1");
			String apellido2 = jsonUserFullData.getJSONObject("userFullData")
					.getString("surname2");
			String email = jsonUserFullData.getJSONObject("userFullData")
					.getString("email");
			String telefono = jsonUserFullData.getJSONObject("userFullData")
					.getString("phone");
			String direccion = jsonUserFullData.getJSONObject("userFullData")
					.getString("address");
			String cp = jsonUserFullData.getJSONObject("userFullData")
					.getString("pc");
			String poblacion = jsonUserFullData.getJSONObject("userFullData")
					.getString("city");
			String provincia = jsonUserFullData.getJSONObject("userFullData")
					.getString("province");
			// The country is read from "idCountry" here, whereas getUsuarioFromJson uses
			// "country".
			String pais = jsonUserFullData.getJSONObject("userFullData")
					.getString("idCountry");
			String nif = jsonUserFullData.getJSONObject("userFullData")
					.getString("nif");
			String year = jsonUserFullData.getJSONObject("userFullData")
					.getString("year");
			String uid = jsonUserFullData.getJSONObject("userFullData")
					.getString("uid");
			String alergias = jsonUserFullData.getJSONObject("userFullData")
					.getString("alergias");
			String ss = jsonUserFullData.getJSONObject("userFullData")
					.getString("ss");
			String gruposanguineo = jsonUserFullData.getJSONObject(
					"userFullData").getString("igrupoSanguineo");
			String minusvalia = jsonUserFullData
					.getJSONObject("userFullData").getString("minusvalia");
			String contactoTelefono = jsonUserFullData.getJSONObject(
					"userFullData").getString("contactoTelefono");
			String tipoestancia = jsonUserFullData
					.getJSONObject("userFullData").getString("tipo_estancia");
			String latitud = jsonUserFullData.getJSONObject("userFullData")
					.getString("latitud");
			String longitud = jsonUserFullData.getJSONObject("userFullData")
					.getString("longitud");
			String telefono_c1 = jsonUserFullData.getJSONObject("userFullData")
					.getString("telefono_c1");
			String telefono_c2 = jsonUserFullData.getJSONObject("userFullData")
					.getString("telefono_c2");
			String telefono_c3 = jsonUserFullData.getJSONObject("userFullData")
					.getString("telefono_c3");
			String telefono_c4 = jsonUserFullData.getJSONObject("userFullData")
					.getString("telefono_c4");
			String telefono_c5 = jsonUserFullData.getJSONObject("userFullData")
					.getString("telefono_c5");
			String idPerfil = jsonUserFullData.getJSONObject("userFullData")
					.getString("idPerfil");
			String comercio_nombre = jsonUserFullData.getJSONObject(
					"userFullData").getString("comercio_nombre");
			String comercio_direccion = jsonUserFullData.getJSONObject(
					"userFullData").getString("comercio_direccion");
			String comercio_telefono = jsonUserFullData.getJSONObject(
					"userFullData").getString("comercio_telefono");

			if (pais.equals("") || pais.equals(" ") || pais.equals(null)) {
			} else {
				u.setPais(Integer.parseInt(pais));
			}
			if (year.equals("") || year.equals(" ") || year.equals(null)) {
			} else {
				u.setYear(Integer.parseInt(year));
			}
			// Each numeric field follows the same rule: blank text keeps the Usuario default, and
			// any other text must parse as an int. Otherwise the rest of the try block is skipped,
			// including all string setters below.
			if (gruposanguineo.equals("") || gruposanguineo.equals(" ")
					|| gruposanguineo.equals(null)) {
			} else {
				u.setGrupo_sanguineo(Integer.parseInt(gruposanguineo));
			}

			if (minusvalia.equals("") || minusvalia.equals(" ")
					|| minusvalia.equals(null)) {
			} else {
				u.setMinusvalia(Integer.parseInt(minusvalia));
			}
			if (tipoestancia.equals("") || tipoestancia.equals(" ")
					|| tipoestancia.equals(null)) {
			} else {
				u.setTipo_estancia(Integer.parseInt(tipoestancia));
			}

			// The profile id is not kept in Usuario. guardarIdPerfil saves it at once with
			// apply(), separately from the commit at the end. A blank idPerfil leaves the stored
			// profile unchanged.
			if (idPerfil.equals("") || idPerfil.equals(" ")
					|| idPerfil.equals(null)) {
			} else {
				guardarIdPerfil(context, Integer.parseInt(idPerfil));
			}

			u.setNombre(nombre);
			u.setApellido1(apellido1);
			u.setApellido2(apellido2);
			u.setEmail(email);
			u.setTelefono_propio(telefono);
			u.setDireccion(direccion);
			u.setCp(cp);
			u.setPoblacion(poblacion);
			u.setProvincia(provincia);
			u.setNif(nif);
			u.setUid(uid);
			u.setAlergias(alergias);
			u.setNumero_ss(ss);
			// contactoTelefono goes to Contacto_1. The persisting overload writes it to
			// usuario_telfcont1 after telefono_c1, so in storage it replaces telefono_c1.
			u.setContacto_1(contactoTelefono);
			u.setDomicilio_lat(latitud);
			u.setDomicilio_lng(longitud);
			u.setTelefono_contacto1(telefono_c1);
			u.setTelefono_contacto2(telefono_c2);
			u.setTelefono_contacto3(telefono_c3);
			u.setTelefono_contacto4(telefono_c4);
			u.setTelefono_contacto5(telefono_c5);
			u.setComercioNombre(comercio_nombre);
			u.setComercioDireccion(comercio_direccion);
			u.setComercioTelefono(comercio_telefono);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resolves to the private (Context, Usuario) overload of the same name, not to a recursive
		// call.
		setUsuarioFullFromJson(context, u);
		return u;
	}

	private void setUsuarioFullFromJson(Context c, Usuario u) {
		// Writes the same key set as setUsuarioFromJson, with one editor and a synchronous commit.
		// Every key is rewritten even when u came only partly filled from a failed parse.
		final SharedPreferences prefs = getGCMPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("usuario_nombre", u.getNombre());
		editor.putString("usuario_apellido1", u.getApellido1());
		editor.putString("usuario_apellido2", u.getApellido2());
		editor.putString("usuario_email", u.getEmail());

		editor.putString("usuario_direccion", u.getDireccion());
		editor.putString("usuario_cp", u.getCp());
		editor.putString("usuario_poblacion", u.getPoblacion());
		editor.putString("usuario_domiciliolat",
				u.getDomicilio_lat());
		editor.putString("usuario_domiciliolng",
				u.getDomicilio_lng());
		editor.putString("usuario_telefonopropio",
				u.getTelefono_propio());
		editor.putString("usuario_telfcont1",
				u.getTelefono_contacto1());
		editor.putString("usuario_telfcont2",
				u.getTelefono_contacto2());
		editor.putString("usuario_telfcont3",
				u.getTelefono_contacto3());
		editor.putString("usuario_telfcont4",
				u.getTelefono_contacto4());
		editor.putString("usuario_telfcont5",
				u.getTelefono_contacto5());
		editor.putString("usuario_nif", u.getNif());
		editor.putString("usuario_numeross", u.getNumero_ss());
		editor.putString("usuario_alergias", u.getAlergias());
		editor.putInt("usuario_gruposanguineo", u.getGrupo_sanguineo());

		editor.putString("perfil_idpeticion", u.getIdPeticion());
		editor.putString("perfil_comercio_nombre",
				u.getComercioNombre());
		editor.putString("perfil_comercio_direccion",
				u.getComercioDireccion());
		editor.putString("perfil_comercio_telefono",
				u.getComercioTelefono());

		editor.putInt("perfil_year", u.getYear());
		editor.putInt("perfil_int_pais", u.getPais());
		editor.putString("usuario_telfcont1", u.getContacto_1());
		editor.putString("perfil_turista", u.getTurista());
		editor.putInt("perfil_tipoestancia", u.getTipo_estancia());
		editor.putString("perfil_direccionestancia",
				u.getDireccion_estancia());
		editor.putString("perfil_inicioestancia",
				u.getInicio_estancia());
		editor.putString("perfil_finestancia", u.getFin_estancia());
		editor.putInt("perfil_minusvalia", u.getMinusvalia());
		editor.putString("perfil_provincia", u.getProvincia());
		editor.putString("usuario_uid", u.getUid());

		editor.commit();

	}

}
