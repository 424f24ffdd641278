package com.orange.weihu.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.orange.weihu.R;

/**
 * Popup menu that points at the view it opens from. The caller gives the whole menu view; the
 * popup shows it below the anchor with an arrow up at it, or above with an arrow down when there
 * is no room below. A touch outside or the back key closes it.
 */
public class QuickAction
{
    /**
     * Told on every dismissal, whatever closed the popup.
     */
    public static interface OnDismissListener
    {
        public void onDismiss();
    }

    private final Context mContext;
    private final PopupWindow mWindow;
    private final View mRootView;
    private final ViewGroup mTrack;
    private final ImageView mArrowUp;
    private final ImageView mArrowDown;
    private OnDismissListener mDismissListener;

    /**
     * @param orientation callers pass 1, the vertical popup, which is the only one laid out
     */
    public QuickAction(Context context, int orientation)
    {
        mContext = context;
        mRootView = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
        mTrack = mRootView.findViewById(R.id.tracks);
        mArrowUp = mRootView.findViewById(R.id.arrow_up);
        mArrowDown = mRootView.findViewById(R.id.arrow_down);

        mWindow = new PopupWindow(context);
        mWindow.setContentView(mRootView);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // with a background set the window closes on an outside touch or the back key
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                if (mDismissListener != null)
                {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Makes v the content of the popup, at the size its layout params give.
     */
    public void setMainView(View v)
    {
        mTrack.removeAllViews();
        mTrack.addView(v);
    }

    public void setOnDismissListener(OnDismissListener listener)
    {
        mDismissListener = listener;
    }

    /**
     * Opens the popup at anchor; does nothing while it is open.
     */
    public void show(View anchor)
    {
        if (mWindow.isShowing())
        {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorLeft = location[0];
        int anchorTop = location[1];
        int anchorBottom = anchorTop + anchor.getHeight();
        int anchorCenter = anchorLeft + anchor.getWidth() / 2;

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // measured with one arrow, as it is shown; both arrows have the same size
        mArrowUp.setVisibility(View.VISIBLE);
        mArrowDown.setVisibility(View.GONE);
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = mRootView.getMeasuredWidth();
        int height = mRootView.getMeasuredHeight();

        int x = Math.max(0, Math.min(anchorCenter - width / 2, dm.widthPixels - width));
        boolean onTop = dm.heightPixels - anchorBottom < height && anchorTop > dm.heightPixels - anchorBottom;
        int y = onTop ? anchorTop - height : anchorBottom;

        ImageView arrow = onTop ? mArrowDown : mArrowUp;
        mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
        mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        params.leftMargin = Math.max(0, anchorCenter - x - mArrowUp.getMeasuredWidth() / 2);
        arrow.setLayoutParams(params);

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss()
    {
        mWindow.dismiss();
    }
}
