/*
 * Holds a person's profile as mutable fields: names, contact and address data, five contact
 * phones, identity numbers, medical data, business details, and country and stay data. Each field
 * starts with a non-null default: empty for most strings and zero for the ints. Getters therefore
 * return non-null values until a setter is given null. The only logic is isRegistrado, which
 * treats the object as registered once the email is non-empty.
 */
package com.dordetec.securityapp_santboi;

import android.util.Log;

public class Usuario {
	/**
	 * Strings begin empty rather than null, so callers such as isRegistrado can call isEmpty on
	 * them without a null check.
	 */
	private String uid = "";
	private String nombre = "";
	private String apellido1 = "";
	private String apellido2 = "";
	/**
	 * Integer fields default to zero, and no range is checked, so any int a setter receives is
	 * stored as it is.
	 */
	private int grupo_sanguineo = 0;
	private String email = "";
	private String telefono_propio = "";
	private String direccion = "";
	private String cp = "";
	private String poblacion = "";
	private String domicilio_lat = "";
	private String domicilio_lng = "";
	/**
	 * The contact phones are five separate fields rather than a list, so a sixth one needs a new
	 * field plus its own getter and setter.
	 */
	private String telefono_contacto1 = "";
	private String telefono_contacto2 = "";
	private String telefono_contacto3 = "";
	private String telefono_contacto4 = "";
	private String telefono_contacto5 = "";
	private String nif = "";
	private String numero_ss = "";
	private String alergias = "";
	private String comercioNombre = "";
	private String comercioDireccion = "";
	private String comercioTelefono = "";
	private int pais = 0;
	private String provincia = "";
	private int year = 0;
	private String turista = "";
	private int tipo_estancia = 0;
	private String direccion_estancia = "";
	/**
	 * The stay start and end both begin with the same fixed non-empty value instead of an empty
	 * string, so an emptiness test cannot tell an unset stay from a set one.
	 */
	private String inicio_estancia = "2015-01-01";
	private String fin_estancia = "2015-01-01";
	private int minusvalia = 0;
	private String contacto_1 = "";
	/**
	 * The request id also starts non-empty, so checking for an empty string will not show that it
	 * was never set.
	 */
	private String idPeticion = "0000000";


	public String getUid() {
		return uid;
	}
	/**
	 * Setters store their argument as given, with no trimming or null check.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getPais() {
		return pais;
	}
	public void setPais(int pais) {
		this.pais = pais;
	}

	public String getProvincia() {
		return provincia;
	}
	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}

	public String getTurista() {
		return turista;
	}
	public void setTurista(String turista) {
		this.turista = turista;
	}

	/**
	 * tipo_estancia is an int code while direccion_estancia and the stay dates are strings;
	 * nothing here ties them together or checks them against each other.
	 */
	public int getTipo_estancia() {
		return tipo_estancia;
	}
	public void setTipo_estancia(int tipo_estancia) {
		this.tipo_estancia = tipo_estancia;
	}

	public String getDireccion_estancia() {
		return direccion_estancia;
	}
	public void setDireccion_estancia(String direccion_estancia) {
		this.direccion_estancia = direccion_estancia;
	}

	public String getInicio_estancia() {
		return inicio_estancia;
	}
	public void setInicio_estancia(String inicio_estancia) {
		this.inicio_estancia = inicio_estancia;
	}

	public String getFin_estancia() {
		return fin_estancia;
	}
	public void setFin_estancia(String fin_estancia) {
		this.fin_estancia = fin_estancia;
	}

	public int getMinusvalia() {
		return minusvalia;
	}
	public void setMinusvalia(int minusvalia) {
		this.minusvalia = minusvalia;
	}

	public String getContacto_1() {
		return contacto_1;
	}
	public void setContacto_1(String contacto_1) {
		this.contacto_1 = contacto_1;
	}

	public String getIdPeticion() {
		return idPeticion;
	}
	public void setIdPeticion(String idPeticion) {
		this.idPeticion = idPeticion;
	}


	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getApellido1() {
		return apellido1;
	}
	public void setApellido1(String apellido1) {
		this.apellido1 = apellido1;
	}

	public String getApellido2() {
		return apellido2;
	}
	public void setApellido2(String apellido2) {
		this.apellido2 = apellido2;
	}

	public int getGrupo_sanguineo() {
		return grupo_sanguineo;
	}

	public void setGrupo_sanguineo(int grupo_sanguineo) {
		this.grupo_sanguineo = grupo_sanguineo;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelefono_propio() {
		return telefono_propio;
	}
	public void setTelefono_propio(String telefono_propio) {
		this.telefono_propio = telefono_propio;
	}

	public String getDireccion() {
		return direccion;
	}
	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getCp() {
		return cp;
	}
	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getPoblacion() {
		return poblacion;
	}
	public void setPoblacion(String poblacion) {
		this.poblacion = poblacion;
	}

	public String getDomicilio_lat() {
		return domicilio_lat;
	}
	public void setDomicilio_lat(String domicilio_lat) {
		this.domicilio_lat = domicilio_lat;
	}

	public String getDomicilio_lng() {
		return domicilio_lng;
	}
	public void setDomicilio_lng(String domicilio_lng) {
		this.domicilio_lng = domicilio_lng;
	}

	public String getTelefono_contacto1() {
		return telefono_contacto1;
	}
	public void setTelefono_contacto1(String telefono_contacto1) {
		this.telefono_contacto1 = telefono_contacto1;
	}

	public String getTelefono_contacto2() {
		return telefono_contacto2;
	}
	public void setTelefono_contacto2(String telefono_contacto2) {
		this.telefono_contacto2 = telefono_contacto2;
	}

	public String getTelefono_contacto3() {
		return telefono_contacto3;
	}
	public void setTelefono_contacto3(String telefono_contacto3) {
		this.telefono_contacto3 = telefono_contacto3;
	}

	public String getTelefono_contacto4() {
		return telefono_contacto4;
	}
	public void setTelefono_contacto4(String telefono_contacto4) {
		this.telefono_contacto4 = telefono_contacto4;
	}

	public String getTelefono_contacto5() {
		return telefono_contacto5;
	}
	public void setTelefono_contacto5(String telefono_contacto5) {
		this.telefono_contacto5 = telefono_contacto5;
	}

	public String getNif() {
		return nif;
	}
	public void setNif(String nif) {
		this.nif = nif;
	}

	public String getNumero_ss() {
		return numero_ss;
	}
	public void setNumero_ss(String numero_ss) {
		this.numero_ss = numero_ss;
	}

	public String getAlergias() {
		return alergias;
	}
	public void setAlergias(String alergias) {
		this.alergias = alergias;
	}

	/**
	 * Registration depends only on a non-empty email. setEmail("") makes this false, any other
	 * text makes it true, and setEmail(null) makes this call throw NullPointerException.
	 */
	public boolean isRegistrado() {
		boolean isRegistrado = !getEmail().isEmpty();

		// The result is logged only when Constantes.LOG is true; the returned value does not
		// depend on that flag.
		if (Constantes.LOG)
			Log.i("DORDETEC_LOG_GENERAL", "usuario.isRegistrado: " + isRegistrado);

		return isRegistrado;
	}

	/**
	 * The business name, address and phone have no effect on isRegistrado.
	 */
	public String getComercioNombre() {
		return comercioNombre;
	}

	public void setComercioNombre(String comercioNombre) {
		this.comercioNombre = comercioNombre;
	}

	public String getComercioDireccion() {
		return comercioDireccion;
	}

	public void setComercioDireccion(String comercioDireccion) {
		this.comercioDireccion = comercioDireccion;
	}

	public String getComercioTelefono() {
		return comercioTelefono;
	}

	public void setComercioTelefono(String comercioTelefono) {
		this.comercioTelefono = comercioTelefono;
	}
}
