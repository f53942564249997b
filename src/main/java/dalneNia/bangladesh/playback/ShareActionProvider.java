package dalneNia.bangladesh.playback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The action bar's share item: its sub-menu lists the apps that handle the share intent, the most
 * chosen first (ChooserHistoryModel), and starts the one picked. a(String) names the history file,
 * a(Intent) sets the share intent. Screens share one model per history file, so each provider hands
 * its own intent to the model before it lists or starts an app.
 */
public class ShareActionProvider extends ActionProvider {
    private final Context context;
    private String historyFileName = "share_history.xml";
    private Intent shareIntent;

    private final MenuItem.OnMenuItemClickListener chooseListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ChooserHistoryModel model = ChooserHistoryModel.getInstance(context, historyFileName);
            model.setIntent(shareIntent);
            Intent launch = model.chooseActivity(item.getItemId());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
            return true;
        }
    };

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public void a(String shareHistoryFileName) {
        historyFileName = shareHistoryFileName;
    }

    public void a(Intent shareIntent) {
        this.shareIntent = shareIntent;
        ChooserHistoryModel.getInstance(context, historyFileName).setIntent(shareIntent);
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        ChooserHistoryModel model = ChooserHistoryModel.getInstance(context, historyFileName);
        model.setIntent(shareIntent);
        PackageManager packageManager = context.getPackageManager();
        for (int i = 0; i < model.getActivityCount(); i++) {
            ResolveInfo activity = model.getActivityAt(i);
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(chooseListener);
        }
    }
}
