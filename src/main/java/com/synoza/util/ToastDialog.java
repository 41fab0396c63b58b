/*
 * A dialog without a title whose content view, message field and two buttons come from the caller.
 * setup must run before any setter, since the setters use the views it looks up. The given ids
 * must exist inside the given view.
 */
package com.synoza.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog in the style of a toast, with a message and two buttons, built from a given view
 */
public class ToastDialog extends Dialog {

	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;

	public ToastDialog(Context context) {
		super(context);
		// A window feature must be requested before content is set, so this is done in the
		// constructor, ahead of setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setup(View view, int positiveId, int negativeId, int titleId) {
		setContentView(view);
		positiveButton = view.findViewById(positiveId);
		negativeButton = view.findViewById(negativeId);
		// The view found by titleId is the one that shows the message.
		messageView = view.findViewById(titleId);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setPositiveText(String text) {
		positiveButton.setText(text);
	}

	public void setNegativeText(String text) {
		negativeButton.setText(text);
	}

	public void setPositiveListener(View.OnClickListener listener) {
		positiveButton.setOnClickListener(listener);
	}

	public void setNegativeListener(View.OnClickListener listener) {
		negativeButton.setOnClickListener(listener);
	}
}
