/*
 * Builds the digit string dialed to reach a number through an access number. In order it holds the
 * access number, comma pauses, an optional language code, a PIN and a password depending on the
 * authentication type, and the destination without its international prefix. The string can end
 * with '#' and is optionally URL-encoded. Settings come from SIPProvider.getStunInfo() and
 * SharedPreferences. buildDialNumber stores the config and pause count in static fields, which
 * appendLanguage reads after they are set.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class DialNumberBuilder {
	private static StunInfo dialConfig;
	private static int commaCount;

	public static String buildDialNumber(CharSequence phoneNumber,
			SharedPreferences settings, boolean encodeIntoUTF8) {
		dialConfig = SIPProvider.getStunInfo();
		
		String dialNumber = phoneNumber.toString();
		// "+4420..." becomes "4420...", and "004420..." becomes "4420...".
		if (dialNumber.startsWith("+"))
			dialNumber = dialNumber.substring(1);
		else if (dialNumber.startsWith("00"))
			dialNumber = dialNumber.substring(2);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(settings.getString("access", SIPProvider.getStunInfo().defaultAccessNumber
									.toString()));

			// Example: a DID_DTMF_DELAY of 7 gives 7/3 = 2 commas, while a delay of 2 gives 0,
			// which is raised to 1.
			commaCount = dialConfig.DID_DTMF_DELAY;
			// each comma is a dialing pause
			commaCount = Math.max(commaCount / 3, 1);
			for (int i = 0; i < commaCount; i++)
				sb.append(',');

			appendLanguage(sb, settings);
			// Any non-zero type adds the PIN, and type 2 also adds the password. An empty value is
			// left out together with its separator.
			if (dialConfig.DID_AUTHENTICATION_TYPE != 0) {
				final String pin = settings.getString("PIN", "");
				if (pin.length() != 0) {
					sb.append(pin);
					if (dialConfig.DID_HAS_HASH_AFTER_PIN)
						sb.append("#");
					else {
						for (int i = 0; i < commaCount; i++)
							sb.append(",");
					}
				}
			}

			if (dialConfig.DID_AUTHENTICATION_TYPE == 2) {
				final String password = settings.getString("pass", "");
				if (password.length() != 0) {
					sb.append(password);
					if (dialConfig.DID_HAS_HASH_AFTER_PASS)
						sb.append("#");
					else {
						for (int i = 0; i < commaCount; i++)
							sb.append(",");
					}
				}
			}
			sb.append(dialNumber);
			if (dialConfig.DID_HAS_HASH_AFTER_DIALED)
				sb.append("#");
			dialNumber = sb.toString();
			Log.i("MobileDialer", "number " + phoneNumber);
			// URLEncoder turns ',' into %2C and '#' into %23.
			if (encodeIntoUTF8)
				dialNumber = URLEncoder.encode(dialNumber, "UTF-8");
			return dialNumber;
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this path and the null return below are
			// reached only if encoding still fails.
			e.printStackTrace();
		}
		return null;
	}

	private static void appendLanguage(StringBuilder didNumberBuilder,
			SharedPreferences settings) {
		// An empty language list in the config skips this step entirely.
		if (dialConfig.language.size() == 0)
			return;
		String lang = "";
		// A missing setting gives "0", so only a stored empty string leaves the language out.
		lang = settings.getString("language", "0");
		if(lang.length()!=0) {
			didNumberBuilder.append(lang);
			if (dialConfig.DID_HAS_HASH_AFTER_LANGUAGE)
				didNumberBuilder.append("#");
			else {
				for (int i = 0; i < commaCount; i++)
					didNumberBuilder.append(",");
			}
		}
	}
}
