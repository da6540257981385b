// The host's part of BitmapFactory: as on a device, there is no bitmap in no stream (Robolectric's
// own shadow throws for a null stream). Robolectric's native BitmapFactory stays in the native
// graphics mode (the start command's).
package com.elvalio.itelmobiledialer.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

import java.io.InputStream;

@Implements(value = BitmapFactory.class, shadowPicker = HostBitmapFactory.Picker.class)
public class HostBitmapFactory extends ShadowBitmapFactory {
	@Implementation
	protected static Bitmap decodeStream(InputStream is) {
		return is == null ? null : ShadowBitmapFactory.decodeStream(is);
	}

	@Implementation
	protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		return is == null ? null : ShadowBitmapFactory.decodeStream(is, outPadding, opts);
	}

	public static final class Picker extends GraphicsShadowPicker<Object> {
		public Picker() {
			super(HostBitmapFactory.class, ShadowNativeBitmapFactory.class);
		}
	}
}
