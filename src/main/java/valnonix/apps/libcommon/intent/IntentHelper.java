/*
 * Static helpers that turn a file, URI, link, phone number, email or text into an Android intent
 * and start it for the user. Public methods build the intent through the private build* methods
 * and call startActivity. When no app can handle it, most show a short toast and the boolean
 * variants return false. dialNumber and addContact first check resolveActivity and do nothing when
 * no app matches. The class keeps no state apart from the log tag.
 */
package valnonix.apps.libcommon.intent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.File;

import valnonix.apps.libcommon.ResourceIds;
import valnonix.apps.libcommon.activity.launcher.ActivityLauncher;
import valnonix.apps.libcommon.file.FileUris;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.mime.MimeTypes;
import valnonix.apps.libcommon.uri.MailToUtil;
import valnonix.apps.libcommon.uri.TelUtil;
import valnonix.apps.libcommon.uri.UrlUtil;

public class IntentHelper
{
	private static final String TAG = "IntentHelper";

	private IntentHelper()
	{
	}

	/**
	 * The extension comes from the file name. A missing MIME mapping is handled inside
	 * openFileWithApp without an exception, so this catch covers only the case where no app
	 * accepts a known type.
	 */
	public static void openFile(Context context, File file)
	{
		try {
			openFileWithApp(context, file, FileUtils.getExtension(file.getName()));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, getNoAppMessageForFile(file), Toast.LENGTH_SHORT).show();
		}
	}

	public static void openUri(Context context, String uriString)
	{
		try {
			// Unlike openFile, this also catches SecurityException. When the extension has no MIME
			// type, buildMediaIntent returns a bare ACTION_VIEW intent with no data instead of
			// null.
			context.startActivity(buildMediaIntent(uriString));
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(context, getNoAppMessage(UrlUtil.getFileExtension(uriString)), Toast.LENGTH_SHORT).show();
		}
	}

	public static void openLink(Context context, String inputUri)
	{
		// Both branches start the same ACTION_VIEW intent built from the URI; only the toast shown
		// on failure differs. Their boolean results are dropped here.
		if (UrlUtil.isMarket(inputUri)) {
			openGooglePlay(context, inputUri);
		} else {
			openWebBrowser(context, inputUri);
		}
	}

	/**
	 * FileChooserParams exists only from API 21, hence the target annotation. On failure the
	 * callback still receives RESULT_CANCELED with null data, so whoever waits on it gets an
	 * answer.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void openFileChooser(Context context, ActivityLauncher activityLauncher, WebChromeClient.FileChooserParams fileChooserParams, ActivityLauncher.ResultCallback onResultCallback)
	{
		Intent intent = fileChooserParams.createIntent();
		try {
			activityLauncher.launch(intent, 1000, onResultCallback);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, ResourceIds.StringIds.noFileChooserAppMsg, Toast.LENGTH_SHORT).show();
			onResultCallback.onResult(Activity.RESULT_CANCELED, null);
		}
	}

	public static void openVideo(Context context, String uri)
	{
		try {
			Intent intent = buildViewIntent(uri);
			// A null intent means the URL's extension has no MIME type; it gets the same toast as
			// a missing player.
			if (intent != null) {
				context.startActivity(intent);
			} else {
				Toast.makeText(context, ResourceIds.StringIds.noVideoPlayerForFileMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceIds.StringIds.noVideoPlayerForFileMsg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareLink(Context context, String link)
	{
		try {
			// The chooser title is read inside the try, but only ActivityNotFoundException is
			// caught.
			String title = context.getString(ResourceIds.StringIds.linkShareChooserHeader);
			Intent sendIntent = buildSendTextIntent(link);
			context.startActivity(Intent.createChooser(sendIntent, title));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceIds.StringIds.noShareAppMsg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void dialNumber(Context context, String urlTel)
	{
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(TelUtil.toTel(urlTel)));
		// A missing dialer is not reported: the intent is simply not started.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}

	public static void sendSms(Context context, String number)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse(TelUtil.toSmsUri(number)));
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceIds.StringIds.noSmsAppMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The to, subject and body come from the mailto parsers; cc and bcc may be
	 * null or empty and are then left out.
	 */
	public static void sendEmail(Context context, String mailToUri)
	{
		// Each part of the mailto URI is parsed separately, so the same string is scanned once per
		// field.
		composeEmail(context, MailToUtil.getTo(mailToUri), MailToUtil.getCc(mailToUri), MailToUtil.getBcc(mailToUri), MailToUtil.getSubject(mailToUri), MailToUtil.getBody(mailToUri));
	}

	public static void composeEmail(Context context, String to, String[] cc, String[] bcc, String subject, String body)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// The data holds only the scheme; all recipients and text travel in extras.
			intent.setData(Uri.parse(MailToUtil.getScheme()));
			// The to address is always added as a one-element array, with no null or empty check
			// like the fields below.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
			if (cc != null && cc.length > 0) {
				intent.putExtra(Intent.EXTRA_CC, cc);
			}
			if (bcc != null && bcc.length > 0) {
				intent.putExtra(Intent.EXTRA_BCC, bcc);
			}
			if (subject != null && !subject.isEmpty()) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (body != null && !body.isEmpty()) {
				intent.putExtra(Intent.EXTRA_TEXT, body);
			}
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceIds.StringIds.noEmailAppMsg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void addContact(Context context, String phoneNumber, String email)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		if (phoneNumber != null && !phoneNumber.isEmpty()) {
			// Phone and email are each added only when non-empty. The email goes through
			// MailToUtil.getTo, the same parser sendEmail applies to mailto URIs.
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, TelUtil.getNumber(phoneNumber));
		}
		if (email != null && !email.isEmpty()) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, MailToUtil.getTo(email));
		}

		// As in dialNumber, a missing contacts app leaves the call silent.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}

	/**
	 * Returns true once startActivity returns without ActivityNotFoundException, and false after
	 * the toast.
	 */
	public static boolean openWebBrowser(Context context, String uri)
	{
		try {
			context.startActivity(buildUriIntent(uri));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceIds.StringIds.webBrowserNotFound, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public static boolean openGooglePlay(Context context, String uri)
	{
		try {
			context.startActivity(buildUriIntent(uri));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceIds.StringIds.googlePlayNotFound, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Unlike the other openers, this shows no toast; a missing app is reported only by the false
	 * result and a debug log.
	 */
	public static boolean openYoutube(Context context, String video)
	{
		try {
			context.startActivity(buildYoutubeIntent(video));
		} catch (ActivityNotFoundException e) {
			Logger.debug(TAG, "YouTube application is not installed");
			return false;
		}
		return true;
	}

	public static void shareText(Context context, String chooserTitle, String subject, String text)
	{
		// Passes all arguments unchanged to shareTextChooser.
		shareTextChooser(context, chooserTitle, subject, text);
	}

	public static void shareTextChooser(Context context, String chooserTitle, String subject, String text)
	{
		try {
			Intent sendIntent = buildSendIntent(subject, text);
			context.startActivity(Intent.createChooser(sendIntent, chooserTitle));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceIds.StringIds.noShareAppMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null intent means the extension has no MIME mapping; that case gets a toast without ever
	 * reaching startActivity.
	 */
	private static void openFileWithApp(Context context, File file, String extension)
	{
		Intent intent = buildFileIntent(context, file, extension);
		if (intent != null) {
			context.startActivity(intent);
		} else {
			Toast.makeText(context, getNoAppMessage(extension), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The fully qualified name is needed because the imported mime.MimeTypes shares the simple
	 * name. Video extensions get the video-player message; all others get the generic one.
	 */
	private static int getNoAppMessage(String extension)
	{
		return valnonix.apps.libcommon.file.MimeTypes.isVideo(extension) ?
				ResourceIds.StringIds.noVideoPlayerForFileMsg : ResourceIds.StringIds.noAppForFileMsg;
	}

	private static int getNoAppMessageForFile(File file)
	{
		return getNoAppMessage(FileUtils.getExtension(file.getName()));
	}

	private static Intent buildViewIntent(String fileUrl)
	{
		// The extension is taken from the URL, for example "clip.mp4" from ".../clip.mp4", then
		// mapped to a MIME type. Unlike buildMediaIntent, an unknown type yields null.
		String type = MimeTypes.getMimeType(UrlUtil.getFileExtension(fileUrl));
		if (type == null) {
			return null; // unsupported file type
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(fileUrl), type);
		return intent;
	}

	private static Intent buildFileIntent(Context context, File file, String extension)
	{
		String mimeType = MimeTypes.getMimeType(extension);
		if (mimeType == null) {
			return null; // unsupported file type
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Lets the receiving app read the URI from FileUris.getUri, which it could not otherwise
		// open.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(FileUris.getUri(context, file), mimeType);
		return intent;
	}

	private static Intent buildUriIntent(String uri)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private static Intent buildMediaIntent(String uri)
	{
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		String type = MimeTypes.getMimeType(UrlUtil.getFileExtension(uri));
		if (type != null) {
			mediaIntent.setDataAndType(Uri.parse(uri), type);
		}
		return mediaIntent;
	}

	private static Intent buildYoutubeIntent(String video)
	{
		return buildUriIntent("vnd.youtube://" + video);
	}

	private static Intent buildSendTextIntent(String link)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// Only the text is sent, with no subject extra.
		sendIntent.putExtra(Intent.EXTRA_TEXT, link);
		return sendIntent;
	}

	private static Intent buildSendIntent(String subject, String text)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The subject is added even when null or empty, unlike composeEmail.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		return sendIntent;
	}
}
