/*
 * Turns emoticon text such as ":-)" into inline images and holds a catalogue of emoticons that
 * other code can read. The static block runs once and fills two separate tables. smileyList and
 * smileysById receive numbered Emoticon entries, built by MiscUtils.addEntry with the _2x
 * drawables and texts ending in a space. smileyPatterns maps each recognised text form to a
 * drawable without that suffix. addSmileys reads only smileyPatterns: it scans the text once per
 * pattern and places ImageSpans, letting a longer match absorb spans already placed inside it.
 * Because the patterns sit in a HashMap, the order in which they are tried is not fixed.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import app.misc.util.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {

	/**
	 * Maps a literal-matching pattern to a drawable id. Pattern does not override equals or
	 * hashCode, so every addPattern call adds its own key even for identical text; the map is only
	 * ever iterated, never looked up by key.
	 */
	private static final HashMap<Pattern, Integer> smileyPatterns = new HashMap<Pattern, Integer>();
	
	/**
	 * Emoticons keyed by the id passed to addEntry, 1 through 41.
	 */
	public static final HashMap<Integer, Emoticon> smileysById = new HashMap<Integer, Emoticon>();
	/**
	 * Emoticons in insertion order, where position n holds the entry with id n + 1.
	 */
	public static final ArrayList<Emoticon> smileyList = new ArrayList<Emoticon>();

	static {
		// Each addEntry is followed by a put that reads smileyList.get(id - 1), which relies on
		// the list starting empty and growing by one per call. Adding, removing or reordering an
		// entry must keep the id, the list index and the put in step, or an id will point at the
		// wrong emoticon.
		MiscUtils.addEntry("Smile", ":) ", com.elvalio.mobiledialer.inaani_pro.R.drawable.smile_2x, 
				1, smileyList);
        smileysById.put(1, smileyList.get(0));
        MiscUtils.addEntry("Angry", ":@ ", com.elvalio.mobiledialer.inaani_pro.R.drawable.angry_2x,
        		2, smileyList);
        smileysById.put(2, smileyList.get(1));
        MiscUtils.addEntry("Frown", ":( ", com.elvalio.mobiledialer.inaani_pro.R.drawable.frown_2x,
        		3, smileyList);
        smileysById.put(3, smileyList.get(2));
        MiscUtils.addEntry("Gasp", ":O ", com.elvalio.mobiledialer.inaani_pro.R.drawable.gasp_2x,
        		4, smileyList);
        smileysById.put(4, smileyList.get(3));
        MiscUtils.addEntry("Grin", ":D ", com.elvalio.mobiledialer.inaani_pro.R.drawable.grin1_2x,
        		5, smileyList);
        smileysById.put(5, smileyList.get(4));
        // The entry text ":)) " begins with ":)", but the catalogue is never used for matching, so
        // overlap between texts matters only in smileyPatterns.
        MiscUtils.addEntry("Lough", ":)) ", com.elvalio.mobiledialer.inaani_pro.R.drawable.lough_2x,
        		6, smileyList);
        smileysById.put(6, smileyList.get(5));
        MiscUtils.addEntry("Tongue", ":P ", com.elvalio.mobiledialer.inaani_pro.R.drawable.tongue_2x,
        		7, smileyList);
        smileysById.put(7, smileyList.get(6));
        MiscUtils.addEntry("Wink", ";) ", com.elvalio.mobiledialer.inaani_pro.R.drawable.wink1_2x,
        		8, smileyList);
        smileysById.put(8, smileyList.get(7));
        MiscUtils.addEntry("Curly Lips", ":3 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.curly_lips_2x,
        		9, smileyList);
        smileysById.put(9, smileyList.get(8));  
        MiscUtils.addEntry("Kiss", ":* ", com.elvalio.mobiledialer.inaani_pro.R.drawable.kiss_2x,
        		10, smileyList);
        smileysById.put(10, smileyList.get(9));
        MiscUtils.addEntry("Sleepy", ":Z ", com.elvalio.mobiledialer.inaani_pro.R.drawable.sleepy_2x,
        		11, smileyList);
        smileysById.put(11, smileyList.get(10));
        MiscUtils.addEntry("Glasses", "8) ", com.elvalio.mobiledialer.inaani_pro.R.drawable.glasses_2x,
        		12, smileyList);
        smileysById.put(12, smileyList.get(11));
        MiscUtils.addEntry("Sunglasses", "B| ", com.elvalio.mobiledialer.inaani_pro.R.drawable.sunglasses_2x,
        		13, smileyList);
        smileysById.put(13, smileyList.get(12));
        MiscUtils.addEntry("Upset", ">:O ", com.elvalio.mobiledialer.inaani_pro.R.drawable.upset1_2x,
        		14, smileyList);
        smileysById.put(14, smileyList.get(13));
        MiscUtils.addEntry("Confused", "o.O ", com.elvalio.mobiledialer.inaani_pro.R.drawable.confused_2x,
        		15, smileyList);
        smileysById.put(15, smileyList.get(14));
        MiscUtils.addEntry("Angel", "O:) ", com.elvalio.mobiledialer.inaani_pro.R.drawable.angel_2x,
        		16, smileyList);
        smileysById.put(16, smileyList.get(15));
        MiscUtils.addEntry("Devil", "3:) ", com.elvalio.mobiledialer.inaani_pro.R.drawable.devil_2x,
        		17, smileyList);
        smileysById.put(17, smileyList.get(16));
        MiscUtils.addEntry("Unsure", ":\\ ", com.elvalio.mobiledialer.inaani_pro.R.drawable.unsure1_2x,
        		18, smileyList);
        smileysById.put(18, smileyList.get(17));
        MiscUtils.addEntry("Cry", ":'( ", com.elvalio.mobiledialer.inaani_pro.R.drawable.cry_2x,
        		19, smileyList);
        smileysById.put(19, smileyList.get(18));
        MiscUtils.addEntry("Heart", "<3 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.heart_2x,
        		20, smileyList);
        smileysById.put(20, smileyList.get(19));
        MiscUtils.addEntry("Penguine", "<(\") ", com.elvalio.mobiledialer.inaani_pro.R.drawable.penguin_2x,
        		21, smileyList);
        smileysById.put(21, smileyList.get(20));
        MiscUtils.addEntry("Poop", ":poop: ", com.elvalio.mobiledialer.inaani_pro.R.drawable.poop1_2x,
        		22, smileyList);
        smileysById.put(22, smileyList.get(21));
        MiscUtils.addEntry("Worried", ">:( ", com.elvalio.mobiledialer.inaani_pro.R.drawable.worried_2x,
        		23, smileyList);
        smileysById.put(23, smileyList.get(22));
        MiscUtils.addEntry("Embarrassed", ":$ ", com.elvalio.mobiledialer.inaani_pro.R.drawable.emabarassed_2x,
        		24, smileyList);
        smileysById.put(24, smileyList.get(23));
        
        // From id 25 on, the display names are short labels, but the numbering and the id - 1
        // indexing follow the same rule.
        MiscUtils.addEntry("0", ":0 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.zero_2x,
        		25, smileyList);
        smileysById.put(25, smileyList.get(24));
        MiscUtils.addEntry("3", "::3 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.three_2x,
        		26, smileyList);
        smileysById.put(26, smileyList.get(25));
        MiscUtils.addEntry("4", ":4 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.four_2x,
        		27, smileyList);
        smileysById.put(27, smileyList.get(26));
        MiscUtils.addEntry("Wave", ":-h ", com.elvalio.mobiledialer.inaani_pro.R.drawable.wave_2x,
        		28, smileyList);
        smileysById.put(28, smileyList.get(27));
        MiscUtils.addEntry("6", ":6 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.six_2x,
        		29, smileyList);
        smileysById.put(29, smileyList.get(28));
        MiscUtils.addEntry("8", ":8 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.eight_2x,
        		30, smileyList);
        smileysById.put(30, smileyList.get(29));
        MiscUtils.addEntry("9", ":9 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.nine_2x,
        		31, smileyList);
        smileysById.put(31, smileyList.get(30));
        MiscUtils.addEntry("12", ":12 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.twelve_2x,
        		32, smileyList);
        smileysById.put(32, smileyList.get(31));
        MiscUtils.addEntry("Thinking", ":-? ", com.elvalio.mobiledialer.inaani_pro.R.drawable.thinking_2x,
        		33, smileyList);
        smileysById.put(33, smileyList.get(32));
        MiscUtils.addEntry("Thumbs Up", "(Y) ", com.elvalio.mobiledialer.inaani_pro.R.drawable.thumbs_up_2x,
        		34, smileyList);
        smileysById.put(34, smileyList.get(33));
        MiscUtils.addEntry("54", ":54 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.fiftyfour_2x,
        		35, smileyList);
        smileysById.put(35, smileyList.get(34));
        MiscUtils.addEntry("56", ":56 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.fiftysix_2x,
        		36, smileyList);
        smileysById.put(36, smileyList.get(35));
        MiscUtils.addEntry("60", ":60 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.sixty_2x,
        		37, smileyList);
        smileysById.put(37, smileyList.get(36));
        MiscUtils.addEntry("67", ":67 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.sixtyseven_2x,
        		38, smileyList);
        smileysById.put(38, smileyList.get(37));
        MiscUtils.addEntry("72", ":72 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.seventytwo_2x,
        		39, smileyList);
        smileysById.put(39, smileyList.get(38));
        MiscUtils.addEntry("Broken Heart", "=(( ", com.elvalio.mobiledialer.inaani_pro.R.drawable.broken_heart_2x,
        		40, smileyList);
        smileysById.put(40, smileyList.get(39));
        MiscUtils.addEntry("88", ":88 ", com.elvalio.mobiledialer.inaani_pro.R.drawable.eightyeight_2x,
        		41, smileyList);
        // With one item appended per addEntry, this leaves smileyList at 41 items and smileysById
        // with keys 1 to 41.
        smileysById.put(41, smileyList.get(40));
        
        
        
		// Text forms that addSmileys looks for. Several forms share one drawable, and because
		// matching is literal and case-sensitive, variants such as ":Z" and ":z" or "(Y)" and
		// "(y)" must each be registered.
		addPattern(smileyPatterns, ":poop:", com.elvalio.mobiledialer.inaani_pro.R.drawable.poop1);
		addPattern(smileyPatterns, ":oops:",com.elvalio.mobiledialer.inaani_pro.R.drawable.emabarassed);
		
		addPattern(smileyPatterns, ":-)",com.elvalio.mobiledialer.inaani_pro.R.drawable.smile);
		addPattern(smileyPatterns, "=)", com.elvalio.mobiledialer.inaani_pro.R.drawable.smile);
		// ":)" also occurs inside ":))", "O:)" and "3:)"; addSmileys keeps the longer match
		// whichever of the two patterns it tries first.
		addPattern(smileyPatterns, ":)", com.elvalio.mobiledialer.inaani_pro.R.drawable.smile);
		addPattern(smileyPatterns, ":]",com.elvalio.mobiledialer.inaani_pro.R.drawable.smile);
		addPattern(smileyPatterns, ":@",com.elvalio.mobiledialer.inaani_pro.R.drawable.angry);
		addPattern(smileyPatterns, ":-(",com.elvalio.mobiledialer.inaani_pro.R.drawable.frown);
		addPattern(smileyPatterns, ":(", com.elvalio.mobiledialer.inaani_pro.R.drawable.frown);
		addPattern(smileyPatterns, ":[",com.elvalio.mobiledialer.inaani_pro.R.drawable.frown);
		addPattern(smileyPatterns, "=(",com.elvalio.mobiledialer.inaani_pro.R.drawable.frown);
		addPattern(smileyPatterns, ":-O",com.elvalio.mobiledialer.inaani_pro.R.drawable.gasp);	
		addPattern(smileyPatterns, ":O", com.elvalio.mobiledialer.inaani_pro.R.drawable.gasp);
		addPattern(smileyPatterns, ":-o",com.elvalio.mobiledialer.inaani_pro.R.drawable.gasp);
		// The trailing space is part of the literal, so the image also covers that space, and ":o"
		// at the very end of the text, with nothing after it, is not matched by this entry.
		addPattern(smileyPatterns, ":o ", com.elvalio.mobiledialer.inaani_pro.R.drawable.gasp);
		addPattern(smileyPatterns, ":-D",com.elvalio.mobiledialer.inaani_pro.R.drawable.grin1);
		addPattern(smileyPatterns, ":D",com.elvalio.mobiledialer.inaani_pro.R.drawable.grin1);
		addPattern(smileyPatterns, "=D",com.elvalio.mobiledialer.inaani_pro.R.drawable.grin1);
		addPattern(smileyPatterns, ":))",com.elvalio.mobiledialer.inaani_pro.R.drawable.lough);
		addPattern(smileyPatterns, ":-))", com.elvalio.mobiledialer.inaani_pro.R.drawable.lough);
		addPattern(smileyPatterns, ":-P",com.elvalio.mobiledialer.inaani_pro.R.drawable.tongue);
		addPattern(smileyPatterns, ":P", com.elvalio.mobiledialer.inaani_pro.R.drawable.tongue);
		
		addPattern(smileyPatterns, ":-p",com.elvalio.mobiledialer.inaani_pro.R.drawable.tongue);
		// Carries the same trailing space as ":o ", with the same effect on matching.
		addPattern(smileyPatterns, ":p ", com.elvalio.mobiledialer.inaani_pro.R.drawable.tongue);
		
		addPattern(smileyPatterns, "=P", com.elvalio.mobiledialer.inaani_pro.R.drawable.tongue);
	
		addPattern(smileyPatterns, ";-)", com.elvalio.mobiledialer.inaani_pro.R.drawable.wink1);
		addPattern(smileyPatterns, ";)", com.elvalio.mobiledialer.inaani_pro.R.drawable.wink1);
		
		addPattern(smileyPatterns, ":3", com.elvalio.mobiledialer.inaani_pro.R.drawable.curly_lips);
		addPattern(smileyPatterns, ":-*",com.elvalio.mobiledialer.inaani_pro.R.drawable.kiss);
		addPattern(smileyPatterns, ":*",com.elvalio.mobiledialer.inaani_pro.R.drawable.kiss);
		addPattern(smileyPatterns, ":Z",com.elvalio.mobiledialer.inaani_pro.R.drawable.sleepy);
		addPattern(smileyPatterns, ":z",com.elvalio.mobiledialer.inaani_pro.R.drawable.sleepy);	
		addPattern(smileyPatterns, "8-)",com.elvalio.mobiledialer.inaani_pro.R.drawable.glasses);
		addPattern(smileyPatterns, "8)", com.elvalio.mobiledialer.inaani_pro.R.drawable.glasses);
		addPattern(smileyPatterns, "B-)",com.elvalio.mobiledialer.inaani_pro.R.drawable.glasses);
		addPattern(smileyPatterns, "B)", com.elvalio.mobiledialer.inaani_pro.R.drawable.glasses);
		addPattern(smileyPatterns, "8-|",com.elvalio.mobiledialer.inaani_pro.R.drawable.sunglasses);
		addPattern(smileyPatterns, "8|", com.elvalio.mobiledialer.inaani_pro.R.drawable.sunglasses);
		addPattern(smileyPatterns, "B-|",com.elvalio.mobiledialer.inaani_pro.R.drawable.sunglasses);
		addPattern(smileyPatterns, "B|", com.elvalio.mobiledialer.inaani_pro.R.drawable.sunglasses);
		addPattern(smileyPatterns, ">:O",com.elvalio.mobiledialer.inaani_pro.R.drawable.upset1);
		addPattern(smileyPatterns, ">:-O", com.elvalio.mobiledialer.inaani_pro.R.drawable.upset1);
		addPattern(smileyPatterns, ">:o",com.elvalio.mobiledialer.inaani_pro.R.drawable.upset1);
		addPattern(smileyPatterns, ">:-o", com.elvalio.mobiledialer.inaani_pro.R.drawable.upset1);
		addPattern(smileyPatterns, "o.O",com.elvalio.mobiledialer.inaani_pro.R.drawable.confused);
		addPattern(smileyPatterns, "O.o", com.elvalio.mobiledialer.inaani_pro.R.drawable.confused);
		addPattern(smileyPatterns, ":?",com.elvalio.mobiledialer.inaani_pro.R.drawable.confused);
		addPattern(smileyPatterns, "O:)",com.elvalio.mobiledialer.inaani_pro.R.drawable.angel);
		addPattern(smileyPatterns, "O:-)", com.elvalio.mobiledialer.inaani_pro.R.drawable.angel);	
		addPattern(smileyPatterns, "o:-)",com.elvalio.mobiledialer.inaani_pro.R.drawable.angel);
		addPattern(smileyPatterns, "o:-)", com.elvalio.mobiledialer.inaani_pro.R.drawable.angel);
		
		addPattern(smileyPatterns, "3:)", com.elvalio.mobiledialer.inaani_pro.R.drawable.devil);
		addPattern(smileyPatterns, "3:-)",com.elvalio.mobiledialer.inaani_pro.R.drawable.devil);
		addPattern(smileyPatterns, ":X",com.elvalio.mobiledialer.inaani_pro.R.drawable.devil);		
		addPattern(smileyPatterns, ":x",com.elvalio.mobiledialer.inaani_pro.R.drawable.devil);
		addPattern(smileyPatterns, ":-/", com.elvalio.mobiledialer.inaani_pro.R.drawable.unsure1);
		// In Java source ":\\" is the two characters colon and backslash; the quoting in
		// addPattern makes the backslash literal.
		addPattern(smileyPatterns, ":\\", com.elvalio.mobiledialer.inaani_pro.R.drawable.unsure1);
		addPattern(smileyPatterns, ":-\\", com.elvalio.mobiledialer.inaani_pro.R.drawable.unsure1);
		addPattern(smileyPatterns, ":'(", com.elvalio.mobiledialer.inaani_pro.R.drawable.cry);
		addPattern(smileyPatterns, "<3", com.elvalio.mobiledialer.inaani_pro.R.drawable.heart);
		// The escaped quote makes the text <("), and after quoting the parentheses are matched
		// literally.
		addPattern(smileyPatterns, "<(\")", com.elvalio.mobiledialer.inaani_pro.R.drawable.penguin);
		addPattern(smileyPatterns, ">:(", com.elvalio.mobiledialer.inaani_pro.R.drawable.worried);
		addPattern(smileyPatterns, ">:-(", com.elvalio.mobiledialer.inaani_pro.R.drawable.worried);
		addPattern(smileyPatterns, ":-$", com.elvalio.mobiledialer.inaani_pro.R.drawable.emabarassed);
		addPattern(smileyPatterns, ":$", com.elvalio.mobiledialer.inaani_pro.R.drawable.emabarassed);
		
		
		
		addPattern(smileyPatterns, ":0", com.elvalio.mobiledialer.inaani_pro.R.drawable.zero);
		// "::3" contains ":3", so in "::3" the shorter span over its last two characters is
		// absorbed by the longer match.
		addPattern(smileyPatterns, "::3", com.elvalio.mobiledialer.inaani_pro.R.drawable.three);
		addPattern(smileyPatterns, ":4", com.elvalio.mobiledialer.inaani_pro.R.drawable.four);
		addPattern(smileyPatterns, ":-h", com.elvalio.mobiledialer.inaani_pro.R.drawable.wave);
		
		addPattern(smileyPatterns, ":6", com.elvalio.mobiledialer.inaani_pro.R.drawable.six);
		// ":8" and "8)" overlap without either containing the other: in ":8)" whichever pattern is
		// tried first keeps its span and the other match is skipped, so the image shown depends on
		// map order.
		addPattern(smileyPatterns, ":8", com.elvalio.mobiledialer.inaani_pro.R.drawable.eight);
		addPattern(smileyPatterns, ":9", com.elvalio.mobiledialer.inaani_pro.R.drawable.nine);
		addPattern(smileyPatterns, ":12", com.elvalio.mobiledialer.inaani_pro.R.drawable.twelve);
		
		addPattern(smileyPatterns, ":-?", com.elvalio.mobiledialer.inaani_pro.R.drawable.thinking);
		addPattern(smileyPatterns, "(Y)", com.elvalio.mobiledialer.inaani_pro.R.drawable.thumbs_up);
		addPattern(smileyPatterns, "(y)", com.elvalio.mobiledialer.inaani_pro.R.drawable.thumbs_up);
				
		addPattern(smileyPatterns, ":54", com.elvalio.mobiledialer.inaani_pro.R.drawable.fiftyfour);
		addPattern(smileyPatterns, ":56", com.elvalio.mobiledialer.inaani_pro.R.drawable.fiftysix);
		addPattern(smileyPatterns, ":60", com.elvalio.mobiledialer.inaani_pro.R.drawable.sixty);
		
		addPattern(smileyPatterns, ":67", com.elvalio.mobiledialer.inaani_pro.R.drawable.sixtyseven);
		addPattern(smileyPatterns, ":72", com.elvalio.mobiledialer.inaani_pro.R.drawable.seventytwo);
		addPattern(smileyPatterns, "=((", com.elvalio.mobiledialer.inaani_pro.R.drawable.broken_heart);
		addPattern(smileyPatterns, ":88", com.elvalio.mobiledialer.inaani_pro.R.drawable.eightyeight);
				
	}

	/**
	 * Pattern.quote makes every character literal, so parentheses, ?, *, |, $ and backslash in
	 * emoticon text need no escaping here.
	 */
	private static void addPattern(Map<Pattern, Integer> map, String smile,
			int resId) {
		map.put(Pattern.compile(Pattern.quote(smile)), resId);
	}
	
	/**
	 * Shared factory used to wrap the incoming text in a Spannable.
	 */
	private static final Spannable.Factory spannableFactory = Spannable.Factory
			.getInstance();

	/**
	 * Replaces emoticon text in the given text with smiley image spans.
	 * 
	 * @param context
	 *            context used to load the smiley drawables
	 * @param text
	 *            text to decorate; null yields an empty result
	 * @return the text with smiley spans applied
	 */
	public static Spannable addSmileys(Context context, CharSequence text) {
		
		if(text == null){
			return new SpannableStringBuilder("");
		}
		
		// Spans are set on this wrapper while a Matcher reads it as a CharSequence; setting spans
		// does not change its characters, so the running Matcher stays valid.
		Spannable spannable = spannableFactory.newSpannable(text);

		// HashMap order is unspecified, and with identity-hashed Pattern keys it can differ
		// between runs, so the span rule below is what decides the outcome when two emoticons
		// cover the same text.
		for (Map.Entry<Pattern, Integer> entry : smileyPatterns.entrySet()) {
			Matcher matcher = entry.getKey().matcher(spannable);

			// find resumes after the end of the previous match, so back-to-back emoticons such as
			// ":):)" give two separate matches.
			while (matcher.find()) {
				// Checks every ImageSpan that overlaps this match. A span lying wholly inside the
				// match is removed, so the longer emoticon replaces it. A span reaching outside
				// the match means another emoticon already owns part of this text, so set becomes
				// false and this match adds nothing. For "x :)) y": if ":)" runs first it spans
				// 2..4, and ":))" at 2..5 then removes it and spans 2..5. If ":))" runs first, the
				// later ":)" match at 2..4 finds 2..5 reaching past 4 and is skipped. Either way,
				// one image covers ":))".
				boolean set = true;
				for (ImageSpan span : spannable.getSpans(matcher.start(),
						matcher.end(), ImageSpan.class))
					if (spannable.getSpanStart(span) >= matcher.start()
							&& spannable.getSpanEnd(span) <= matcher.end())
						spannable.removeSpan(span);
					else {
						set = false;
						break;
					}
				// A fresh ImageSpan is made per match, since setting an existing span object again
				// would move it. EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge
				// outside the image.
				if (set)
					spannable.setSpan(
							new ImageSpan(context, entry.getValue()),
							matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Returns the wrapper that carries the spans, not the caller's original text.
		return spannable;
	}
}
