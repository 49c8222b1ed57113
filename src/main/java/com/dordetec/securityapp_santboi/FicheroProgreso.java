/*
 * Turns byte counts from a transfer into a percentage shown on ActividadPpal through
 * Funciones.setProgreso; setTotal must be called with the full size first, or every update reports
 * 0.
 */
package com.dordetec.securityapp_santboi;

import android.util.Log;

public class FicheroProgreso implements ProgressListener{

	long total = 0;
	ActividadPpal ap = null;

	public FicheroProgreso(ActividadPpal a){
		ap = a;
	}

	@Override
	public void transfered(long num, float bpsProm) {
		int percentage=0;
		if(total>0){
			// Multiplies before dividing to keep integer precision: 512 of 2048 bytes gives 25.
			percentage= (int) ((100*num)/total);
		}
		Funciones.setProgreso(ap,percentage);
		if(Constantes.LOG){Log.i("DORDETEC_LOG_GENERAL","DATOS ENVIADOS EN BYTES:"+num+" rate:"+bpsProm);}
	}

	public void setTotal(long tot){
		this.total = tot;
	}

}
