/*
 * Builds the app's list of runtime permissions for the running Android version, finds which of
 * them are still missing and asks the user for those. Every check goes through
 * requiredPermissionsStillNeeded. That method drops each permission already granted and treats
 * background location as granted once both coarse and fine location are.
 * requestRequiredPermissions sets ActividadPpal.noExit before it shows the system dialog, and it
 * uses request code 1234.
 */
package com.dordetec.securityapp_santboi;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Permissions {

    /**
     * Obtiene los permisos requeridos por la aplicación.
     */
    public static String[] getRequiredPermissions(){
        String[] requiredPermissions;

        // API 29 and up adds ACCESS_BACKGROUND_LOCATION and READ_PHONE_NUMBERS to the shared set.
        // API 26 to 28 adds only READ_PHONE_NUMBERS. Older versions get the eight shared
        // permissions.
        if (Build.VERSION.SDK_INT >= 29) {
        	requiredPermissions = new String[]{
                    READ_PHONE_STATE,
                    GET_ACCOUNTS,
                    CAMERA,
                    ACCESS_COARSE_LOCATION,
                    WRITE_EXTERNAL_STORAGE,
            		ACCESS_BACKGROUND_LOCATION,
                    ACCESS_FINE_LOCATION,
                    READ_EXTERNAL_STORAGE,
                    CALL_PHONE,
                    READ_PHONE_NUMBERS
            };
        } else if (Build.VERSION.SDK_INT >= 26) {
            requiredPermissions = new String[]{
                    READ_PHONE_STATE,
                    GET_ACCOUNTS,
                    CAMERA,
                    ACCESS_COARSE_LOCATION,
                    WRITE_EXTERNAL_STORAGE,
                    ACCESS_FINE_LOCATION,
                    READ_EXTERNAL_STORAGE,
                    CALL_PHONE,
                    READ_PHONE_NUMBERS
            };
        } else {
            requiredPermissions = new String[]{
                    READ_PHONE_STATE,
                    GET_ACCOUNTS,
                    CAMERA,
                    ACCESS_COARSE_LOCATION,
                    WRITE_EXTERNAL_STORAGE,
                    ACCESS_FINE_LOCATION,
                    READ_EXTERNAL_STORAGE,
                    CALL_PHONE,
            };
        }

        // Every branch assigns the array, and clone gives each caller its own copy, so edits by a
        // caller cannot change later results.
        return requiredPermissions == null? new String[0]: requiredPermissions.clone();
    }

    /**
     * Solicita los permisos necesarios que aún no están concedidos
     * @param context
     */
    public static void requestRequiredPermissions(Activity act, Context context){
        String[] permissionsNeeded = requiredPermissionsStillNeeded(getRequiredPermissions(), context);
        // When everything is already granted, no dialog is shown and noExit keeps its current
        // value.
        if (permissionsNeeded.length != 0) {
            ActividadPpal.noExit = true;
            ActivityCompat.requestPermissions(act, permissionsNeeded, 1234);
        }
    }

    /**
     * Returns true only when every permission for this API level is granted, with background
     * location also counted as granted when foreground location is.
     */
    public static boolean checkRequiredPermissions(Context context){
        return requiredPermissionsStillNeeded(getRequiredPermissions(), context).length == 0;
    }

    /**
     * Comprueba si los permisos necesarios para geolocalziar están concedidos.
     *
     * @param context
     *
     * @return true si todos los permisos requeridios están concedidos.
     */
    public static boolean checkGeolocationPermissions(Context context) {
        // Both permissions must be granted; for example, coarse location alone gives false.
        String[] permisos =
                new String[] {
                        ACCESS_COARSE_LOCATION,
                        ACCESS_FINE_LOCATION
                };

        return requiredPermissionsStillNeeded(permisos, context).length == 0;
    }

    /**
     * Comprueba que los permisos se encuentran ya concedidos, con la posibilidad de que
     * sean o no concedidos en tiempo de ejecución.
     *
     * @param requiredPermissions
     * @param context
     * @return
     */
    private static String[] requiredPermissionsStillNeeded(String[] requiredPermissions,
                        Context context) {
        // The HashSet drops duplicates but loses the input order, so the order of the returned
        // array is unspecified.
        Set<String> permissions = new HashSet<>(Arrays.asList(requiredPermissions));
        String grantedBackground = null;

        for (Iterator<String> i = permissions.iterator(); i.hasNext();) {

            String permission = i.next();

            // A permission is removed from the set only when it is granted; denied ones stay and
            // are returned.
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i(
                    Permissions.class.getSimpleName(),
                    "Permission: " + permission + " already granted.");
                // Removing through the iterator avoids the ConcurrentModificationException that a
                // direct set.remove would raise mid-loop.
                i.remove();
            } else if(permission.equals(ACCESS_BACKGROUND_LOCATION)){
            	// The nested call checks only coarse and fine location, so it never comes back
            	// into this background branch.
            	if(checkGeolocationPermissions(context)){//concedido mientras se usa la app
                    Log.i(Permissions.class.getSimpleName(),
                    		"Permission: " + permission + " granted while running app.");
            		grantedBackground = ACCESS_BACKGROUND_LOCATION;
                } else {
                    Log.i(Permissions.class.getSimpleName(),
                    		"Permission: " + permission + " not yet granted.");
                }
            } else {
                Log.i(Permissions.class.getSimpleName(), "Permission: " + permission + " not yet granted.");
            }
        }

        // Background location is removed after the loop because the iterator is still walking the
        // set inside it. For example, on API 29 with coarse and fine granted but background
        // denied, background location is not returned.
        if(grantedBackground != null){
        	//Con ACCESS_FINE_LOCATION y ACCESS_COARSE_LOCATION concedidos
        	//el permiso ACCESS_BACKGROUND_LOCATION se considera concedido
        	permissions.remove(grantedBackground);
        }

        return permissions.toArray(new String[permissions.size()]);
    }

}
