/*
 * Numeric secure keypad listener that edits an attached EditText directly at its cursor. It
 * overrides the character and delete handlers to insert or remove text in that field, and returns
 * itself as the KeyboardView action listener. The field can be replaced with setEditText, and each
 * edit first checks it for null, so keys are dropped while no field is attached.
 */
package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.KeyboardView;
import android.widget.EditText;

/**
 * 
 * <pre>
 * com.galvetia.securekeypad.input.listener.NumericSecureKeyWithEditTextListener.java
 * </pre>
 *
 * 숫자 보안 키패드 리스너 (EditText 에 입력)
 *
 * Secure keypad view listener
 */
public class NumericSecureKeyWithEditTextListener extends BaseNumericSecureKeyListener implements ISecureKeypadWithEditTextListener {
	private EditText mEditText;

	public NumericSecureKeyWithEditTextListener(KeyboardView keyboardView, EditText editText) {
		super(keyboardView);
		mEditText = editText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galvetia.securekeypad.input.listener.ISecureKeypadWithEditTextListener#getEditText()
	 */
	@Override
	public EditText getEditText() {
		return mEditText;
	}

	@Override
	public KeyboardView.OnKeyboardActionListener getKeyboardActionListener() {
		return this;
	}

	@Override
	public void onCharCodeKey(char code) {
		if (getEditText() != null) {
			int start = getEditText().getSelectionStart();
			// The character goes in at the selection start and does not replace any selected text.
			getEditText().getEditableText().insert(start, String.valueOf(code));
		}
	}

	@Override
	public void onDeleteKey() {
		// An empty field is left alone. With no selection one character before the cursor is
		// removed, so "123" with the cursor at 3 becomes "12", and a cursor at 0 deletes nothing.
		// With a selection, the selected range is removed.
		if (getEditText() != null && getEditText().length() > 0) {
			int start = getEditText().getSelectionStart();
			int end = getEditText().getSelectionEnd();
			if (end == start) {
				end = start - (start == 0 ? 0 : 1);
				getEditText().getEditableText().delete(end, start);
			} else
				getEditText().getEditableText().delete(start, end);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galvetia.securekeypad.input.listener.ISecureKeypadWithEditTextListener#setEditText(android.widget.EditText)
	 */
	@Override
	public void setEditText(EditText editText) {
		mEditText = editText;
	}
}
