/*
 * Stand-in for the ads SDK's ad request, which no registry here serves. It carries nothing, as
 * the stand-in AdView loads no ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
