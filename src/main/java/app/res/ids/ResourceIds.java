package app.res.ids;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * The attribute arrays that the custom views read: ParallaxScrollView's ratio (index 0) and
 * TwoTextButton's first and second text (indexes 0 and 1).
 */
public class ResourceIds {
	public static final int[] secondIds = R.styleable.ParallaxScrollView;
	public static final int[] thirdIds = R.styleable.TwoTextButton;
}
