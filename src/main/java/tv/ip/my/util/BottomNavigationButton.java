/*
 * Builds its children in code: a 40x28 dp frame holding a 24 dp icon with a red badge pinned to
 * its top-end corner, and a single-line label below. setSelected fades the icon and label to half
 * opacity when not selected. setBadgeValue shows or hides the count.
 */
package tv.ip.my.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One button of the main screen's bottom navigation: an icon, a label under it and an unread
 * badge over the icon. The selected button is drawn opaque, the others faded.
 */
public class BottomNavigationButton extends LinearLayout {

    public ImageView iconView;
    public TextView labelView;
    public TextView badgeView;

    public BottomNavigationButton(Context context) {
        this(context, null);
    }

    public BottomNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // 6 dp of top and bottom padding; the sides have none.
        int pad = dp(6);
        setPadding(0, pad, 0, pad);

        FrameLayout iconFrame = new FrameLayout(context);
        iconView = new ImageView(context);
        // The frame is larger than the icon so the badge in its corner sits partly beside the
        // icon.
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        // With a 16 dp height and an 8 dp corner radius, a single digit gives a round badge and
        // longer numbers stretch it into a pill.
        badgeView.setMinWidth(dp(16));
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(dp(8));
        badgeBackground.setColor(Color.RED);
        badgeView.setBackground(badgeBackground);
        badgeView.setVisibility(GONE);
        iconFrame.addView(badgeView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END));
        addView(iconFrame, new LayoutParams(dp(40), dp(28)));

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Applies the faded unselected look now that the children exist; the earlier call made by
        // View's constructor returned early.
        setSelected(false);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    /** Shows the number over the icon; zero or less hides the badge. */
    public void setBadgeValue(int value) {
        if (value > 0) {
            // The full number is shown, with no cap; 125 shows "125".
            badgeView.setText(String.valueOf(value));
            badgeView.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (iconView == null) {
            // called by the View constructor before the children exist
            return;
        }
        float alpha = selected ? 1.0f : 0.5f;
        // Only the icon and label change opacity; the badge keeps full opacity.
        iconView.setAlpha(alpha);
        labelView.setAlpha(alpha);
    }

    private int dp(int value) {
        // Example: dp(24) at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
