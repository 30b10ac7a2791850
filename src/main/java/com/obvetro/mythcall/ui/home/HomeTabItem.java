/*
 * A bottom-bar tab view for the home screen. It inflates an icon-and-label layout, picks the icon
 * drawables and label text from its HomeTabType, and tints them with a base color taken from
 * UiStyleUtils. setIconAndTv rebuilds the visuals and then reapplies the stored selected flag
 * through setSelect, so the constructor and updateTint both end with a consistent selected look.
 * The DIALER tab instead shows one of two pad-board states kept in padBoardVisible. Each item can
 * also hold the Fragment for its tab, which the caller sets and reads.
 */
package com.obvetro.mythcall.ui.home;

import android.support.annotation.NonNull;

import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;


public class HomeTabItem extends FrameLayout {

    private HomeActivity activity;

    private HomeTabType type;
    private boolean selected = false;

    /**
     * Tint used to build the icon selectors; it starts as the current base color and is replaced
     * by updateTint.
     */
    private int tintColor;
    /**
     * Kept so that a later setIconAndTv on the DIALER tab redraws the same pad-board state instead
     * of resetting it.
     */
    private boolean padBoardVisible = true;   //默认是可见的

    private final ImageView icon;
    private final TextView label;
    /**
     * Not created here; it stays null until setFragment is called.
     */
    private Fragment fragment;

    public HomeTabItem(@NonNull HomeActivity activity, LayoutInflater inflater, HomeTabType type) {
        super(activity);
        this.activity = activity;
        this.type = type;
        this.tintColor = UiStyleUtils.getCurrentBaseColor(activity);

        // Inflating with this view as root attaches the layout's children to this FrameLayout, so
        // the findViewById calls below can find iv and tv.
        inflater.inflate(R.layout.view_home_tab_item, this);
        icon = (ImageView) findViewById(R.id.iv);
        label = (TextView) findViewById(R.id.tv);

        setIconAndTv(type);
    }

    /**
     * Rebuilds with the type argument, not the stored type field, so getType() keeps returning the
     * constructor's type whatever is passed here.
     */
    public void updateTint(int color, HomeTabType type) {
        this.tintColor = color;
        setIconAndTv(type);
    }

    public void setIconAndTv(HomeTabType type) {
        switch (type) {
            case PHONEBOOK:
                // Builds a StateListDrawable from the normal and selected tab images with the
                // current tint; setSelect later flips the icon's selected state to switch between
                // them.
                StateListDrawable contactDrawable = UiStyleUtils.createImageSelector(activity, 0, tintColor,
                        R.drawable.tab_contact, R.drawable.tab_contact_selected);
                icon.setImageDrawable(contactDrawable);
                label.setText(activity.getString(R.string.tab_contact));
                break;
            case FIND:
                StateListDrawable findDrawable = UiStyleUtils.createImageSelector(activity, 0, tintColor,
                        R.drawable.tab_find, R.drawable.tab_find_selected);
                icon.setImageDrawable(findDrawable);
                label.setText(activity.getString(R.string.tab_find));
                break;
            case WO:
                StateListDrawable woDrawable = UiStyleUtils.createImageSelector(activity, 0, tintColor,
                        R.drawable.tab_wo, R.drawable.tab_wo_selected);
                icon.setImageDrawable(woDrawable);
                label.setText(activity.getString(R.string.tab_me));
                break;

            case DIALER:
                // DIALER has no fixed icon; it redraws whichever pad-board state was last set.
                setPadBoardVisible(padBoardVisible);
                break;
        }
        // Reapplied after every redraw so that the new drawable and the label color match the
        // stored selection.
        setSelect(selected);
    }

    /**
     * Each branch passes the same drawable for both states, so the icon looks the same selected or
     * not; only the label text and its color differ.
     */
    public void setPadBoardVisible(boolean visible) {
        if (visible) {
            padBoardVisible = true;

            StateListDrawable drawable = UiStyleUtils.createImageSelector(activity, 0, tintColor,
                    R.drawable.tab_dialboard_open_selected, R.drawable.tab_dialboard_open_selected);
            icon.setImageDrawable(drawable);
            label.setText(activity.getString(R.string.tab_dialer1));
        } else {
            padBoardVisible = false;

            StateListDrawable drawable = UiStyleUtils.createImageSelector(activity, 0, tintColor,
                    R.drawable.tab_dialboard_close_selected, R.drawable.tab_dialboard_close_selected);
            icon.setImageDrawable(drawable);
            label.setText(activity.getString(R.string.tab_dialer2));
        }
    }

    public void setSelect(boolean isSelect) {
        // The selected label color is read fresh here rather than taken from tintColor, so it
        // follows the current base color even if updateTint was never called.
        final int baseColor = UiStyleUtils.getCurrentBaseColor(activity);

        this.selected = isSelect;
        icon.setSelected(isSelect);
        if (isSelect) {
            label.setTextColor(baseColor);
        } else {
            // Unselected labels use a fixed opaque grey given in ARGB form.
            label.setTextColor(0xff999999);
        }
    }

    public void release() {
    }

    public boolean isTabSelected() {
        return selected;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public HomeTabType getType() {
        return type;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
