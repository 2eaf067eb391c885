package com.telteno.mobile.error;

import android.content.Intent;

import java.io.IOException;

/**
 * An error report built directly from an error class and its cause, without a broadcast.
 */
public class ErrorInfo extends ErrorReporter {

    public ErrorInfo(Intent errorIntent) {
        super(errorIntent);
    }

    /**
     * Returns the error intent for the given class and cause.
     */
    public static Intent create(ErrorClass errorClass, IOException cause) {
        return buildIntent(errorClass, cause);
    }

    public static Intent buildError(ErrorClass errorClass, IOException cause) {
        return create(errorClass, cause);
    }

    public static Intent createDetails(ErrorClass errorClass, IOException cause) {
        return create(errorClass, cause);
    }

    public static Intent wrap(ErrorClass errorClass, IOException cause) {
        return create(errorClass, cause);
    }
}
