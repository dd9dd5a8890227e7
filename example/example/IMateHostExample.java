/*
 * Example: the iMateInfo host's part, run under Robolectric against the stand-in terminal.
 * Run it with: mvn -B -q test -Dtest=IMateHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.mibelor.hbnx.bean.BankCardInfoBean;
import com.mibelor.hbnx.impl.iMateInfo;
import com.mibelor.hbnx.impl.iMateInfo.Operate;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.TellerTerminal;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TerminalSocketShadow.class)
public class IMateHostExample {

	@Test
	public void runOperations() throws Exception {
		TellerTerminal terminal = new TellerTerminal();
		// Socket connects reach this terminal only while it is in range, so this is set before the
		// first operation.
		TerminalSocketShadow.inRange = terminal;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(device).setName("GEIT-TELLER");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		// BLUETOOTH_LINK_STATUS comes first because it opens the link; reads run before it answer
		// "蓝牙未连接，请先连接设备!" instead.
		run(Operate.BLUETOOTH_LINK_STATUS);
		// The card is swiped and the PIN typed before their reads, so each read finds input
		// already waiting.
		terminal.swipe("6222021234567890123=49121010000000000", "996222021234567890123=15615600000000",
				"B6222021234567890123^ZHANG/SAN^4912101");
		run(Operate.READ_MAGNETISM);
		terminal.typePin("123456");
		run(Operate.READ_PASSWORD);
		run(Operate.GET_SERVICE_NAME);
		// The link is dropped before the terminal closes.
		run(Operate.DISCON_BLUETOOTH);
		terminal.close();
	}

	private static void run(Operate operate) throws InterruptedException {
		// Capacity 1 holds the single answer that one operation delivers through either callback.
		final BlockingQueue<String> answer = new ArrayBlockingQueue<String>(1);
		new iMateInfo(RuntimeEnvironment.getApplication(), operate, new iMateInfo.iMateCallback() {
			public void onSucceed(Bundle bundle) {
				answer.add("onSucceed " + describe(bundle));
			}

			public void onError(Bundle bundle) {
				answer.add("onError " + describe(bundle));
			}
		}).startImate();
		// poll gives null after 30 seconds with no answer, and that null is printed as "null".
		System.out.println(operate + ": " + answer.poll(30, TimeUnit.SECONDS));
	}

	private static String describe(Bundle bundle) {
		StringBuilder sb = new StringBuilder("{");
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// BankCardInfoBean has no toString, so its card number and tracks are spelled out
			// here.
			if (value instanceof BankCardInfoBean) {
				BankCardInfoBean card = (BankCardInfoBean) value;
				value = "BankCardInfoBean{cardNo=" + card.cardNo + ", oneMagneticTrack=" + card.oneMagneticTrack
						+ ", twoMagneticTrack=" + card.twoMagneticTrack + ", threeMagneticTrack=" + card.threeMagneticTrack + "}";
			}
			// The separator goes in only once something follows "{". Example: keys a=1 and b=2
			// give "{a=1, b=2}".
			sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(value);
		}
		return sb.append('}').toString();
	}
}
