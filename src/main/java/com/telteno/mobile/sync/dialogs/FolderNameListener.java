package com.telteno.mobile.sync.dialogs;

/** Callback listener interface to be implemented by users wanting information about create folder dialog events. */
public interface FolderNameListener {

    /**
     * Callback method called with the accepted folder name after user confirmed the dialog.
     * 
     * @param name
     *            User entered name of new folder.
     */
    void submit(final String name);

    /**
     * Callback to check if the entered folder name is acceptable.
     * 
     * @param folder
     *            Folder name to target creation request.
     * 
     * @return True if the name is accepted and the dialog may be closed, false otherwise.
     */
    boolean validate(String folder);
}
