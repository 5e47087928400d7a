/*
 * Stand-in for the billing helper's record of one owned item.
 */
package com.fennotro.voicehealing.util;

public class Purchase {
	private final String developerPayload;

	Purchase(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
