/*
 * Caches per-screen content in one SQLite table keyed by screen name, with a timestamp and a
 * content column. onCreate builds the table, and onUpgrade drops and rebuilds it.
 * insertarActualizacion replaces a screen's row, and obtenerPantallaEnBBDD reads it back as a map,
 * or as null when it is absent. Callers pass in the open database; the helper does not open one
 * itself.
 */
package com.dordetec.securityapp_santboi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GestorActualizacionesSQL extends SQLiteOpenHelper {

    /**
     * sqlCreate is built from this value while the object is being constructed, so reassigning the
     * field later changes the queries but not the table that onCreate creates.
     */
    public String TABLA_Actualizaciones="Actualizaciones";
    String sqlCreate = "CREATE TABLE "+TABLA_Actualizaciones+" (" +
            "nombre_pantalla TEXT PRIMARY KEY, " +  //Se indica el identificador de pantalla
            "timestamp INTEGER, "+ //Se indica el timestamp de la pantalla
            "contenido BLOB)"; //Se indica el contenido HTML


    public GestorActualizacionesSQL( Context contexto, String nombre, SQLiteDatabase.CursorFactory factory,int version) {
        super(contexto, nombre, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Constantes.LOG) Log.e("DORDETEC_LOG_GENERAL","onCreate crear tablas de almacenamiento de pantallas");
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        if (Constantes.LOG) Log.e("DORDETEC_LOG_GENERAL","onUpgrade, recreando tabla para almacenar tablas");

        // Any version increase drops the table, so every cached screen is lost and must be stored
        // again.
        db.execSQL("DROP TABLE IF EXISTS "+TABLA_Actualizaciones);

        //Se crea la nueva versión de la tabla
        db.execSQL(sqlCreate);
    }

    public void insertarActualizacion(SQLiteDatabase db, String idioma, String nombre_pantalla, String strtimestamp, String html) {
        try{
            // Deleting first lets the insert succeed even though nombre_pantalla is the primary
            // key, so the pair acts as a replace. Any exception is printed and swallowed, so the
            // caller is never told that the write failed.
            db.delete(TABLA_Actualizaciones, "nombre_pantalla=?", new String[]{String.valueOf(nombre_pantalla)});

            //Creamos el registro a insertar como objeto ContentValues
            ContentValues nuevoRegistro = new ContentValues();
            nuevoRegistro.put("nombre_pantalla", nombre_pantalla);
            // The timestamp arrives as a string; SQLite's INTEGER affinity stores numeric text
            // such as "1700" as an integer.
            nuevoRegistro.put("timestamp", strtimestamp);
            nuevoRegistro.put("contenido", html);

            db.insert(TABLA_Actualizaciones, null, nuevoRegistro);
        }
        catch (Exception ex){
            System.out.println("MARCOS: ERROR "+ex.getMessage());
        }
    }

    /**
     * Returns null when no row matches. Because the name is the primary key there is at most one
     * row, so the loop builds a single map. All three values come back as strings, the timestamp
     * included.
     */
    public Map<String, Object> obtenerPantallaEnBBDD(SQLiteDatabase db, String idioma, String nombre_pantalla) {

        //Definimos el SELECT que queremos ejecutar
        String sql = "Select nombre_pantalla,contenido,timestamp from "+TABLA_Actualizaciones+" where nombre_pantalla=? ";
        Map<String, Object> item=null;
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nombre_pantalla)});
        if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "obtenerPantallaEnBBDD local: "+nombre_pantalla);
        //Nos aseguramos de que existe al menos un registro
        if (c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                if(Constantes.LOG) Log.i("DORDETEC_LOG_GENERAL", "obtenerPantallaEnBBDD Contenido en BBDD encontrado para "+nombre_pantalla);
                item = new HashMap<>();
                item.put("nombre_pantalla", c.getString(0));
                item.put("contenido", c.getString(1));
                item.put("timestamp", c.getString(2));
            } while(c.moveToNext());
        }
        c.close();

        return item;
    }
}
