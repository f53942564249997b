/*
 * Launches the home screen through Start and checks its grid, its store cell and its Share
 * sub-menu. Store and share targets are faked by registering activities and intent filters with
 * the shadow package manager. Each tap is read back as the next activity the application started.
 * Share history lives in a static MODELS map on ChooserHistoryModel, which the ranking test clears
 * so that earlier launches in the same process cannot affect the order.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** A screen tall enough for the grid to show every entry. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void startsWithTitleAndOneCellPerEntry() throws Exception {
        Activity activity = Start.launch();
        // Checks the action bar title, then one cell per entry of the titles array in order, each
        // with a top drawable (index 1 of the compound drawables).
        assertEquals("Playback", ((Dashboard_000) activity).getSupportActionBar().getTitle());
        GridView grid = activity.findViewById(R.id.gridview);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            assertEquals(titles[i], cell.getText().toString());
            assertNotNull("image of cell " + i, cell.getCompoundDrawables()[1]);
        }
    }

    private static Intent tapStoreCell(String manufacturer) throws Exception {
        // Build.MANUFACTURER is a static final field, so it is set by reflection before launch;
        // the store link chosen depends on it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        Activity activity = Start.launch();
        GridView grid = activity.findViewById(R.id.gridview);
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // The cell's position comes from the classes array, so a reordered grid still finds the
        // store cell.
        int position = java.util.Arrays.asList(classes).indexOf(Market26898.class.getName());
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void storeCellOpensTheStoreOrTheWebPage() throws Exception {
        String sublink = "details?id=dalneNia.bangladesh.playback";
        // With no app handling market links, the Google case falls back to the web page.
        assertEquals("http://play.google.com/store/apps/" + sublink, tapStoreCell("Google").getDataString());

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        // Registers a store activity for VIEW intents with the market scheme; after that the same
        // tap opens a market link.
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(store, filter);
        assertEquals("market://" + sublink, tapStoreCell("Google").getDataString());
        // Other manufacturers get their own store links; the Samsung case is passed in lowercase.
        assertEquals("http://www.amazon.com/gp/mas/dl/dalneNia.bangladesh.playback",
                tapStoreCell("Amazon").getDataString());
        assertEquals("samsungapps://ProductDetail/dalneNia.bangladesh.playback",
                tapStoreCell("samsung").getDataString());
    }

    @Test
    public void shareRanksTheMostChosenAppFirst() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Two apps that accept plain-text sends, so the Share sub-menu has two entries to rank.
        for (String app : new String[] {"com.example.mail", "com.example.chat"}) {
            ComponentName component = new ComponentName(app, app + ".Send");
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            pm.addIntentFilterForActivity(component, filter);
        }
        // Clears the static history so that choices made in earlier tests in this process cannot
        // set the order.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ChooserHistoryModel.class, "MODELS").clear();
        Activity activity = Start.launch();
        Menu menu = Start.optionsMenu(activity);
        // Share is invoked before its sub-menu is read, here and in each round below.
        menu.performIdentifierAction(R.id.share, 0);
        SubMenu apps = menu.findItem(R.id.share).getSubMenu();
        // the app listed last is chosen twice
        String chosen = apps.getItem(apps.size() - 1).getTitle().toString();
        for (int i = 0; i < 2; i++) {
            menu.performIdentifierAction(R.id.share, 0);
            for (int j = 0; j < apps.size(); j++) {
                if (chosen.contentEquals(apps.getItem(j).getTitle())) {
                    apps.performIdentifierAction(apps.getItem(j).getItemId(), 0);
                    break;
                }
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The chosen entry's title is expected to equal the class name of the activity that
            // was started.
            assertEquals(chosen, started.getComponent().getClassName());
            Start.settle();
        }
        // the next time the app starts, the choices are read back from share_history.xml
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ChooserHistoryModel.class, "MODELS").clear();
        menu = Start.optionsMenu(Start.launch());
        menu.performIdentifierAction(R.id.share, 0);
        // The app chosen twice now heads the list.
        assertEquals(chosen, menu.findItem(R.id.share).getSubMenu().getItem(0).getTitle().toString());
    }

    /** Picks the only app of the window's Share sub-menu and returns the intent it starts. */
    private static Intent share(Activity activity) {
        Menu menu = Start.optionsMenu(activity);
        menu.performIdentifierAction(R.id.share, 0);
        SubMenu apps = menu.findItem(R.id.share).getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeShareKeepsTheStoreLinkAfterAPlaylistScreenShared() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(mail, filter);
        // Only this one app handles plain-text sends, so share() always picks it.
        Activity home = Start.launch();
        String storeLink = "http://play.google.com/store/apps/details?id=dalneNia.bangladesh.playback";
        assertEquals(storeLink, share(home).getStringExtra(Intent.EXTRA_TEXT));

        // Opening a playlist screen changes what that screen shares, but home must keep sharing
        // the store link before, between and after the screen's shares.
        ActivityController<Audio50856> screen = Start.openFromHome(home, Audio50856.class);
        assertEquals("Listening to Playback", share(screen.get()).getStringExtra(Intent.EXTRA_TEXT));
        Intent homeShare = share(home);
        assertEquals(storeLink, homeShare.getStringExtra(Intent.EXTRA_TEXT));
        // Home's share also carries the app name as its subject.
        assertEquals("Playback", homeShare.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listening to Playback", share(screen.get()).getStringExtra(Intent.EXTRA_TEXT));
        // Destroying the screen must not leave its text behind for the home screen.
        screen.pause().stop().destroy();
        assertEquals(storeLink, share(home).getStringExtra(Intent.EXTRA_TEXT));
    }
}
