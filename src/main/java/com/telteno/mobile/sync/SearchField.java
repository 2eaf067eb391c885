/*
 * EditText that forwards typing and search submissions to a MessageCallback. Each text change
 * passes the text to setMessage and restarts a 2000 ms timer for SearchTextRunnable, so that
 * runnable runs only after typing pauses. The Search or Done key submits the trimmed text through
 * setMessageText when it has at least three characters; otherwise dismissSearch cancels the timer,
 * clears focus and calls reset. The keyboard is hidden on Done or on a short query.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Text field for search.
 * 
 */
public class SearchField extends EditText {

    /**
     * Null until setListener is called; every callback here is skipped while it is null.
     */
    MessageCallback listener;

    private final Handler  searchHandler       = new Handler();
    /**
     * A single runnable instance is kept so that removeCallbacks can find and cancel it.
     */
    private final Runnable searchRunnable      = new SearchTextRunnable(this);


    /**
     * Constructor.
     * 
     * @param context context to use
     */
    public SearchField(final Context context) {
        this(context, null);
    }
    
    /**
     * Constructor.
     * 
     * @param context context to use
     * @param attrs attribute set
     */
    public SearchField(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Plain text with no suggestion bar.
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
    
    /**
     * Sets listener for search events.
     * 
     * @param listener listener to set
     */
    protected final void setListener(final MessageCallback listener) {
        this.listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void onEditorAction(final int actionCode) {
        // Only the Search and Done keys are handled here; other actions go to EditText.
        if (actionCode == EditorInfo.IME_ACTION_SEARCH || actionCode == EditorInfo.IME_ACTION_DONE) {
            boolean hasFocus = false;
            final String message = getText().toString().trim();
            final int messageLength = message.length();
            
            // Done always hides the keyboard; Search hides it only for a short query.
            if (actionCode == EditorInfo.IME_ACTION_DONE) {
                // hide keyboard after a search is done
                hasFocus = true;
            }
            
            // For example, "  ab " trims to "ab", length 2, and is dismissed, while "abc" is
            // submitted.
            if (messageLength < 3) {
                hasFocus = true; // hide keyboard if we have less than three chars in the search string
                dismissSearch();
            } else {
                // An explicit submit makes the pending timed search redundant, so it is cancelled.
                searchHandler.removeCallbacks(searchRunnable);
                if (listener != null) {
                    listener.setMessageText(message);
                }
            }
            
            if (hasFocus) { // hide keyboard
                final SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
                final InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard for this field's window.
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                clearFocus();
            }
        } else {
            super.onEditorAction(actionCode);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        if (listener != null) {
            if (searchHandler != null) {
                searchHandler.removeCallbacks(searchRunnable);
                // Each keystroke resets the timer, so typing "cat" quickly yields one run, 2 s
                // after the "t".
                searchHandler.postDelayed(searchRunnable, 2000); // 2 seconds
            }
            // Receives the raw, untrimmed text on every change.
            listener.setMessage(text);
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
    
    /**
     * Clears the text in the search box.
     */
    public final void clearText() {
        // setText triggers onTextChanged, which restarts the timer and sends setMessage("");
        // setMessageText(null) then follows.
        setText("");
        if (listener != null) {
            listener.setMessageText(null);
        }
    }
    
    /**
     * Clears the search.
     */
    public final void clearSearch() {
        setText("");
        // dismissSearch cancels the timer that setText just restarted through onTextChanged.
        dismissSearch();
    }
    
    private void dismissSearch() {
        searchHandler.removeCallbacks(searchRunnable);
        clearFocus();
        if (listener != null) {
            listener.reset();
        }
    }
}
