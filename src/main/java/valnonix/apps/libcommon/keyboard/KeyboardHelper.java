/*
 * Shows and hides the soft keyboard through an InputMethodManager fetched once at construction.
 * The delayed variants post the same call 100 ms later.
 */
package valnonix.apps.libcommon.keyboard;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper
{
	private InputMethodManager inputMethodManager;

	public KeyboardHelper(Context context)
	{
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void showKeyboardDelayed(final View view)
	{
		// A no-argument Handler binds to the calling thread's Looper, so the delayed methods must
		// be called from a thread that has one.
		Handler mHandler = new Handler();
		long delay = 100;
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}, delay);
	}

	public void hideKeyboard(View view)
	{
		// HIDE_NOT_ALWAYS leaves the keyboard up if the user forced it open.
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void hideKeyboardDelayed(final View view)
	{
		Handler mHandler = new Handler();
		long delay = 100;
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideKeyboard(view);
			}
		}, delay);
	}
}
