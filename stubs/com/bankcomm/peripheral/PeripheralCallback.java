/*
 * Stand-in for the bank host app's peripheral API (not this product's code): the callback through
 * which a peripheral answers the host.
 */
package com.bankcomm.peripheral;

import android.os.Bundle;

public interface PeripheralCallback {

	void onSuccess(Bundle result);

	void onFail(Bundle result);
}
