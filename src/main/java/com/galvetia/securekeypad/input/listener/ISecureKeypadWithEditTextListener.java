package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.KeyboardView;
import android.widget.EditText;

/**
 * EditText 와 연결된 보안키패드에서 사용하는 Listener<br />
 * <br />
 * - 해당 Listener 는 BaseSecureKeyListener 를 상속한 하위 Class 가 아니다<br />
 * 
 * <pre>
 * com.galvetia.securekeypad.input.listener.ISecureKeypadWithEditTextListener.java
 * </pre>
 *
 */
public interface ISecureKeypadWithEditTextListener {

	/**
	 * 키패드에 처리할 EditText (+ TextView) 를 지정하는 함수
	 * 
	 * @param mEditText
	 */
	public void setEditText(EditText mEditText);

	/**
	 * 키패드에 처리할 EditText (+ TextView) 를 조회하는 함수
	 */
	public EditText getEditText();

	/**
	 * 자기자신을 부모 keyboardListener 로 반환
	 */
	public KeyboardView.OnKeyboardActionListener getKeyboardActionListener();
}
