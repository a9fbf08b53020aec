/*
 * Pairs a billing response code with a message. Only the code decides success.
 */
package com.zentetor.mustache.iab;

/**
 * The billing service's response code for one call, and what it means.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/**
	 * Only code 0 counts as success; every other value is a failure.
	 */
	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		// For example, "Purchase not made. (response 1)".
		return message + " (response " + response + ")";
	}
}
