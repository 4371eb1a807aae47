package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.galvetia.securekeypad.input.BaseSecureKeypad;

/**
 * 
 * <pre>
 * com.galvetia.securekeypad.input.listener.BaseNumericSecureKeyListener.java
 * </pre>
 *
 * 숫자용 보안키패드에 사용되는 뷰 리스너
 *
 */
public abstract class BaseNumericSecureKeyListener extends BaseSecureKeyListener {
	public BaseNumericSecureKeyListener(KeyboardView keyboardView) {
		super(keyboardView);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// -7 shuffles the key layout
		if (primaryCode == -7) {
			if (getKeyboardView().getKeyboard() instanceof BaseSecureKeypad) {
				BaseSecureKeypad keyboard = (BaseSecureKeypad) getKeyboardView().getKeyboard();
				keyboard.reArrangeKeys();
				getKeyboardView().invalidateAllKeys();
			}
		} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
			// ignored on the numeric keypad
		} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			// ignored on the numeric keypad
		} else {
			super.onKey(primaryCode, keyCodes);
		}
	}

	@Override
	public void onKeyboardVisible() {
		super.onKeyboardVisible();
	}

}
