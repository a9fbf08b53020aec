/*
 * Serializable value holding a count and a User, read through getters; the class itself never
 * assigns either field.
 */
package br.com.quarezo.models;

import java.io.Serializable;

public class Mayor implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private int count;
	private User user;
	public int getCount() {
		return count;
	}
	public User getUser() {
		return user;
	}
}
