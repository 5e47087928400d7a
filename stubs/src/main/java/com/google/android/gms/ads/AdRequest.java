/*
 * Stand-in for the Google Mobile Ads request: no ad service can be reached here.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
