/*
 * The loading spinner of the live screen's layout; the screen hides it once the player is prepared.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class PlayerProgressBar extends ProgressBar {

    public PlayerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
