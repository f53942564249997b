/*
 * Shows a grid of buttons whose clicks launch other activities named in a string-array resource,
 * with matching titles from a parallel array. onCreate sets up the action bar in one of two modes
 * chosen by showDefaultHeader, sets the grid's column count and attaches the GridAdapter. The
 * adapter made there is refreshed in each onResume and released in onDestroy. Each lifecycle
 * callback reports to ActivityHooks, and onStart/onStop open and close an Analytics screen.
 */
package dalneNia.bangladesh.playback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class Dashboard_000 extends SherlockActivity implements AdapterView.OnItemClickListener, ClassNamesSource {
    /**
     * Static, so every instance of this activity shares one helper; it is only consulted in the
     * custom-header branch of onCreate.
     */
    private static HomeAsUpHelper gridSettings = new HomeAsUpHelper();
    private ImageView backgroundImage;
    /**
     * -1 means no style chosen yet; onCreate replaces it with MenuHelper.resolveDefaultIndex, and
     * onStart passes it back to MenuHelper.
     */
    int actionBarStyle = -1; // this value is only used if showDefaultHeader is false
    private boolean showDefaultHeader = true; //If set to true, the default Android ActionBar heading will be displayed.
    private boolean rootViewEnabled = true;
    private boolean showShareMenu = true;

    private GridAdapter adapter = null;


    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance in the task come to the front, finishing
     * any activities above it, instead of stacking a new copy.
     */
    public static Intent createIntent(
            Context context
    ) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Same array that onItemClick indexes by grid position, so callers see the classes the
        // buttons launch.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    public int getClassNamesArrayResId() {
        return R.array.activity_000_classes;
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.notifyBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_000_layout);
        Analytics.initialize(this);
        // SDK_INT 10 and below covers only Android 2.3.x and earlier, so only those versions get
        // the slide transition.
        if (Build.VERSION.SDK_INT <= 10) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (showDefaultHeader) {
                MenuHelper.configureActionBar(actionBar, true, false);
                String title = getString(R.string.app_name);
                MenuHelper.setActionBarTitle(actionBar, title);
                actionBar.setHomeButtonEnabled(false);
            } else {
                // The style is resolved only once; a value set before onCreate is kept.
                if (actionBarStyle == -1) {
                    actionBarStyle = MenuHelper.resolveDefaultIndex(this);
                }
                boolean useHomeAsUp = gridSettings.shouldUseHomeAsUp(this, "button_grid");
                MenuHelper.configureActionBar(actionBar, false, useHomeAsUp);
                MenuHelper.applyDefaultActivity(this, actionBar, actionBarStyle);
            }
        }


        GridView gridView = (GridView) findViewById(R.id.gridview);
        if (gridView != null) {
            Resources resources = getResources();
            // With no Resources, the column count is left for LayoutListener to set after the grid
            // is laid out.
            if (resources != null) {
                gridView.setNumColumns(resources.getInteger(R.integer.dashboard_button_columns));
                String message = "columns are " + resources.getInteger(R.integer.dashboard_button_columns);
            } else {
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
            }
            adapter = new GridAdapter(this);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
        }
        if (rootViewEnabled) {
            ActivityHooks.attachRootView(this, (LinearLayout) findViewById(R.id.RootView));
        }
        ActivityThemer.applyTheme(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Only dialog id 0 is built here; any other id falls back to the superclass, which pairs
        // with the id 0 case in onPrepareDialog.
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        if (showShareMenu) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
                if (shareAction != null) {
                    // The share provider gets the history file name first and then the intent
                    // built by StoreUtils.
                    shareAction.a("share_history.xml");
                    shareAction.a(StoreUtils.createShareIntent(this));
                }
            }
        }
        // MenuHelper's items are added whether or not the share menu was inflated.
        MenuHelper.inflateMenuItems(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.notifyDestroy(this);
        super.onDestroy();
        // Releases the adapter made in onCreate after the superclass has torn down the activity.
        adapter.release();
        if (backgroundImage != null) {
            // Clears both drawable slots and the field so the view holds no image references after
            // destroy.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        String message = "onListItemClick: " + position;

        // Both arrays are indexed by the clicked position; for position 2, titles[2] labels the
        // launch of classNames[2].
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String title = titles[position];

        // A position past the end of the class list launches nothing.
        if (position < classNames.length) {
            ActivityLauncher.launchActivity(this, classNames[position], title);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // MenuHelper gets the first chance at the item; the superclass handles it only when
        // MenuHelper returns false.
        return MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityHooks.notifyPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 0:
                DialogFactory.prepareDialog(dialog);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, before hooks are notified, so the grid reflects any change made
        // while paused.
        adapter.refresh(this);
        ActivityHooks.notifyResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In custom-header mode the saved style is reapplied on every start, not just on create.
        if (!showDefaultHeader) {
            MenuHelper.restoreDefaultActivity(getSupportActionBar(), actionBarStyle);
        }
        ActivityHooks.notifyStart(this);
        String screenName = "Dashboard (Button Grid)";

        Analytics.trackScreen(this, screenName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHooks.notifyStop(this);
        // Closes the screen that onStart opened with trackScreen.
        Analytics.endScreen(this);
    }
}
