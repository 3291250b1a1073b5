/*
 * Holds the text-entry state that GameRenderer and Game share: whether input is required, the text
 * so far and its maximum length. reset clears the text and hides the soft keyboard; hide only
 * hides the keyboard and clears required.
 */
package com.solsatra.android.ANMP.game;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * The engine's text entry: GameRenderer.setKeyboard asks for it, Game.onKeyDown builds the text
 * from the keys and the engine reads it back through GameRenderer.getKeyboardText.
 */
final class KeyboardInput
{
	// Index by index the characters of the literal in Game.onKeyDown, which must stay aligned.
	static char[] allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890.#$&*_-+/\\|".toCharArray();

	/**
	 * Cleared by hide, so no input is pending after either reset or hide.
	 */
	boolean required;
	String text = "";
	int maxLength;
	Context context;
	GameGLSurfaceView view;

	KeyboardInput(Context context, GameGLSurfaceView view)
	{
		this.context = context;
		this.view = view;
	}

	void reset()
	{
		this.text = "";
		hide();
	}

	void hide()
	{
		((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
		this.required = false;
	}
}
