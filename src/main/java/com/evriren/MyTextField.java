/*
 * An EditText that native code configures and then removes once input ends. Done, Next, Enter or
 * Back calls finishEditing, which sends the text to native code on the game thread, hides the
 * keyboard and takes the field out of its parent. A field is meant for one edit, because
 * finishEditing removes it.
 */
package com.evriren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

class MyTextField extends EditText {
	/**
	 * Native listener id passed back with the entered text.
	 */
	int mNativeListener;
	
	public MyTextField(Context context, Typeface font, int fontSize, int maxLen, String defStr, int textColor, int nativeListener, int keyboardType, boolean alignCenter, boolean constrainedBySize){
		super(context);

		this.setText(defStr);
		mNativeListener = nativeListener;
		
		this.setTextColor(textColor);
		this.setTextSize(fontSize);
		
		// Keyboard codes: 0 plain text, 1 number, 2 email, 3 password; any other value keeps the
		// EditText default.
		if (keyboardType == 0){
			this.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT);
		}else if (keyboardType == 1){
			this.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_NUMBER);
		}else if (keyboardType == 2){
			this.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else if (keyboardType == 3){
			this.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		}

		if (alignCenter){
			this.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// A maxLen of zero or less means no length limit.
		if(maxLen > 0){
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLen);
			this.setFilters(FilterArray);
		}
		
		if (font != null)
			this.setTypeface(font);

		this.setFocusable(true);
		this.setBackgroundColor(Color.TRANSPARENT);

		OnEditorActionListener mDone = new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, Next and a hardware Enter all end editing as if return were pressed.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					finishEditing(true);
					return true;
				}
				return false;
			}
		};
		this.setOnEditorActionListener(mDone);	
	}
	
	/**
	 * returnPressed tells native code whether editing ended by confirming (true) or by Back
	 * (false).
	 */
	public void finishEditing(boolean returnPressed){
		final String text = this.getText().toString();
		
		// The text is read before the field is hidden and removed, then delivered on the game
		// thread.
		AMTActivity.get().runInGameThread(new Runnable() {
            public void run() {
            	AMTRoot.onTextEntered(text, MyTextField.this.mNativeListener, returnPressed);
			}
        });
		
		InputMethodManager iMM = (InputMethodManager) AMTActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		iMM.hideSoftInputFromWindow(AMTActivity.get().getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		this.setFocusable(false);
		this.setOnEditorActionListener(null);
		
		this.setVisibility(View.INVISIBLE);
		
		//Remove text field from parent (to be sure we clear all resources)
		ViewGroup v = (ViewGroup)this.getParent();
		// Assumes the field still has a parent that is a ViewGroup; removing it means the field
		// cannot be used again.
		v.removeView(this);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back ends editing only on key release; swallowing it here stops the IME handling it
		// first.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			finishEditing(false);
		} else {
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}
}
