/*
 * Example: the bank host app's part, run under Robolectric against the stand-in terminal.
 * Run it with: mvn -B -q test -Dtest=BankHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.bankcomm.peripheral.BankCardInfoBean;
import com.bankcomm.peripheral.PeripheralCallback;
import com.ralrenex.bankcomm.peripheral.GeitPeripheral;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.TellerTerminal;

/**
 * TerminalSocketShadow replaces BluetoothSocket, so every socket the peripheral opens ends at
 * whatever terminal is set in TerminalSocketShadow.inRange.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TerminalSocketShadow.class)
public class BankHostExample {

	@Test
	public void readSwipedCard() {
		TellerTerminal terminal = new TellerTerminal();
		// This must be set before connectDevice runs; with inRange still null, the shadow's
		// connect throws "no terminal in range".
		TerminalSocketShadow.inRange = terminal;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("BOLUTEK-TELLER");
		// The adapter is enabled and reports this one device as its only bonded device.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		GeitPeripheral peripheral = new GeitPeripheral();
		peripheral.setContext(RuntimeEnvironment.getApplication());
		// The result is printed as returned; the argument 2 is passed to GeitPeripheral
		// unexplained.
		System.out.println("connectDevice(2) = " + peripheral.connectDevice(2));

		// The three track strings are queued on the terminal before ReadBankCardInfo starts.
		terminal.swipe("6222021234567890123=49121010000000000",
				"996222021234567890123=1561560000000000000003000000214000049120=000000000=000000000=000000000000000",
				"B6222021234567890123^ZHANG/SAN^4912101");
		// The card arrives in the result Bundle under "data", and 10000 is the read's timeout
		// argument.
		peripheral.ReadBankCardInfo(1, new PeripheralCallback() {
			public void onSuccess(Bundle result) {
				BankCardInfoBean card = result.getParcelable("data");
				System.out.println("onSuccess: cardNo=" + card.cardNo + " readMode=" + card.readMode);
				System.out.println("  track1=" + card.track1Data);
				System.out.println("  track2=" + card.track2Data);
				System.out.println("  track3=" + card.track3Data);
			}

			// A failure carries its outcome as the "code" and "message" strings of the Bundle.
			public void onFail(Bundle result) {
				System.out.println("onFail: " + result.getString("code") + " " + result.getString("message"));
			}
		}, 10000);

		// The peripheral is disconnected before the terminal closes.
		peripheral.disConnectDevice();
		terminal.close();
	}
}
