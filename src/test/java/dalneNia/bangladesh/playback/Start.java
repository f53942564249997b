package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host part: starts the app as the phone's launcher does (the manifest's MAIN/LAUNCHER activity),
 * runs its services, prints the texts on screen and saves target/screen.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = launch();
        print(activity.getWindow().getDecorView());
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }

    /** Starts the launcher activity and lets the app settle: services, worker threads, images. */
    static Activity launch() throws InterruptedException {
        Device.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Dashboard_000.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the device until the app is idle, giving worker threads time to finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Device.idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the home screen's cell of a screen, as a user does, and runs the screen it starts. */
    static <T extends Activity> ActivityController<T> openFromHome(Activity home, Class<T> screen)
            throws InterruptedException {
        GridView grid = home.findViewById(R.id.gridview);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(screen.getName());
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        settle();
        return controller;
    }

    /** The options menu that the window shows (SherlockActivity's menu is not Robolectric's). */
    static Menu optionsMenu(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Picks an item of the options menu (a sub-menu's item: its parent first). */
    static void menu(Activity activity, int... ids) throws InterruptedException {
        Menu menu = optionsMenu(activity);
        for (int id : ids) {
            menu.performIdentifierAction(id, 0);
            menu = menu.findItem(id).hasSubMenu() ? menu.findItem(id).getSubMenu() : menu;
        }
        settle();
    }

    /** Taps a view of the screen and lets the app settle. */
    static void tap(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Lets the player run for a while: the main looper's clock moves on. */
    static void playFor(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource id of the picture an ImageView of the screen shows. */
    static int drawable(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The shown track info dialog's text of a field, or null when the field is hidden. */
    static String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The text of one view (by id) of each shown row of the list, each followed by '|'. */
    static String rows(ListView list, int id) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    /** Long-presses a row and picks the context menu's item with this title (null: none); its items. */
    static List<String> contextMenu(ListActivity screen, int row, String title) throws Exception {
        screen.getListView().getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        if (title != null) {
            assertTrue(title + " in " + titles, titles.contains(title));
            items.performItemClick(null, titles.indexOf(title), titles.indexOf(title));
            settle();
        }
        return titles;
    }

    /** The bytes of the sound set as the phone's default of this type. */
    static byte[] soundBytes(Context context, int type) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
