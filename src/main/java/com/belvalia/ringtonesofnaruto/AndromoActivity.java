/*
 * Gives every screen a common lifecycle. onCreate has the subclass inflate its layout through the
 * setContentView() hook, then hides or keeps the action bar and enables Up only when findParent
 * can load one of the names from getParentClassNamesArray. Pressing Up restarts that parent with
 * CLEAR_TOP and finishes the current screen. onPostCreate passes the theme's primary and accent
 * colours to onToolbarSwatchReady, and static helpers fill and collapse the rows of a track info
 * view for the screens' info dialogs.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the screens. onCreate calls the setContentView() hook and sets up the theme's action bar
 * (title, Up when a parent screen is reachable); once the subclass's onCreate has run,
 * onToolbarSwatchReady gets the bar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether one of an activity's parent classes (getParentClassNamesArray) exists in this app. */
    public static class ParentChecker {

        /** The theme name ("material") does not matter here. */
        public boolean isReachable(Activity activity, String theme) {
            // Anything that is not an AndromoActivity has no parent list to check, so it counts as
            // unreachable.
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout goes in first; the bar is looked up only after it is set.
        setContentView();
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar; the hide and Up
        // settings are then skipped.
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            // A top-level screen keeps the default empty parent list, so findParent returns null
            // and no Up arrow is shown.
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate and onStart, so the subclass's views
        // exist when the colours arrive.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary),
                ThemeUtils.getColor(this, R.attr.colorAccent));
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the menu set-up of a screen; this app adds no extra items (the screens pass false). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up button.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                // CLEAR_TOP returns to an existing instance of the parent and removes the screens
                // above it, instead of stacking a new copy; finish() also closes this screen when
                // the parent was not yet in the task.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up with no loadable parent, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** The first listed parent class that exists in this app, or null. */
    static Class<?> findParent(AndromoActivity activity) {
        // Example: with names x.A and x.B where only x.B exists, x.A throws ClassNotFoundException
        // and x.B is returned, so the array order is the priority.
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // The return sits inside the try, so the first name that loads wins and later
                    // names are never tried.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next one
                }
            }
        }
        return null;
    }

    /** Calls setContentView(layout) with the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the screens that Up may lead to (none for a top-level screen). */
    public String[] getParentClassNamesArray() {
        // A fresh empty array, so findParent's loop runs zero times and returns null.
        return new String[0];
    }

    protected boolean isParentReachable() {
        // The class lookup runs again on every call; the result is not stored.
        return findParent(this) != null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the bar's colours are known (-1: none), after the subclass's onCreate. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Called when an ad has loaded late; the screen then lays its ads out again. */
    public void onDelayedAdLoad() {
    }

    // Hooks with no effect here: the app has no analytics and no custom window colour.

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of failing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Sets the title row of a track info view (audio_track_info); with no view, nothing. */
    static void setTrackInfoTitle(View trackInfoView, CharSequence title) {
        // Both the view and the row lookup are checked for null, so a layout without title_text is
        // silently ignored.
        if (trackInfoView != null) {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) tv.setText(title);
        }
    }

    /** Hides the detail rows of a track info view; the screens' onPrepareDialog shows those with text. */
    static void hideTrackInfoRows(View trackInfoView) {
        if (trackInfoView != null) {
            // The heading, line and text of each detail are listed together, so each whole row
            // collapses at once.
            int[] rows = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                    R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
                    R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    R.id.description_heading, R.id.description_line, R.id.description_text};
            for (int row : rows) {
                View v = trackInfoView.findViewById(row);
                // GONE rather than INVISIBLE, so collapsed rows take no space; an id missing from
                // the layout is skipped.
                if (v != null) v.setVisibility(View.GONE);
            }
        }
    }
}
