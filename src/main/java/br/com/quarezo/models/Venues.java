/*
 * Serializable pairing of a Venue with a beenHere count, read through getters; the class itself
 * never assigns either field.
 */
package br.com.quarezo.models;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Venues implements Serializable{
	private Venue venue;
	private int beenHere;
	public Venue getVenue() {
		return venue;
	}
	
	public int getBeenHere() {
		return beenHere;
	}

}
