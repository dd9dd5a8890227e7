/*
 * Stand-in for the USB fingerprint reader and the vendor's native library FPDriver_WL behind
 * com.zenvozo.finger.FigDriverV22 (a device, not this product's code): a Robolectric shadow that
 * serves the native methods FigDriverV22 calls. A run places a finger on the reader with
 * placeFinger; a read takes it off. A template or a feature is the hex of the finger's minutiae,
 * and the matcher compares the two. A run needs
 * @Config(instrumentedPackages = "com.zenvozo.finger", shadows = FingerReaderShadow.class).
 */
package example;

import com.mibelor.util.CHexConver;
import com.zenvozo.finger.FigDriverV22;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = FigDriverV22.class, isInAndroidSdk = false)
public class FingerReaderShadow {

	private static byte[] finger;
	private static final List<byte[]> gathers = new ArrayList<byte[]>();

	/** Places a finger on the reader; the next read within its timeout takes it. */
	public static synchronized void placeFinger(byte[] minutiae) {
		finger = minutiae;
		FingerReaderShadow.class.notifyAll();
	}

	@Resetter
	public static synchronized void reset() {
		finger = null;
		gathers.clear();
	}

	@Implementation
	protected String[] getVersion(int fd, int timeout) {
		return new String[] { "0", "FPDriver_WL stand-in 1.0" };
	}

	@Implementation
	protected String[] getTemplate(int fd, int timeout) {
		return read(timeout);
	}

	@Implementation
	protected String[] getFeature(int fd, int timeout) {
		return read(timeout);
	}

	@Implementation
	protected String[] gatherEnroll(int fd, int index, int timeout) {
		String[] result = read(timeout);
		if ("0".equals(result[0])) {
			synchronized (FingerReaderShadow.class) {
				gathers.add(CHexConver.hexStringToBytes(result[1]));
			}
		}
		return result;
	}

	/** Merges the gathers into a template when there are enough and all are of one finger. */
	@Implementation
	protected String[] SynEnroll(int fd, int gatherNum) {
		synchronized (FingerReaderShadow.class) {
			boolean oneFinger = gathers.size() >= gatherNum && !gathers.isEmpty();
			for (byte[] gather : gathers) {
				oneFinger &= Arrays.equals(gather, gathers.get(0));
			}
			String[] result = oneFinger ? new String[] { "0", CHexConver.byte2HexStr(gathers.get(0)) }
					: new String[] { "3", "指纹登记失败" };
			gathers.clear();
			return result;
		}
	}

	@Implementation
	protected int FPIFpMatch(String template, String feature, int level) {
		return template.equalsIgnoreCase(feature) ? 0 : 1;
	}

	private static synchronized String[] read(int timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (finger == null && System.currentTimeMillis() < end) {
			try {
				FingerReaderShadow.class.wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				break;
			}
		}
		if (finger == null) {
			return new String[] { "2", "采集指纹超时" };
		}
		String minutiae = CHexConver.byte2HexStr(finger);
		finger = null;
		return new String[] { "0", minutiae };
	}
}
