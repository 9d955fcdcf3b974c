// Stand-in for androidx.fragment's Fragment: created and given a view by its FragmentManager,
// resumed, paused and stopped with its host activity.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    int state = INITIALIZING;
    FragmentActivity activity;
    FragmentManager manager;
    FragmentManager child;
    View view;
    boolean viewCreated;
    private Bundle arguments;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentManager getChildFragmentManager() {
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        }
        if (child == null) {
            child = new FragmentManager(null, this);
        }
        return child;
    }

    public final Resources getResources() {
        return requireActivity().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    /**
     * Only onCreate, onCreateView, onResume, onPause and onStop exist here; androidx also calls
     * onAttach, onStart, onViewCreated, onDestroyView and onDestroy, which this stub lacks.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private FragmentActivity requireActivity() {
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        }
        return activity;
    }
}
