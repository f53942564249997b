package dalneNia.bangladesh.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and options menu work that the screens share.
 */
public final class MenuHelper {
    private MenuHelper() {
    }

    public static void configureActionBar(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public static void setActionBarTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** The navigation entry that is selected when no style was chosen. */
    public static int resolveDefaultIndex(Activity activity) {
        return 0;
    }

    public static void applyDefaultActivity(Activity activity, ActionBar actionBar, int index) {
        actionBar.setTitle(activity.getTitle());
        restoreDefaultActivity(actionBar, index);
    }

    public static void restoreDefaultActivity(ActionBar actionBar, int index) {
        if (index >= 0 && index < actionBar.getNavigationItemCount()) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    /** The screens share no menu items beyond their own menus. */
    public static void inflateMenuItems(MenuInflater inflater, Menu menu) {
    }

    /** Home (up) goes back to the home screen. */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        Intent up = item.getItemId() == android.R.id.home ? getUpTarget(activity) : null;
        if (up == null) {
            return false;
        }
        activity.startActivity(up);
        return true;
    }

    /** The app's name, as share texts name it when no track is playing; the same for every entry. */
    public static String getAppName(Context context, int index) {
        return context.getString(R.string.app_name);
    }

    /** The title of the home screen's entry at index. */
    public static String getActivityTitle(Context context, int index) {
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }

    /** The screen that up leads to: the home screen, from every other screen. */
    public static Intent getUpTarget(Activity activity) {
        return activity instanceof Dashboard_000 ? null : Dashboard_000.createIntent(activity);
    }
}
