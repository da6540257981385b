/*
 * Shows a popup over a chat message with copy, delete and forward buttons, each of which dismisses
 * the popup when done. None of the actions gets the message from the popup itself. They read it
 * from static fields of SendMessageActivity (copiedText, isGroup, groupId, currentNumber,
 * selectedDate) at the moment a button is tapped. Those fields must therefore describe the pressed
 * message before the popup is shown.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.database.DialerDatabase;

import com.elvalio.mobiledialer.inaani_pro.R;

public class MessageOptionsPopup extends PopupWindow{
	public Context context;
	public View contentView;
	public Button copyButton;
	public Button deleteButton;
	public Button forwardButton;
	/**
	 * Database singleton, used only by the delete action.
	 */
	DialerDatabase messageStore;

	public MessageOptionsPopup(Context context) {
		super(context);
		this.context=context;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		contentView = layoutInflater.inflate(R.layout.ims_popup_options_layout, null);
		setContentView(contentView);
		messageStore=DialerDatabase.getInstance(this.context);
		
		copyButton=(Button) contentView.findViewById(R.id.im_popup_me_copy_textview);
		deleteButton=(Button) contentView.findViewById(R.id.im_popup_me_delete_textview);
		forwardButton=(Button) contentView.findViewById(R.id.im_popup_me_forward_textview);
		
		setHeight(LayoutParams.WRAP_CONTENT);
		setWidth(LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		// PopupWindow needs a non-null background for outside touches and the back key to dismiss
		// it on older platform versions; an empty BitmapDrawable supplies one without drawing
		// anything.
		setBackgroundDrawable(new BitmapDrawable()); 
		
		copyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) MessageOptionsPopup.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	            // The text comes from the static copiedText as it is at tap time, so the caller
	            // must have stored the pressed message's text there.
	            ClipData clip = ClipData.newPlainText("label", SendMessageActivity.copiedText);
	            clipboard.setPrimaryClip(clip);
	            Toast.makeText(MessageOptionsPopup.this.context, "Text copied.", Toast.LENGTH_SHORT).show();
	            dismiss();
			}
		});
		
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Group messages are deleted by groupId and one-to-one messages by currentNumber,
				// both together with selectedDate. Which branch runs depends only on the static
				// isGroup flag.
				if(SendMessageActivity.isGroup){
					messageStore.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.selectedDate);
				}else{
					messageStore.deleteMessage(SendMessageActivity.currentNumber, SendMessageActivity.selectedDate);
				}
				Toast.makeText(MessageOptionsPopup.this.context, "Deleted", Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
		
		forwardButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Forward puts the text on the clipboard and sets pendingContactPick for
				// SendMessageActivity to act on. Unlike copy, it shows no toast.
				SendMessageActivity.pendingContactPick=true;
				ClipboardManager clipboard = (ClipboardManager) MessageOptionsPopup.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	            ClipData clip = ClipData.newPlainText("label", SendMessageActivity.copiedText);
	            clipboard.setPrimaryClip(clip);
	            dismiss();
			}
		});
	}
}
