/*
 * Custom view that inflates the tutorial_lock_info layout into itself from each of its three
 * constructors, so it works whether created in code or from XML. setOnCloseClickListener attaches
 * a listener to the close image inside that layout.
 */
package com.zalmemex.airptt.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.nesic.skytransceiver2.R;

public class TutorialLockInfoPopup extends RelativeLayout {
    private View contentView;

    public TutorialLockInfoPopup(final Context context) {
        super(context);

        inflateLayout();
    }

    public TutorialLockInfoPopup(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    public TutorialLockInfoPopup(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);

        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout, so the returned view is this layout itself
        // and findViewById searches the whole inflated tree.
        contentView = inflater.inflate (R.layout.tutorial_lock_info, this);
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        contentView.findViewById (R.id.img_close).setOnClickListener (listener);
    }
}
