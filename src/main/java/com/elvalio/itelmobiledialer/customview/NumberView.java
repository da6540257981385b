package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dial pad's number field (layout main, id number): an EditText whose backspace() deletes like
 * the delete key of a keyboard.
 */
public class NumberView extends EditText
	{
		public NumberView(Context context, AttributeSet set)
		{
			super(context, set);
		}
		
		/**
		 * Deletes the selected text, or else the character before the cursor; without a cursor the
		 * last character goes. Nothing happens at the start of the text.
		 */
		public void backspace()
		{
			Editable text = getText();
			int start = getSelectionStart();
			int end = getSelectionEnd();
			if(start < 0)
			{
				start = end = text.length();
			}
			if(start > end)
			{
				int swap = start;
				start = end;
				end = swap;
			}
			if(start == end && start > 0) start--;
			
			if(start < end) text.delete(start, end);
		}
	}
