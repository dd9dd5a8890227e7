/*
 * Stand-in for the bank host app's peripheral API (not this product's code): the EMV options of a
 * transaction, its authorized amount and cash back.
 */
package com.bankcomm.peripheral;

public class EmvOptions {

	private final long authorizedAmount;
	private final long cashBack;

	public EmvOptions(long authorizedAmount, long cashBack) {
		this.authorizedAmount = authorizedAmount;
		this.cashBack = cashBack;
	}

	public long getAuthorizedAmount() {
		return authorizedAmount;
	}

	public long getCashBack() {
		return cashBack;
	}
}
