/*
 * Wraps a ListView, and drives a pull-to-refresh state from the list's touches and a load-more
 * request from its scrolling. onTouch moves the state from DONE through PULL and RELEASE to
 * REFRESHING, and setState keeps the header's height and text in step with it. mLoading is shared
 * by both paths: while it is true, neither a refresh nor a load more starts, and only
 * onRefreshComplete, onLoadMoreComplete and setLoadingNow(false) clear it. No pull starts until a
 * listener is set.
 */
package com.welnorel.procam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnorel.procam.R;

/**
 * A ListView with a pull-to-refresh header row (always item 0, so callers subtract 1 from
 * positions) and a load-more footer row shown while setMore(true).
 */
public class PullDownListView extends FrameLayout implements AbsListView.OnScrollListener,
        View.OnTouchListener {

    public interface OnRefreshListioner {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * DONE means the header is hidden; PULL means a drag below the threshold; RELEASE means past
     * it, so lifting refreshes; REFRESHING means waiting for onRefreshComplete.
     */
    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    public ListView mListView;
    private TextView mHeaderText;
    private TextView mFooter;
    private OnRefreshListioner mListener;
    private int mState = STATE_DONE;
    private boolean mMore = false;
    private boolean mLoading = false;
    /**
     * Y of the last ACTION_DOWN, or -1 when no gesture is in progress.
     */
    private float mDownY = -1;
    private final int mThreshold;
    private final int mTouchSlop;

    public PullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        // Header height needed to refresh is 56 dp, e.g. 112 px at density 2; since the header
        // grows by half the drag, that takes a 224 px drag.
        mThreshold = (int) (56 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mListView = new ListView(context);
        // The list's touches come here before the list handles them, so returning true keeps a
        // move from the list.
        mListView.setOnScrollListener(this);
        mListView.setOnTouchListener(this);
        // The header text sits in a wrapper so its height can shrink to 0 (ListView would
        // measure a 0-height row as wrap_content).
        LinearLayout header = new LinearLayout(context);
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        mHeaderText.setText(R.string.pull_to_refresh);
        header.addView(mHeaderText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mListView.addHeaderView(header, null, false);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setPadding(pad, pad, pad, pad);
        mFooter.setText(R.string.seen_more);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setRefreshListioner(OnRefreshListioner listener) {
        mListener = listener;
    }

    public void setLoadingNow(boolean loading) {
        mLoading = loading;
        if (!loading) {
            mFooter.setText(R.string.seen_more);
        }
    }

    public void setMore(boolean more) {
        // Only a change adds or removes the footer, so repeated setMore(true) never adds it twice.
        if (more && !mMore) {
            mListView.addFooterView(mFooter, null, false);
        } else if (!more && mMore) {
            mListView.removeFooterView(mFooter);
        }
        mMore = more;
    }

    public void onRefreshComplete() {
        mLoading = false;
        // Collapses the header to height 0 and lets the next pull or load more start.
        setState(STATE_DONE, 0);
    }

    public void onLoadMoreComplete() {
        mLoading = false;
        mFooter.setText(R.string.seen_more);
    }

    private void setState(int state, int headerHeight) {
        mState = state;
        mHeaderText.getLayoutParams().height = headerHeight;
        mHeaderText.requestLayout();
        // PULL and DONE share the pull text.
        if (state == STATE_RELEASE) {
            mHeaderText.setText(R.string.release_to_refresh);
        } else if (state == STATE_REFRESHING) {
            mHeaderText.setText(R.string.refreshing);
        } else {
            mHeaderText.setText(R.string.pull_to_refresh);
        }
    }

    private boolean atTop() {
        View first = mListView.getChildAt(0);
        // True only when the header row is first and its top is not scrolled above the list's
        // padding; when no child is laid out, it also counts as the top.
        return mListView.getFirstVisiblePosition() == 0
                && (first == null || first.getTop() >= mListView.getPaddingTop());
    }

    private void loadMore() {
        // Checked again here because several posted calls can queue before the first of them sets
        // mLoading.
        if (mListener == null || mLoading || !mMore) {
            return;
        }
        mLoading = true;
        mFooter.setText(R.string.loading);
        mListener.onLoadMore();
    }

    // Pull handling: a downward drag starting at the list's top grows the header; releasing
    // past the threshold refreshes.
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Not consumed, so the list still gets the press for clicks and scrolling.
                mDownY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // A move seen with no down recorded takes its own Y as the start.
                if (mDownY < 0) {
                    mDownY = ev.getY();
                }
                float dy = ev.getY() - mDownY;
                if (mState == STATE_DONE) {
                    // Moves within the touch slop, upward moves, a running load and a list not at
                    // its top all leave the gesture to the list.
                    if (mListener == null || mLoading || dy <= mTouchSlop || !atTop()) {
                        return false;
                    }
                    // The list drops its own press and scroll once the pull takes over.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mState != STATE_REFRESHING) {
                    // The header grows by half the drag: dy = 300 gives h = 150, and with a
                    // threshold of 112 the state becomes RELEASE. Dragging back above the start
                    // gives 0, and the pull keeps the events until the finger lifts.
                    int h = (int) Math.max(0, dy / 2);
                    setState(h >= mThreshold ? STATE_RELEASE : STATE_PULL, h);
                    return true;
                }
                // During a refresh, moves go to the list, which scrolls as usual.
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                // Lifting in RELEASE refreshes with the header held at the threshold height;
                // lifting in PULL, or in RELEASE while a load is running, hides the header.
                if (mState == STATE_RELEASE && !mLoading && mListener != null) {
                    setState(STATE_REFRESHING, mThreshold);
                    mLoading = true;
                    mListener.onRefresh();
                    return true;
                } else if (mState == STATE_PULL || mState == STATE_RELEASE) {
                    setState(STATE_DONE, 0);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer is the last row: once it is on screen, load the next page (posted, since
        // this also runs during layout).
        if (mMore && !mLoading && visibleItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            post(new Runnable() {
                @Override
                public void run() {
                    loadMore();
                }
            });
        }
    }
}
