package app.misc.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.DeviceUtils;

import java.util.ArrayList;

/**
 * Small shared helpers: string building, list filling, intents, text colour.
 */
public class MiscUtils {

	/**
	 * Adds one emoticon record: name, typed code, drawable and id.
	 */
	public static void addEntry(String name, String code, int drawable, int id, ArrayList<Emoticon> list) {
		list.add(new Emoticon(name, code, drawable, id));
	}

	/**
	 * Adds x to a, y to b, then z to a. Callers alternate the lists so names and types stay in step.
	 */
	public static void addPairs(ArrayList<String> a, String x, ArrayList<String> b, String y, String z) {
		a.add(x);
		b.add(y);
		a.add(z);
	}

	public static String concat(String a, String b) {
		return a + b;
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(s);
	}

	public static void logAppend(StringBuilder builder, String value, String tag) {
		Log.v(tag, builder.append(value).toString());
	}

	public static Intent buildIntent(String action, String key, String value) {
		return new Intent(action).putExtra(key, value);
	}

	/**
	 * A random value from base up to base + range - 1.
	 */
	public static int randomInRange(int range, int base) {
		return base + DeviceUtils.nextRandom(range);
	}

	public static void setTextColorRes(Context context, int colorRes, TextView view) {
		view.setTextColor(context.getResources().getColor(colorRes));
	}
}
