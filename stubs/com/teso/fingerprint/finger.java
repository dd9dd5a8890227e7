/*
 * Stand-in for the fingerprint vendor's template converter (not this product's code). The real
 * converter turns the module's feature into the national standard format; this one returns the
 * feature's Base64 text.
 */
package com.teso.fingerprint;

import android.util.Base64;

public class finger {

	public String TcMutToGb(byte[] feature) {
		return Base64.encodeToString(feature, Base64.NO_WRAP);
	}
}
