/*
 * Serializable venue type whose fixed stream version id lets saved copies be read back.
 */
package br.com.quarezo.models;

import java.io.Serializable;

/**
 * Serializable venue held by Venues.
 */
public class Venue implements Serializable {

	private static final long serialVersionUID = 1L;
}
