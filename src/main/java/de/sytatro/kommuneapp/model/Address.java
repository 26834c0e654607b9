/*
 * Plain mutable holder for the address strings of an Item, each null until its setter runs; Item
 * stores one through setAddress and hands the same object back from getAddress.
 */
package de.sytatro.kommuneapp.model;

public class Address {
	private String strasse;
	private String plz;
	private String ort;
	private String lat;
	private String lon;

	public String getStrasse() {
		return strasse;
	}

	public void setStrasse(String strasse) {
		this.strasse = strasse;
	}

	public String getPlz() {
		return plz;
	}

	public void setPlz(String plz) {
		this.plz = plz;
	}

	public String getOrt() {
		return ort;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
}
