package com.dordetec.securityapp_santboi;

import android.app.Activity;

/**
 * Pantalla de lectura de codigos con la camara. Solo se usa su tipo (ActividadPpal.bcactividad,
 * que nadie asigna); nada la arranca, asi que no tiene contenido.
 */
public class BarcodeCaptureActivity extends Activity {
}
