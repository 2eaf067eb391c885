package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public final class FragmentConfig {

    private static final String KEY_FRAGMENT = "FragmentConfig.FRAGMENT";

    private String fragmentClassName;

    /**
     * Constructor. If bundle is null, it will set GridFragments
     * as the default fragment that is to be displayed.
     */
    public FragmentConfig(Bundle bundle, FragmentActivity fragmentActivity)
            throws SyncIOException {
        // A null bundle means a fresh start, so the grid fragment is created and added. With a
        // saved bundle only the class name is restored, and no fragment is added here.
        if (bundle == null) {
            // Use fragment grid initially

            // Create the fragment
            fragmentClassName = GridFragment.class.getName();
            Fragment fragment = null;
            try {
                // The class needs a public no-argument constructor; reflection failures are
                // rethrown as SyncIOException, keeping only the message.
                fragment = (Fragment)
                        Class.forName(fragmentClassName).newInstance();
            } catch (final ClassNotFoundException ex) {
                throw new SyncIOException(ex.getLocalizedMessage());
            } catch (final IllegalAccessException ex) {
                throw new SyncIOException(ex.getLocalizedMessage());
            } catch (final InstantiationException ex) {
                throw new SyncIOException(ex.getLocalizedMessage());
            }

            // Add the fragment
            final FragmentTransaction transaction =
                    fragmentActivity.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentLayoutMain, fragment);
            transaction.commit();
        } else {
            // Restore the fragment class name from the old state
            fragmentClassName = bundle.getString(KEY_FRAGMENT);
        }
    }


    /**
     * Copies the event/state specific info for re-create into bundle
     *
     * @param bundle bundle
     */
    public final void saveState(Bundle bundle) {
        // Saves only the class name; the constructor reads it back under the same key.
        bundle.putString(KEY_FRAGMENT, fragmentClassName);
    }

    /**
     * Creates the provided fragment and shows it in the activity.
     *
     * @param className the class name of the new fragment, e.g. TestFragment.class.getName()
     * @param fragmentActivity the activity hosting the fragment
     * @throws SyncIOException if the class can not be instantiated from the provided class name
     */
    public final void showFragment(String className,
                                   FragmentActivity fragmentActivity)
            throws SyncIOException {
        Fragment replaceFragment = null;
        try {
            // All reflection failures are rethrown as SyncIOException before any transaction
            // starts.
            Class<?> currentClass = Class.forName(className);
            replaceFragment = (Fragment) currentClass.newInstance();
        } catch (final ClassNotFoundException ex) {
            throw new SyncIOException(ex.getLocalizedMessage());
        } catch (final IllegalAccessException ex) {
            throw new SyncIOException(ex.getLocalizedMessage());
        } catch (final InstantiationException ex) {
            throw new SyncIOException(ex.getLocalizedMessage());
        }

        final FragmentTransaction fragmentTransaction =
                fragmentActivity.getSupportFragmentManager()
                        .beginTransaction();
        fragmentTransaction.replace(R.id.fragmentLayoutMain, replaceFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Set only after the transaction is issued, so a failed lookup leaves the saved class name
        // unchanged.
        fragmentClassName = className;
    }

}
