/*
 * Handles share and view intents from other apps. onCreate asks IntentParser whether the launching
 * intent is a plain-text SEND that carries extras, or a VIEW with a data URI. If so, it opens the
 * add-download dialog prefilled with the shared text or the URI. Otherwise it finishes at once.
 * The dialog's reset callback closes the activity, so the screen lives only as long as the dialog.
 * Both parser methods test SEND before VIEW, so a SEND intent always takes precedence.
 */
package valnonix.apps.vd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import valnonix.apps.libcommon.dialog.Dialogs.NoOpDialogCallbacks;
import valnonix.apps.vd.R;
import valnonix.apps.vd.dialogs.AddDownloadDialog;

public class ExternalDownloadActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shouldHandleIntent()) {
			showDownloadDialog();
		} else {
			finish();
		}
	}

	private void showDownloadDialog() {
		AddDownloadDialog
				.createDialogForUrl(
						this,
						R.drawable.ic_launcher_vd,
						new IntentParser(getIntent()).getIntentText(),
						new FinishOnDismiss())
				.show();
	}

	private boolean shouldHandleIntent() {
		return new IntentParser(getIntent()).isSupportedIntent();
	}

	/**
	 * onReset is the only callback this activity reacts to, and it ends the activity.
	 */
	private class FinishOnDismiss extends NoOpDialogCallbacks {
		@Override
		public void onReset() {
			finish();
		}
	}

	/**
	 * A new parser wraps the intent on each call; it holds no state beyond that reference.
	 */
	private static class IntentParser {
		private Intent intent;

		public IntentParser(Intent intent) {
			this.intent = intent;
		}

		public boolean isSupportedIntent() {
			return isSendTextIntent() || isViewIntent();
		}

		/**
		 * Throws UnsupportedIntentException when neither case matches, so callers must check
		 * isSupportedIntent first, as onCreate does.
		 */
		public String getIntentText() {
			if (isSendTextIntent()) {
				return getSharedTextExtra();
			}
			if (isViewIntent()) {
				return getViewUri();
			}

			throw new UnsupportedIntentException();
		}

		/**
		 * Only the extras bundle is required to exist. If EXTRA_TEXT itself is absent,
		 * getSharedTextExtra returns null.
		 */
		private boolean isSendTextIntent() {
			String action = intent.getAction();
			String type = intent.getType();
			return action != null &&
					intent.getAction().equals(Intent.ACTION_SEND) &&
					type != null &&
					type.equals("text/plain") &&
					intent.getExtras() != null;
		}

		private String getSharedTextExtra() {
			return intent.getStringExtra(Intent.EXTRA_TEXT);
		}

		private boolean isViewIntent() {
			return intent.getAction() != null &&
					intent.getAction().equals(Intent.ACTION_VIEW) &&
					intent.getData() != null;
		}

		private String getViewUri() {
			return intent.getData().toString();
		}

		// region Nested classes
		public static class UnsupportedIntentException extends RuntimeException {
		}
		// endregion
	}
}
