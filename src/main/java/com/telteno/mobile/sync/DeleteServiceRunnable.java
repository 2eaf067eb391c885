package com.telteno.mobile.sync;

/**
 * Wraps DeleteService.startDelete so it can be posted to a handler or executor.
 */
final class DeleteServiceRunnable implements Runnable {

    final DeleteService service;

    DeleteServiceRunnable(DeleteService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.startDelete();
    }
}
