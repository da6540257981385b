package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.text.Spannable;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest {

	@Test
	public void everySmileyIdFindsItsOwnEntry() {
		assertEquals(41, SmileyParser.smileyList.size());
		for (int id = 1; id <= 41; id++)
			assertEquals(id, SmileyParser.smileysById.get(id).id);
		assertEquals(":) ", SmileyParser.smileysById.get(1).code);
		assertEquals(":88 ", SmileyParser.smileysById.get(41).code);
	}

	@Test
	public void theLongerEmoticonTakesTheImage() {
		Spannable text = SmileyParser.addSmileys(RuntimeEnvironment.getApplication(), "ha :)) and :( ok");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);

		assertEquals(2, spans.length);
		int laugh = text.getSpanStart(spans[0]) == 3 ? 0 : 1;
		assertEquals(6, text.getSpanEnd(spans[laugh]));
		assertEquals(11, text.getSpanStart(spans[1 - laugh]));
		assertEquals(13, text.getSpanEnd(spans[1 - laugh]));
	}
}
