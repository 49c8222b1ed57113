/*
 * Holds LatLon points in insertion order, so index 0 is the oldest; callers can cap its size with
 * countLocations and deleteOldestLocation.
 */
package com.dordetec.securityapp_santboi;

import java.util.ArrayList;

public class LocationList {
    private ArrayList<LatLon> list;

    public LocationList ()
    {
        list = new ArrayList<> ();
    }

    public ArrayList<LatLon> getList() {
        return list;
    }

    public void setList(ArrayList<LatLon> list) {
        this.list = list;
    }

    public void addLocation(LatLon l)
    {
        list.add(l);
    }

    public int countLocations(){
        return list.size();
    }

    public void deleteOldestLocation(){
        // Throws IndexOutOfBoundsException on an empty list, so check countLocations first.
        list.remove(0);
    }
}
