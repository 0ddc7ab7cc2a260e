/*
 * Base activity that runs the subclass's access check first in onCreate and finishes at once when
 * it fails, so setupContentView runs only for allowed screens. setupToolbar and finishOptionsMenu
 * are helpers for subclasses, while applyColors and refreshAds do nothing here.
 */
package com.talvebex.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: checks access, sets the content view and the toolbar, and leaves
 * colors, ads and the screen's names to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen may open for its access type. "none" is the only type this app
     * uses, and it needs nothing.
     */
    static class AccessChecker {
        boolean isAllowed(Activity activity, String accessType) {
            // Comparing from the literal side makes a null accessType give false instead of
            // throwing.
            return "none".equals(accessType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAccessAllowed()) {
            finish();
            // Returning after finish keeps setupContentView from running on an activity that is
            // already closing.
            return;
        }
        setupContentView();
    }

    // Makes the layout's toolbar the action bar, titled with titleResId.
    protected void setupToolbar(int titleResId) {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without an R.id.toolbar view keeps the theme's action bar, and the title is
        // still set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setTitle(titleResId);
    }

    protected boolean finishOptionsMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // A color of -1 leaves that color unchanged.
    protected void applyColors(int backgroundColor, int foregroundColor) {
    }

    public void refreshAds() {
    }

    protected abstract boolean isAccessAllowed();

    protected abstract void setupContentView();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();
}
