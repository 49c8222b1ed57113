/*
 * Holds a list of Favorito items; the setter replaces the list reference and the getter returns
 * that same list, so callers share and can change it.
 */
package com.dordetec.securityapp_santboi;

import java.util.ArrayList;

public class FavoritesList {

	private ArrayList<Favorito> list = new ArrayList<Favorito>();

	public ArrayList<Favorito> getList() {
		return list;
	}

	public void setList(ArrayList<Favorito> favorites) {
		list = favorites;
	}

}
