/*
 * Keeps one instance per fragment class, created by reflection on first request, and places it in
 * a container by replacing whatever fragment is there. When the pending flag is set, the commit is
 * deferred to a background thread that polls the flag every second. Callers normally go through
 * show.
 */
package com.telberia.furyheatsystem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

class FragmentSwitcher {

    //Map between a Class extending BaseFragment and its associated instance. This way fragments are only instantiated on request.
    private final Map<Class<? extends BaseFragment>, BaseFragment> fragments = new HashMap<>();
    /**
     * While true, show does not commit at once but waits on a separate thread until the flag
     * clears.
     */
    private boolean pending = false;


    //Creates a new instance of the corresponding fragment fid if not already done or returns the already created instance.
    BaseFragment getOrCreate(Class<? extends BaseFragment> fid) {
        BaseFragment fragment = get(fid);

        if (fragment == null) {
            try {
                // Requires an accessible no-argument constructor; reflection failures are rethrown
                // as an unchecked RuntimeException naming the class.
                fragment = fid.newInstance();
                fragments.put(fid, fragment);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Can't create Fragment from .class parameter " + fid.getName());
            }
        }

        return fragment;
    }

    BaseFragment get(Class<? extends BaseFragment> fid) {
        return fragments.get(fid);
    }

    BaseFragment show(final AppCompatActivity activity, Class<? extends BaseFragment> fid, int container_id) {
        BaseFragment fragment = getOrCreate(fid);
        FragmentTransaction transaction;

        // A fragment that is already added is returned without a transaction, so showing the
        // current screen again changes nothing.
        if (!fragment.isAdded()) {
            // Tagged with the class name. replace removes any fragment currently in the container.
            transaction = activity.getSupportFragmentManager().beginTransaction().replace(container_id, fragment, fid.getName());
            if (!pending) {
                transaction.commit();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (pending) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        transaction.commit();
                    }
                }).start();
            }
        }
        return fragment;
    }

}
