/*
 * Slides a footer view down out of sight in step with how far the AppBarLayout above it has moved
 * up, using the ratio of the app bar's Y position to the declared height of its first child, a
 * Toolbar.
 */
package audiorec.com.gui.playback;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import audiorec.com.gui.bussinessLogic.core.UserSession;

public class ScrollingPlaylistFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    private View footerView;

    /**
     * Returns true only for an AppBarLayout, so the footer is tied to the app bar and to no other
     * sibling.
     */
    @Override
    public boolean b(CoordinatorLayout parent, View child, View dependency) {
        return (dependency instanceof AppBarLayout);
    }

    @Override
    public boolean c(CoordinatorLayout parent, View child, View dependency) {

        if (dependency instanceof AppBarLayout) {

            int bottomMargin = ((RelativeLayout.LayoutParams) footerView.getLayoutParams()).bottomMargin;
            int footerHeight = footerView.getHeight() + bottomMargin;
            AppBarLayout.a toolbarParams = (AppBarLayout.a) ((Toolbar) ((AppBarLayout) dependency).getChildAt(0)).getLayoutParams();

            float toolbarHeight = toolbarParams.height;
            // With the app bar at Y -28 and a toolbar 56 high, offset is -0.5; a footer 48 high
            // with an 8 margin then gets translation -0.5 * -56 = 28, half of its height.
            float offset = dependency.getY() / toolbarHeight;
            float currentTranslationPosition = footerView.getTranslationY();
            float newTranslationPosition = offset * -footerHeight;

            // A locked footer that is fully shown (translation 0) stays put, but one already
            // partly moved keeps following the app bar.
            if (!UserSession.getInstance().isFooterLocked() || currentTranslationPosition != 0) {

                footerView.setTranslationY(newTranslationPosition);
            }
        }
        return true;
    }
}
