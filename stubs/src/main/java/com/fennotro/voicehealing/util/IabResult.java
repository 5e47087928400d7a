/*
 * Stand-in for the billing helper's result: a store response code, 0 for success.
 */
package com.fennotro.voicehealing.util;

public class IabResult {
	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
