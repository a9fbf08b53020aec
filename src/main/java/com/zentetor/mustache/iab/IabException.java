/*
 * Checked exception whose message is the refused IabResult's text and response code.
 */
package com.zentetor.mustache.iab;

/**
 * A billing call that the store refused.
 */
public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	public IabException(IabResult result) {
		super(result.toString());
	}
}
