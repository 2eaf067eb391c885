/*
 * Runs the share flow for the selected media: a chooser dialog picks email, Facebook or Twitter,
 * the selection is expanded and filtered against DRM and excluded content types, and the remaining
 * files' paths go to the backend in a create-share request. When that request completes, the
 * returned share code becomes a public link that is handed to the chosen app through an intent,
 * with a web or dialog fallback when the app is missing. The channel, content type, pending items
 * and current request are kept in fields shared with the two dialog listeners, so showShareOptions
 * runs first and the channel is reset to NONE after each completed share request.
 */
package com.telteno.mobile.sync.share;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.OmnitureWrapper;
import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.CreateShareRequest;
import com.telteno.mobile.backend.command.ErrorCode;
import com.telteno.mobile.backend.command.FileTypes;
import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncProgressDialog;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShareController implements RequestListener {

	private static final String LOG_TAG = "Share";
	
	final FragmentActivity activity;
	final ShareCallback callback;
    /**
     * Last request sent; onRequestComplete acts only on the completion of this request.
     */
    private CreateShareRequest shareRequest;
	private SessionWrapper backendSession;
	/**
	 * Items of the pending share: set by startShare, read by buildPreviewUrl for the Facebook
	 * picture, and set to null when the user cancels or nothing is shareable.
	 */
	List selectedItems;
	/**
	 * Set by ShareOptionListener before filtering and passed unchanged into every
	 * CreateShareRequest.
	 */
	String contentType;
	/**
	 * Channel chosen in the option dialog; it decides which app onRequestComplete launches and
	 * which failure event is tracked.
	 */
	ShareType selection;
	/**
	 * Error code of the last failed request, used here only to look up the message shown to the
	 * user.
	 */
	private ErrorCode errorCode;
	
	public ShareController(FragmentActivity activity, ShareCallback callback) {
		selection = ShareType.NONE;
		this.activity = activity;
		this.callback = callback;
	}
	
	public final void showShareOptions() {
		// The order here must match the indices 0, 1 and 2 that ShareOptionListener maps to email,
		// Facebook and Twitter.
		CharSequence linksAndSend[] = {activity.getString(R.string.ACTION_SHARE_VIA_EMAIL_TITLE), 
									   activity.getString(R.string.ACTION_SHARE_VIA_FACEBOOK_TITLE), 
									   activity.getString(R.string.ACTION_SHARE_VIA_TWITTER_TITLE)};
		// The themed wrapper makes the list dialog use the app's dialog style.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 
				                                                                      R.style.DIALOG_THEME));
		builder.setTitle(activity.getString(R.string.SHARE_WITH));
		builder.setItems(linksAndSend, new ShareOptionListener(this));
		builder.create().show();
	}
	
	/**
	 * Shows the given text in an OK dialog under the sharing-failed title, always with the same
	 * fixed tag.
	 */
	private void showError(String errorMessage) {
	    SyncDialog.showOkDialog(activity.getString(R.string.ERROR_SHARING_FAILED_TITLE),
                activity, SHARE_ERROR_DIALOG_TAG, errorMessage);
	}

	private static final String SHARE_ERROR_DIALOG_TAG = "Share.DIALOG";
	
	/**
	 * Expands folders into their files, counts files that are DRM protected or of an excluded
	 * content type, and then either shares straight away or shows warnings first; each element of
	 * the set is cast to MediaItem.
	 */
	void filterAndShare(Set selectedItems) {
		// Starts as a copy of the original entries; filtered files are removed from it, and it
		// becomes the list that is actually shared.
		List selections = new ArrayList();
		selections.addAll(selectedItems);
		
		int drmCount = 0;
		// Maps each excluded ItemType2 to the number of matched files.
		final Map sharingStats = new HashMap();
	
		// String.split always returns at least one entry, so an empty setting yields a single
		// empty name rather than no names.
		String[] shareCodeExcludedContentTypes = 
				SyncApplication.getShareExcludedContentTypes().split(",");
		
		//Filter files if needed 
		boolean drmFilter = SyncApplication.isDrmFilterEnabled();
		
		if ((drmFilter) || (shareCodeExcludedContentTypes.length > 0)) {
	        for (String s : shareCodeExcludedContentTypes) {
	            ItemType2 fileType = FileTypes.fileTypeForName(s.trim());
	            if (fileType.equals(ItemType2.NONE)) {
	                Logger.logWarning(LOG_TAG, "Empty or incorrect or " +
	                                                  "content type in configuration, ignore");
	            }
	            else {
	                // Each recognized type starts at 0, so a type listed twice in the setting
	                // still has only one counter.
	                sharingStats.put(fileType, 0);
	            }
	        }

	        // Working list of everything in scope; after the walk it holds only non-folder items,
	        // including the direct children of selected folders.
	        ArrayList sharedFiles = new ArrayList();
	        sharedFiles.addAll(selectedItems);
	        ListIterator itemIterator = sharedFiles.listIterator();

	        // Walk backwards, so that folder children added through the iterator are visited too
	        while (itemIterator.hasNext()) {
	            // Moves the cursor past the last element so the loop below can walk with
	            // previous().
	            itemIterator.next();
	        }

	        while (itemIterator.hasPrevious()) {
	            MediaItem item  = (MediaItem) itemIterator.previous();
	            if (item.isFolder()) {
	                // Removing the folder must come before adding its children, because
	                // ListIterator.remove is illegal once add has been called since the last
	                // previous().
	                itemIterator.remove();

	                addSharedChildren(item, itemIterator);
	            }
	            else {
	                // A null drmProtected flag counts as not protected.
	                if ((drmFilter) && 
	                                   (item.getDetails().drmProtected != null) &&
	                                    item.getDetails().drmProtected.booleanValue()) {
	                    drmCount++;
	                    selections.remove(item);
	                }
	            
	                // A file can match both filters; it is then counted in drmCount and in its
	                // type's counter.
	                if (sharingStats.containsKey(item.type)) {
	                    int count = ((Integer) sharingStats.get(item.type)).intValue();
	                    sharingStats.put(item.type, count + 1);
	                    selections.remove(item);
	                }
	            }
	        }

	        // Total after folder expansion, passed as the second format argument of each warning;
	        // for one folder of 4 files with 1 DRM file, drmCount is 1 and itemsCount is 4.
	        int itemsCount = sharedFiles.size();
	        int selectedCount = selections.size();

	        // The filtered list and the counts go on together; whether to share is decided there.
	        showShareWarnings(selections, itemsCount, selectedCount, 
	                                        drmCount, sharingStats);		
		}

		else {
			startShare(selections);
		}
	}

	/**
	 * Looks up the folder's contents in the sync database by prefixed path and inserts each
	 * non-folder child at the iterator's cursor; subfolders are skipped.
	 */
	private static void addSharedChildren(MediaItem folder, ListIterator listIterator) {
		SQLiteDatabase dbase = ((SyncApplication)SyncApplication.getInstance()).getSyncDatabase();
		Set<MediaItem> children = (Set<MediaItem>) MediaDatabase.getFilesInFolder(folder.getPrefixedPath(), dbase);
		for (MediaItem child : children) {
			if (!child.isFolder()) {
				listIterator.add(child);   				
			}
		}        
	}
	
	/**
	 * Builds one warning text from the DRM count and every non-zero type counter, then picks one
	 * of three outcomes: share directly, report total failure, or ask whether to share the rest.
	 */
	final void showShareWarnings(List selections, int itemsCount, int selectedCount, 
            int drmCount, Map sharingStats) {
		
		StringBuilder errorMessage;
		
		Resources resources = activity.getResources();
		
		errorMessage = new StringBuilder();
		
		// The DRM line comes first with no leading newline; each type line is prefixed with one.
		if (drmCount > 0) {
			String sharingErrorMessage;
			sharingErrorMessage = resources.getString(R.string.ERROR_DRM_FILES_NOT_SHAREABLE, 
					drmCount, itemsCount);
			errorMessage.append(sharingErrorMessage);
		}
		
		// HashMap iteration order, not the order in the configuration, decides the order of the
		// type lines.
		Set sharingKeys = sharingStats.entrySet();
		Iterator sharingStatsIterator = sharingKeys.iterator();
		
		while (sharingStatsIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) sharingStatsIterator.next(); 
			int count = (Integer) entry.getValue();
			if (0 != (count)) {
				String sharingErrorMessage;
				switch ((ItemType2)entry.getKey()) {
		            case MEDIA_AUDIO:
		            	sharingErrorMessage = resources.getString(R.string.ERROR_AUDIO_FILES_NOT_SHAREABLE, 
	                			count, itemsCount);
		            	errorMessage.append("\n" + sharingErrorMessage);
		                break;
		            case MEDIA_VIDEO:
		            	sharingErrorMessage = resources.getString(R.string.ERROR_VIDEO_FILES_NOT_SHAREABLE, 
	                			count, itemsCount);
		            	errorMessage.append("\n" + sharingErrorMessage);
		                break;
		            case MEDIA_IMAGE:
		            	sharingErrorMessage = resources.getString(R.string.ERROR_IMAGE_FILES_NOT_SHAREABLE,
	                			count, itemsCount);
		            	errorMessage.append("\n" + sharingErrorMessage);
		                break;
		            case FILE_DOCUMENT:
		            	sharingErrorMessage = resources.getString(R.string.ERROR_DOCUMENT_FILES_NOT_SHAREABLE,
	                			count, itemsCount);
		            	errorMessage.append("\n" + sharingErrorMessage);
		                break;
		            // Excluded types other than these four share the generic other-files message.
		            default:
		            	sharingErrorMessage = resources.getString(R.string.ERROR_OTHER_FILES_NOT_SHAREABLE,
	                			count, itemsCount);
		            	errorMessage.append("\n" + sharingErrorMessage);
		                break;	            	
				}
			}
		}

		// With no warnings nothing was filtered, so the selection is shared unchanged.
		if(errorMessage.toString().equals("")) {
			startShare(selections);
		}
		else if(0 == selectedCount) {	
			// Everything was filtered out: only a message is shown, and the pending items are
			// cleared.
			String failed = resources.getString(R.string.ERROR_TITLE_SHARING_FAILED);
			String info = errorMessage.toString();
			// The current time in milliseconds is used as the dialog tag.
			SyncDialog.showMessageDialog(activity, 
											String.valueOf(System.currentTimeMillis()),
											failed, 
											info,
											null);
			selectedItems = null;
		} 
		
		else {
			// Some items remain: the user confirms through ShareConfirmListener, which either
			// shares these selections or clears the pending items.
			String partiallyFailed = resources.getString(R.string.ERROR_TITLE_SHARING_PARTIALLY_FAILED);
			String info = errorMessage + "\n\n" + 
					resources.getString(R.string.ERROR_FILES_NOT_SHAREABLE_SHARE_OTHERS);
			SyncDialog.showTwoButtonDialog(activity, 
											String.valueOf(System.currentTimeMillis()), 
											partiallyFailed, 
											info, 
											resources.getString(R.string.ACTION_SHARE_TITLE), 
											resources.getString(R.string.CANCEL_ITEM_LABEL), 
											new ShareConfirmListener(this, 
											selections));
		}
	}
	
	/**
	 * Records the items as pending, sends a create-share request for their prefixed paths with the
	 * chosen content type, and shows a progress dialog; the result arrives only in
	 * onRequestComplete, which also dismisses the dialog.
	 */
	void startShare(List selections) {
		selectedItems = selections;
		
		List filenames = new ArrayList();
        for (MediaItem mi : (List<MediaItem>) selections) {
            filenames.add(mi.getPrefixedPath());
        }

        shareRequest = new CreateShareRequest(filenames, contentType);

        backendSession = ((SyncApplication)activity.getApplication()).getBackendSession();
        		
        // The dialog is shown before sending, so a fast completion still finds it to dismiss.
        SyncProgressDialog.showIndeterminateProgress(activity, 
        		SHARE_PROGRESS_DIALOG_TAG, 
        		activity.getString(R.string.CREATING_SHARE),
        		null);		
        backendSession.sendRequest(shareRequest, this);
    }

	@Override
	public final void onRequestComplete(BackendRequest request) {
		// Dismissed for every completed request, including ones that are not the current share
		// request.
		SyncProgressDialog.dismissProgress(activity, SHARE_PROGRESS_DIALOG_TAG);
		
		// Completions of any other request are otherwise ignored.
		if(request.equals(shareRequest)) {
			if(shareRequest.isSuccessful()) {
				
				String shareCode = shareRequest.getShareKey();
				String webShareLink = shareRequest.getLink();

				String shareUrl=null;
				if (shareCode!=null) {
					// The public link is the share host resource, then the link postfix resource,
					// then the code; for code abc it ends in abc.
					shareUrl = activity.getString(R.string.HOST_CP_SHARE) 
							+ activity.getString(R.string.CP_SHARE_LINK_POSTFIX)
							+ shareCode;

					Logger.logDebug(LOG_TAG, "share code available, selection: " + 
							selection.toString());
					
					switch (selection) {
					
						case EMAIL:
							
							OmnitureWrapper.trackEvent(AnalyticsEvent.SHARE_EMAIL_START);
							
				            try {
					            // Targets the Gmail package with a mailto: view intent; if that
					            // app cannot be resolved, startActivity throws
					            // ActivityNotFoundException and a failure dialog is shown.
					            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
					    		Uri data = Uri.parse("mailto:");
					    		
					            String body = activity.getString(R.string.SHARE_EXTRA_TEXT)
					                    + "\n\n"
					                    + shareUrl;
				                    
				                String bodyAdd = activity.getString(R.string.SHARE_EXTRA_TEXT_POSTFIX);
				                String url = activity.getString(R.string.PRODUCT_HOME_PAGE);
				                
				                String text = body;
				                // The optional postfix is a format string whose first argument is
				                // the product home page URL.
				                if (bodyAdd!=null && bodyAdd.length()>0) {
				                	text += "\n\n" 
				                	+ String.format(bodyAdd, url);
				                }
				                								
					    		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				                                                activity.getString(R.string.PRODUCT_NAME));
					    		emailIntent.putExtra(Intent.EXTRA_TEXT,  
					    				text);
					    		emailIntent.setData(data);
					    		emailIntent.setPackage(GMAIL_PACKAGE_NAME);
					    		activity.startActivity(emailIntent);
				            }
				            catch (ActivityNotFoundException ex) {
			                    Logger.logError(LOG_TAG, "unable to start EM activity, " +
			                            "exception: " + ex);
			                    SyncDialog.showDialogWithListener(activity, 
			                    		activity.getString(R.string.PRODUCT_NAME_LONG),
			                    		activity.getString(R.string.ERROR_SHARING_FAILED_TITLE), 
			                    		null);
			                }
				    		break;

						case FACEBOOK:
							
							OmnitureWrapper.trackEvent(AnalyticsEvent.SHARE_FACEBOOK_START);
							// Built from the pending items; it is null when no file has a usable
							// creation date, and the picture parameter is then left out.
							String pictureUrl = buildPreviewUrl(shareCode, selectedItems);
							
							String appId = activity.getString(R.string.FACEBOOK_APP_ID);
					    	String title = activity.getString(R.string.SHARE_TITLE);

							String webShareLinkUrl, encoding;
							
							try {
								// Every parameter below is URL-encoded with the platform's default
								// charset.
								encoding = Charset.defaultCharset().name();
								
								StringBuilder shareUrlBuilder = 
									new StringBuilder();
								// Result: feed dialog base, then the app id, then fixed redirect
								// and display parameters ending in link=, then the encoded share
								// URL, then the optional picture= and name= parameters.
								shareUrlBuilder.append(FACEBOOK_BARE_SHARE_URI)
										.append(URLEncoder.encode(appId, encoding))
										.append(FACEBOOK_REDIRECT_URI)
										.append(URLEncoder.encode(shareUrl, encoding));
								
								if (pictureUrl != null) {
									shareUrlBuilder
										.append(FACEBOOK_PREVIEW_URI)
										.append(URLEncoder.encode(pictureUrl, encoding));
								}
								
								if (title != null) {
									shareUrlBuilder
											.append(FACEBOOK_TITLE_URI)
											.append(URLEncoder.encode(title, encoding));
								}
								
								webShareLinkUrl = shareUrlBuilder.toString();
								
								Logger.logDebug(LOG_TAG, "launching fb share with url: " + 
										webShareLinkUrl);
								Intent intent = 
										new Intent(Intent.ACTION_VIEW, 
											Uri.parse(webShareLinkUrl));
								activity.startActivity(intent);
							}
							catch (UnsupportedEncodingException e) {
								//ignore
							}
							catch (ActivityNotFoundException e) {
								Logger.logWarning(LOG_TAG, "", e);
			                    SyncDialog.showDialogWithListener(activity, 
			                    		activity.getString(R.string.PRODUCT_NAME_LONG),
			                    		activity.getString(R.string.ERROR_SHARING_FAILED_TITLE), 
			                    		null);
							}
							break;
						
						case TWITTER:
							
							OmnitureWrapper.trackEvent(AnalyticsEvent.SHARE_TWITTER_START);
					    	String shareExtraText = activity.getString(R.string.SHARE_EXTRA_TEXT);
					    	String text = shareExtraText + " " + shareUrl;
							// Tries the Twitter app first with a plain-text send intent.
							Intent twitterIntent = new Intent(Intent.ACTION_SEND);
							twitterIntent.setType("text/plain");
							twitterIntent.putExtra(Intent.EXTRA_TEXT, 
								text);
							twitterIntent.setPackage(TWITTER_PACKAGE_NAME);
							
							boolean tryIntent = true;
							// Every branch sets tryIntent to false, so the body runs once: the app
							// intent, then the web share page, then a failure dialog.
							while(tryIntent) {
								try {
					                activity.startActivity(twitterIntent);
					                tryIntent = false;
								}
								catch (ActivityNotFoundException e) {
									Logger.logDebug(LOG_TAG, "unable to start TW activity, " +
	 	                                    "exception: " + e);
					                // Fallback to the web share page, with the same text
					                // URL-encoded as its text parameter.
					                Intent intent = 
					                		new Intent(Intent.ACTION_VIEW, 
					                				Uri.parse(TWITTER_BARE_SHARE_URI + StringUtils.urlEncode(text)));

					                try {
					                	activity.startActivity(intent);
					                	tryIntent = false;
					                }
					                catch (ActivityNotFoundException ex) {
					                	Logger.logWarning(LOG_TAG, "", ex);
					                    SyncDialog.showDialogWithListener(activity, 
					                    		activity.getString(R.string.PRODUCT_NAME_LONG),
					                    		activity.getString(R.string.ERROR_SHARING_FAILED_TITLE), 
					                    		null);
					                	tryIntent = false;
					                }
								}
							}
							break;
						default: 
							break;
					}
					Logger.logDebug(LOG_TAG, "share started");
					// Clears the channel so the next share starts from NONE.
					selection = ShareType.NONE;
					
					// A non-null link from the response is shown in the same OK dialog that
					// showError uses.
					if(webShareLink != null) {
						showError(webShareLink);
					}
					
					// Returning here skips the failure path below, which handles both a failed
					// request and a successful one without a share code.
					return;
				}
				else {
					Logger.logError(LOG_TAG, "share code is null");
				}
			}
			Logger.logError(LOG_TAG, "share request failed");
			
			// The failure event follows the channel that was chosen; NONE tracks nothing.
			switch (selection) {
				
				case EMAIL:
					OmnitureWrapper.trackEvent(AnalyticsEvent.SHARE_EMAIL_FAILED_START);
					break;
					
				case FACEBOOK:
					OmnitureWrapper.trackEvent(AnalyticsEvent.SHARE_FACEBOOK_FAILED_START);
					break;
					
				case TWITTER:
					OmnitureWrapper.trackEvent(AnalyticsEvent.SHARE_TWITTER_FAILED_START);
					break;
					
				default: 
					break;
			}
			
			selection = ShareType.NONE;
			
			// The backend error code is turned into user text by ErrorMessages.
			errorCode = shareRequest.getErrorCode();
			
			String errorMessage = ErrorMessages.
					getResultErrorMessage(activity, errorCode);
			showError(errorMessage);
		}
	}
	
    private static final String GMAIL_PACKAGE_NAME = "com.google.android.gm";
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String TWITTER_BARE_SHARE_URI = "https://twitter.com/share?text=";
    private static final String FACEBOOK_PREVIEW_URI = "&picture=";
    private static final String FACEBOOK_TITLE_URI = "&name=";
    private static final String FACEBOOK_BARE_SHARE_URI = "https://www.facebook.com/dialog/feed?app_id=";
    private static final String FACEBOOK_REDIRECT_URI = "&redirect_uri=https%3A%2F%2Ffacebook.com&display=page&link=";
    private static final String SHARE_PROGRESS_DIALOG_TAG = "Share.PROGRESS_DIALOG";

	/**
	 * Picks the non-folder item with the newest creation date and builds a data URL for it under
	 * the share; for example, code K, name a.jpg and parameter preview=s give the data host +
	 * /v2/data/share:K/files/a.jpg?preview=s, and null is returned if no item qualifies.
	 */
	private String buildPreviewUrl(String shareCode, List selections) {
		// Starting at the epoch means items without a date, or dated at or before it, are never
		// chosen; on equal dates the earlier item in the list wins.
		Date latestDate = new Date(0);
		String shareImageName = null;
		String shareImageParameters = null;
		ListIterator listIterator = selections.listIterator();
		
		while(listIterator.hasNext()) {
			MediaItem mi = (MediaItem)listIterator.next();
			
			if(mi.isFolder()){
				addSharedChildren(mi, listIterator);				
			}
			else {
				if(mi.createdDate != null) {
					if(mi.createdDate.after(latestDate)) {
						shareImageName = mi.displayName;
						
						if(mi.preview != null && mi.preview.url != null) {
							// Keeps only the first preview parameter of the preview URL; for
							// example, x?size=2&preview=small&y=1 gives preview=small.
							Matcher m = HTTP_FUNC_PARAMETERS_PATTERN.
									matcher(mi.preview.url);
							
							if(m.find()) {
								shareImageParameters = m.group();
							}
						}
						else {
							shareImageParameters = null;
						}
						latestDate = mi.createdDate;
					}
				}
			}			
		}
		
		if(shareImageName != null) {
			StringBuilder imageUrl = new StringBuilder();
			
			imageUrl.append(activity.getString(R.string.HOST_FSIO_DATA));
			imageUrl.append(FSIO_LINK_PREFIX).append(shareCode);
			imageUrl.append(FILES_PATH).append(shareImageName);
			if(shareImageParameters != null) {
				imageUrl.append("?").append(shareImageParameters);
			}
			
			return imageUrl.toString();
		}
				
		return null;
	}

    /**
     * Matches preview= up to the next ampersand or the end of the URL.
     */
    private static final Pattern HTTP_FUNC_PARAMETERS_PATTERN = Pattern.compile("preview=[^&]*");
	private static final String FILES_PATH = "/files/";
    private static final String FSIO_LINK_PREFIX = "/v2/data/share:";
}
