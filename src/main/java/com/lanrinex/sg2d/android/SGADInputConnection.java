/*
 * Routes soft-keyboard input to a GLESView unless GLESView.UseAndroidEdit is set. Committed text
 * goes to onInputText, and key events go to onKeyEvent.
 */
package com.lanrinex.sg2d.android;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

public class SGADInputConnection extends BaseInputConnection {
	private GLESView mGLView;

	public SGADInputConnection(GLESView targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		this.mGLView = targetView;
	}

	@Override public boolean commitText(CharSequence text, int newCursorPosition) {
		if (!GLESView.UseAndroidEdit) {
			mGLView.onInputText(text.toString());
		}

		return true;
	}

	@Override public boolean sendKeyEvent(KeyEvent event) {
		if (!GLESView.UseAndroidEdit) {
			mGLView.onKeyEvent(event);
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				int keyCode = event.getKeyCode();
				// A digit key press also sends its digit as text, so a KEYCODE_7 down event yields
				// "7", once per down event.
				if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
					mGLView.onInputText(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
			}
		}

		return super.sendKeyEvent(event);
	}
}
