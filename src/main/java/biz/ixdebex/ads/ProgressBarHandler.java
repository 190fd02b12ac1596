/*
 * Creates an indeterminate spinner centred in a full-size RelativeLayout overlay. A large spinner
 * goes on the activity's root view and a small one on a given panel. Both constructors leave it
 * hidden until show is called.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ProgressBarHandler {
    private ProgressBar mProgressBar;

    public ProgressBarHandler(Context context) {
    	// The context must be an Activity, or the cast throws ClassCastException.
    	Activity act = (Activity) context;
    	// getRootView returns the window's top-level view, so the overlay spans the whole window.
    	ViewGroup rootView = (ViewGroup) act.findViewById(android.R.id.content).getRootView();
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mProgressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = 
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT
			);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(mProgressBar);

        rootView.addView(
    		layout, 
    		params
		);
        hide();
    }
    public ProgressBarHandler(ViewGroup panel, Context context) {
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = 
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT
			);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(mProgressBar);

        panel.addView(
    		layout, 
    		params
		);
        hide();
    }

    public void show() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.bringToFront();
    }

    public void hide() {
        // INVISIBLE keeps the overlay in the hierarchy, so show can reuse it.
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}
