/*
 * Shows and hides one shared toolbar progress bar held in a static field.
 */
package com.alredex.common.util;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.alredex.clipsmsgreaderplus.R;

public class ToolbarProgress {
    public static ProgressBar progressBar;

    public static void showProgress() {
        if (!progressBar.isShown()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before showProgress or hideProgress, which otherwise fail on a null field. It looks
     * up the bar in the given activity and starts it hidden.
     */
    public static void attachProgressBar(Activity activity) {
        progressBar = (ProgressBar)activity.findViewById(R.id.toolbar_progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    public static void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public ToolbarProgress() {
    }
}
