package com.pelnovex.smartmesh.fragment;

import android.os.Bundle;
import android.util.Log;

import com.pelnovex.smartmesh.R;

public class LocalFragmentManager {

    private FragmentRouter router;
    private android.support.v4.app.FragmentManager supportManager;
    private android.support.v4.app.Fragment shownFragment = null;
    private android.support.v4.app.Fragment rootFragment = null;
    private android.support.v4.app.Fragment pendingFragment = null;

    public LocalFragmentManager(android.support.v4.app.FragmentManager fragmentManager, FragmentRouter fragmentRouter) {
        Log.e("apps", "LocalFragmentManager");
        supportManager = fragmentManager;
        router = fragmentRouter;
    }

    public void dismissPending() {

        if (pendingFragment != null) {
            android.support.v4.app.FragmentTransaction fragmentTransaction = supportManager.beginTransaction();
            fragmentTransaction.remove(pendingFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Reuses a fragment found under fragmentTag, otherwise asks the router. An unknown tag returns
     * before anything is committed.
     */
    public void showFragment(String fragmentTag, int mode, boolean backStack, Bundle params) {
        android.support.v4.app.Fragment fragment = supportManager.findFragmentByTag(fragmentTag);
        android.support.v4.app.FragmentTransaction fragmentTransaction = supportManager.beginTransaction();

        if (fragment == null) {
            fragment = router.createFragment(fragmentTag);
            if (fragment == null) {
                return;
            }

            // a new fragment is put in with add() unless mode is 0
            if (mode != 0) {
                fragmentTransaction.add(R.id.id_content, fragment, fragmentTag);
            } else {
                fragmentTransaction.replace(R.id.id_content, fragment, fragmentTag);
            }
        } else {
            // A fragment that already exists always goes through replace(), whatever mode is.
            fragmentTransaction.replace(R.id.id_content, fragment, fragmentTag);
        }

        // mode 1 also takes the previously shown fragment out of view
        if (mode == 1) {
            // The comparison is by reference, so showing the same fragment again never passes it
            // to remove().
            if (shownFragment != null && shownFragment != fragment) {
                fragmentTransaction.remove(shownFragment);
            }
        }

        // params reach the fragment through setArguments() on both paths, whether it is new or reused.
        if (params != null) {
            fragment.setArguments(params);
        }

        // shownFragment and the active fragment are updated before commitAllowingStateLoss() is called on the
        // transaction.
        shownFragment = fragment;

        BaseFragment.setActiveFragment(fragment);

        if (backStack) {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    public void popBackStack() {
        supportManager.popBackStack();
    }

}
