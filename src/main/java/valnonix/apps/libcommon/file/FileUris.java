package valnonix.apps.libcommon.file;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUris {
	/**
	 * Creates {@link Uri} for given file.
	 *
	 * @param context {@link Context}.
	 * @param file File for which an {@link Uri} should be created.
	 *
	 * @return Uri for given file.
	 */
	public static Uri getUri(Context context, File file) {
		// From Android N on a file URI cannot be shared across apps, so a content URI from
		// FileProvider is built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority is the package name plus ".fileProvider" and must match the declared
			// provider.
			String authority= context.getApplicationContext().getPackageName() + ".fileProvider";
			return FileProvider.getUriForFile(context.getApplicationContext(), authority, file);
		} else {
			return Uri.fromFile(file);
		}
	}
}
