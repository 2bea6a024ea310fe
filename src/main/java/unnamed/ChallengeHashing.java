package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Identity of this device towards the server and challenges: a key derived from the device's
 * ANDROID_ID by an MD5 digest, written as a UUID, and a simplified 64 bit id read from the same
 * digest. The server certifies a UDID of its own; GPSClient keeps it in the preferences.
 */
public class ChallengeHashing {

	private static byte[] digest(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			return MessageDigest.getInstance("MD5").digest((androidId == null ? "" : androidId).getBytes("UTF-8"));
		} catch (Exception e) {
			return new byte[16];
		}
	}

	// the digest in the form of a UUID string
	public static String deriveKey(Context context) {
		byte[] d = digest(context);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i == 4 || i == 6 || i == 8 || i == 10)
				s.append('-');
			s.append(String.format(Locale.ENGLISH, "%02X", d[i] & 0xff));
		}
		return s.toString();
	}

	public static String getDeviceKey(Context context) {
		return deriveKey(context);
	}

	// the simplified UDID: the first 8 bytes of the digest, positive
	public static long getUDID(Context context) {
		byte[] d = digest(context);
		long id = 0;
		for (int i = 0; i < 8; i++)
			id = (id << 8) | (d[i] & 0xff);
		return id & Long.MAX_VALUE;
	}

	public static long getDeviceId(Context context) {
		return getUDID(context);
	}

	// challenges carry the simplified UDID of the device that submitted them
	public static long getOwnerCode(Context context) {
		return getUDID(context);
	}

	public static String getSimplifiedUdid(Context context) {
		return Long.toString(getUDID(context));
	}

	// the UDID the server certified, else the derived key
	public static String getCertifiedUDID(out_boolean certified, Context context) {
		String udid = PoorMansPalmOS.PrefGetAppStringPreference("kCertifiedUDID");
		boolean isCertified = (udid != null) && (udid.length() > 0);
		if (certified != null)
			certified.value = isCertified;
		return isCertified ? udid : deriveKey(context);
	}

	public static String getUdid(out_boolean certified, Context context) {
		return getCertifiedUDID(certified, context);
	}
}
