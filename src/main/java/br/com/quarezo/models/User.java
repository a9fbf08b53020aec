/*
 * Serializable user type whose fixed stream version id lets saved copies be read back.
 */
package br.com.quarezo.models;

import java.io.Serializable;

/**
 * Serializable user held by a Mayor.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;
}
