package com.evlavik.karaoke_free.listener;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Listener able to be notified from an activity launched on behalf of any object using the NotifiableListener as listener.
 * Child classes have to implement the onActivityResult() method executing their specific actions.
 */
public abstract class NotifiableListener
{
    /** layoutId of the parent fragment */
    protected int parentLayoutId;

    /** Parent fragment */
    protected Fragment parentFragment;

    /**
     * Fragment constructor
     *
     * @param layoutId The id of the fragment's layout
     * @param f        The parent fragment
     */
    public NotifiableListener(int layoutId, Fragment f)
    {
        // The layout id doubles as the request code, so listeners sharing one fragment need
        // distinct layout ids for results to reach the right one.
        parentLayoutId = layoutId;
        parentFragment = f;
    }

    /**
     * Gets the parent fragment layout id
     *
     * @return The Id of the main layout of the fragment
     */
    public int getLayoutId()
    {
        return parentLayoutId;
    }

    /** Starts an intent for a result given a activity class to launch, using the layout id as request code */
    public void startActivityForResult(Class<?> classToStart)
    {
        // getActivity() is null while the fragment is detached, so this must only run while it is
        // attached.
        Intent newintent = new Intent(parentFragment.getActivity(), classToStart);
        // The result arrives in the fragment's onActivityResult with parentLayoutId as
        // requestCode; match it against getLayoutId() before calling this listener.
        parentFragment.startActivityForResult(newintent, parentLayoutId);
    }

    /**
     * Handles the result of the launched activity
     *
     * @param resultCode  Activity result code
     * @param data        Data passed back from the activity
     */
    public abstract void onActivityResult(int resultCode, Intent data);
}
