/*
 * Takes files from share intents or from a system picker and hands them to
 * SyncApplication.startFileTransfer. A uri is refused with a toast if it can't be resolved to a
 * file uri or lies in the app's data directory. With no login token, shared uris are queued in the
 * static pendingUris list and StartupActivity is started instead. A picker failure is stored in
 * pendingError and shown from onResume.
 */
package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UploadActivity extends FragmentActivity {

	/**
	 * Built from the class name; when onCreate receives this action, it shows the file-type menu.
	 */
	public final static String SELECT_FILE_ACTION = UploadActivity.class
			.getName()
			+ "_SELECT_FILE";
	/**
	 * Static, so queued uris outlive this activity instance until clearPendingUris is called.
	 */
	private final static ArrayList pendingUris = new ArrayList();
	private String pendingError = null;

	/**
	 * Each supported mime type maps to the request code of its MediaType2; any other type
	 * throws IllegalStateException. With no matching picker a dialog is shown instead.
	 */
	static void openFilePicker(UploadActivity activity, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);
		MediaType2 fileType;
		if ("audio/*".equals(mimeType)) {
			fileType = MediaType2.Audio;
		} else if ("image/*".equals(mimeType)) {
			fileType = MediaType2.Image;
		} else if ("video/*".equals(mimeType)) {
			fileType = MediaType2.Video;
		} else if ("*/*".equals(mimeType)) {
			fileType = MediaType2.File;
		} else {
			throw new IllegalStateException("mime not supported: " + mimeType);
		}
		// Pickers are counted before CATEGORY_OPENABLE and EXTRA_LOCAL_ONLY are added, so the
		// count depends only on the action and the type.
		List<ResolveInfo> pickers = activity.getPackageManager().queryIntentActivities(intent, 0);
		if (pickers.size() > 0) {
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			// Let the user choose only when more than one picker is available
			if (pickers.size() > 1) {
				activity.startActivityForResult(Intent.createChooser(intent, ""), fileType.value);
			} else {
				activity.startActivityForResult(intent, fileType.value);
			}
		} else {
			SyncDialog.showDialogWithListener(activity, activity.getString(R.string.PRODUCT_NAME_LONG),
					activity.getString(R.string.ERROR_NO_SUITABLE_PICKER), new UploadCloseClickListener(activity));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.logDebug("UploadActivity", "onCreate");
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			// ACTION_SEND_MULTIPLE carries a list. A single ACTION_SEND carries one uri, which is
			// wrapped in a new list and may be null there.
			List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris == null || uris.isEmpty()) {
				uris = new ArrayList<Uri>();
				uris.add((Uri) extras.getParcelable(Intent.EXTRA_STREAM));
			}
			for (Uri uri : uris) {
				if (uri != null) {
					try {
						// Any exception while resolving shows the error and skips to the next uri.
						// Examples are a NullPointerException for a uri without a scheme, or a
						// failing query.
						uri = resolveToFileUri(uri);
					} catch (Exception e) {
						showUnsupportedFileError();
						continue;
					}
					if (uri != null) {
						// An empty token means no login. The whole shared list, not only this uri,
						// is queued once before going to StartupActivity, and the loop ends.
						if (ClientPreferences.getOneIdToken(this).length() == 0) {
							Logger.logDebug("UploadActivity", "login needed");
							// login needed, add everything to pending uris and
							// start StartupActivity
							pendingUris.addAll(uris);
							startActivity(new Intent(this,
									StartupActivity.class));
							this.finish();
							break;
						} else {
							// shared is true, so the target path is null rather than the current
							// folder. startUpload calls finish, yet later uris in the loop are
							// still uploaded.
							startUpload(uri, true);
						}
					} else {
						showUnsupportedFileError();
					}
				} else {
					showUnsupportedFileError();
				}
			}
		} else if (SELECT_FILE_ACTION.equals(action)) {
			// Menu of four file types. MediaTypeClickListener handles a choice and
			// UploadCancelListener handles cancelling.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_header_add);
			builder.setTitle(getString(R.string.SELECT_UPLOAD_FILE_TYPE_TITLE));

			String[] items = new String[] {
					getString(R.string.SELECT_UPLOAD_FILE_TYPE_PICTURE),
					getString(R.string.SELECT_UPLOAD_FILE_TYPE_AUDIO),
					getString(R.string.SELECT_UPLOAD_FILE_TYPE_VIDEO),
					getString(R.string.SELECT_UPLOAD_FILE_TYPE_FILE) };

			builder.setItems(items, new MediaTypeClickListener(this));
			builder.setOnCancelListener(new UploadCancelListener(this));
			builder.create().show();
		}
	}

	/**
	 * finish only marks the activity to close, so the loop in onCreate keeps processing later uris
	 * after this error.
	 */
	private void showUnsupportedFileError() {
		Toast.makeText(this, R.string.ERROR_UNSUPPORTED_FILE, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared first so that an error from an earlier result is not shown again.
		pendingError = null;
		if (data != null) {
			Uri dataUri = data.getData();
			Logger.logDebug("UploadActivity", "Result " + resultCode + " data: "
					+ dataUri);
			if (dataUri != null) {
				// On failure the activity is left open so that onResume, which runs after
				// onActivityResult, can show the dialog.
				Uri uri = resolveToFileUri(dataUri);
				if (uri == null) {
					// shown from onResume
					pendingError = getString(R.string.ERROR_UNABLE_TO_OPEN_FILE);
				} else {
					startUpload(uri, false);
				}
			} else {
				// Without a data uri, only a shortcut-install result is handled: the first Intent
				// among its extras supplies the uri.
				if ("com.android.launcher.action.INSTALL_SHORTCUT".equalsIgnoreCase(data.getAction())) {
					Bundle extras = data.getExtras();
					Iterator<String> keys = extras.keySet().iterator();
					while (keys.hasNext()) {
						Object value = extras.get(keys.next());
						if (value instanceof Intent) {
							Uri shortcutUri = ((Intent)value).getData();
							// isPrivateFile is false for null and non-file uris, so a content uri
							// here is uploaded without being resolved.
							if (!isPrivateFile(shortcutUri)) {
								startUpload(shortcutUri, false);
							}
							break;
						}
					}
				}
				this.finish();
			}
		} else {
			this.finish();
		}
	}

	/**
	 * A scheme starting with content is looked up through the MediaStore DATA column of the first
	 * row. A file uri is kept as it is, and any other scheme gives null. A null cursor, an empty
	 * cursor, a missing column or a null path also give null.
	 */
	private Uri resolveToFileUri(Uri uri) {
		// Resolve File path from the media uri
		Uri fileUri = null;
		String scheme = uri.getScheme();
		if (scheme.startsWith("content")) {
			String[] proj = { MediaStore.Images.Media.DATA };
			// The cursor will sometimes return a null object (no apparent
			// reason), don't
			// start with assuming that it returns a valid object
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndex(proj[0]);
					if (column_index == -1) {
						// This should be never
						Logger.logWarning("UploadActivity", "column not found");
					} else {
						String filePath = cursor.getString(column_index);
						if (filePath == null) {
							// This should be never
							Logger.logWarning("UploadActivity", "filePath is null");
						} else {
							fileUri = Uri.fromFile(new File(filePath));
						}
					}
				} else {
					Logger.logWarning("UploadActivity", "Cursor is empty.");
				}
				cursor.close();
			}
		} else if (scheme.equals("file")) {
			fileUri = uri;
		}
		// Files inside the app's data directory are refused even when resolution succeeded.
		if (fileUri != null && isPrivateFile(fileUri)) {
			Logger.logWarning("UploadActivity", "file is in application data directory");
			fileUri = null;
		}
		return fileUri;
	}

	private boolean isPrivateFile(Uri uri) {
		if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
			return false;
		}
		try {
			// Canonical paths resolve symlinks and .. segments. Requiring equality or a prefix
			// ending in the separator keeps /data/data/app/x inside and /data/data/application/x
			// outside. If a path can't be made canonical, the file counts as private.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = new File(uri.getPath()).getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	private void startUpload(final Uri uri, boolean shared) {
		String path;
		String targetPath = null;
		// Only picker uploads into a web device folder get a target, with the leading /me/files
		// removed, so /me/files/Photos becomes /Photos.
		if (!shared && ClientPreferences.isWebDevicePath(path = ClientPreferences.getCurrentFolderPath())) {
			targetPath = path.replaceFirst("^/me/files", "");
		}
		SyncApplication application = (SyncApplication) getApplication();
		application.startFileTransfer(uri, targetPath);
		finish();
	}

	/**
	 * Returns the static list itself, so callers see later additions, and clearPendingUris empties
	 * it for them too.
	 */
	public static List getPendingUris() {
		return pendingUris;
	}

	public static void clearPendingUris() {
		pendingUris.clear();
	}
	
	@Override
	protected void onResume() {
		if (pendingError != null) {
			SyncDialog.showDialogWithListener(this, getString(R.string.PRODUCT_NAME_LONG),
					pendingError, new UploadDoneClickListener(this));
		}
		super.onResume();
	}

}
