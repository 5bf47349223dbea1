/*
 * Provides a vertical-or-horizontal LinearLayout that animates one content child's layout height
 * between a collapsed height and the height the content measures at. The animation is toggled by
 * clicking a required handle child or an optional second handle. The constructor only reads child
 * ids and sizes from XML attributes. onFinishInflate must run before any toggling, because it
 * resolves the handle and content views, sets the starting height and attaches the click listener.
 * Each onMeasure pass then refreshes the expanded target height that PanelToggler, expand and
 * collapse animate towards.
 */
package com.evlavik.karaoke_free.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlavik.karaoke_free.R;

public class ExpandablePanel extends LinearLayout {

    /**
     * Listener for doing different cool stuff when expanding/collapsing
     * happens.
     */
    public static interface OnExpandListener {
        public void onExpand(View handle, View content);

        public void onCollapse(View handle, View content);
    }

    /**
     * Installed by default so mListener is never null unless null is passed to
     * setOnExpandListener.
     */
    private class DefaultOnExpandListener implements OnExpandListener {

        @Override
        public void onCollapse(View handle, View content) {
            // Nothing
        }

        @Override
        public void onExpand(View handle, View content) {
            // Nothing
        }

    }

    /**
     * Interpolates linearly from start to end. With start 40 and end 200, the delta is 160, so at
     * interpolatedTime 0.5 the height is 40 + 80 = 120.
     */
    private class ExpandAnimation extends Animation {
        private final int mStartHeight;

        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame writes a fixed pixel height. After the animation, the content keeps the
            // final height instead of its XML height.
            android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            mContent.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * One instance is shared by both handles, so either handle toggles the same state.
     */
    private class PanelToggler implements OnClickListener {
        @Override
        public void onClick(View v) {
            Animation a;
            if (mExpanded) {
                a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
                mListener.onCollapse(mHandle, mContent);

                if(mHandle instanceof ImageView) {
                    ((ImageView)mHandle).setImageState(new int[]{-android.R.attr.state_expanded}, true);
                }
            } else {
                a = new ExpandAnimation(mCollapsedHeight, mContentHeight);
                mListener.onExpand(mHandle, mContent);

                if(mHandle instanceof ImageView) {
                    ((ImageView)mHandle).setImageState(new int[]{android.R.attr.state_expanded}, true);
                }
            }
            a.setDuration(mAnimationDuration);

            // A content view whose layout height is exactly 0 is first set to 1 pixel and re-laid
            // out, so it has a non-zero height when the animation starts.
            if (mContent.getLayoutParams().height == 0) {
                android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
                lp.height = 1;
                mContent.setLayoutParams(lp);
                mContent.requestLayout();
            }

            mContent.startAnimation(a);
            // The flag flips as the animation starts. A click during an animation starts the
            // reverse from the full target height rather than the current one.
            mExpanded = !mExpanded;
        }
    }

    private final int mHandleId;

    private final int mContentId;

    private View mHandle;

    private View mContent;

    private boolean mExpanded = false;
    /**
     * In pixels, truncated from the XML dimension.
     */
    private int mCollapsedHeight = 0;
    /**
     * Set only in onMeasure, so it stays 0 until the panel has been measured.
     */
    private int mContentHeight = 0;
    private int mAnimationDuration = 0;
    private boolean mExpandedOnStart = false;

    private OnExpandListener mListener = new DefaultOnExpandListener();

    /**
     * Zero means no second handle was given.
     */
    private final int mOtherOptionalHandleId;

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The animation duration is in ms and defaults to 500.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);

        // Get the collapsedHeight. It defaults to 0.
        mCollapsedHeight = (int) a.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 0.0f);
        mAnimationDuration = a.getInteger(R.styleable.ExpandablePanel_animationDuration, 500);

        // Only presence is checked here. onFinishInflate checks that the id names an existing
        // descendant.
        int handleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
        if (handleId == 0) {
            throw new IllegalArgumentException("The handle attribute is required and must refer "
                    + "to a valid child.");
        }

        mOtherOptionalHandleId = a.getResourceId(R.styleable.ExpandablePanel_secondHandle, 0);

        int contentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
        if (contentId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer "
                    + "to a valid child.");
        }

        mExpandedOnStart = a.getBoolean(R.styleable.ExpandablePanel_expandedOnStart, false);

        mHandleId = handleId;
        mContentId = contentId;

        a.recycle();
    }

    /**
     * Must not be null, because toggles call the listener without a check.
     */
    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener;
    }

    /**
     * Uses mContent, so it is valid only after onFinishInflate. While expanded, only the value is
     * stored and is used on the next collapse.
     */
    public void setCollapsedHeight(int collapsedHeight) {
        mCollapsedHeight = collapsedHeight;
        if(!mExpanded) {
            android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = mCollapsedHeight;
            mContent.setLayoutParams(lp);
        }
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    /**
     * Performs the same steps as a handle click towards the expanded state, and does nothing if
     * already expanded. collapse mirrors it.
     */
    public void expand() {
        if (!mExpanded) {
            Animation a = new ExpandAnimation(mCollapsedHeight, mContentHeight);
            mListener.onExpand(mHandle, mContent);

            if(mHandle instanceof ImageView) {
                ((ImageView)mHandle).setImageState(new int[]{android.R.attr.state_expanded}, true);
            }

            a.setDuration(mAnimationDuration);
            if (mContent.getLayoutParams().height == 0) {
                android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
                lp.height = 1;
                mContent.setLayoutParams(lp);
                mContent.requestLayout();
            }
            mContent.startAnimation(a);
            mExpanded = !mExpanded;
        }
    }

    public void collapse() {
        if (mExpanded) {
            Animation a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
            mListener.onCollapse(mHandle, mContent);

            if(mHandle instanceof ImageView) {
                ((ImageView)mHandle).setImageState(new int[]{-android.R.attr.state_expanded}, true);
            }

            a.setDuration(mAnimationDuration);
            if (mContent.getLayoutParams().height == 0) {
                android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
                lp.height = 1;
                mContent.setLayoutParams(lp);
                mContent.requestLayout();
            }
            mContent.startAnimation(a);
            mExpanded = !mExpanded;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Searches all descendants, not only direct children.
        mHandle = findViewById(mHandleId);
        if (mHandle == null) {
            throw new IllegalArgumentException("The handle attribute is must refer to an"
                    + " existing child.");
        }

        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException("The content attribute must refer to an"
                    + " existing child.");
        }

        // Starting expanded leaves the content's XML height untouched. Starting collapsed forces
        // it to mCollapsedHeight.
        if (mExpandedOnStart) {
            mExpanded = true;
            if(mHandle instanceof ImageView) {
                ((ImageView)mHandle).setImageState(new int[]{android.R.attr.state_expanded}, true);
            }
        } else {
            android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = mCollapsedHeight;
            mContent.setLayoutParams(lp);
        }

        PanelToggler clickListener = new PanelToggler();
        mHandle.setOnClickListener(clickListener);

        // A second-handle id that matches no view is ignored without error.
        if(mOtherOptionalHandleId != 0) {
            View mOtherOptionalHandle = findViewById(mOtherOptionalHandleId);
            if(mOtherOptionalHandle != null) {
                mOtherOptionalHandle.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First, measure how high content wants to be
        mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        // Refreshed on every measure pass, so the next expand targets the content's latest natural
        // height.
        mContentHeight = mContent.getMeasuredHeight();

        // When the content is shorter than the collapsed size, there is nothing to reveal, so the
        // handle is hidden. For example, content of 30 px with a collapsed height of 50 px gets no
        // handle.
        if (mContentHeight < mCollapsedHeight) {
            mHandle.setVisibility(View.GONE);
        } else {
            mHandle.setVisibility(View.VISIBLE);
        }

        // Then let the usual thing happen
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
