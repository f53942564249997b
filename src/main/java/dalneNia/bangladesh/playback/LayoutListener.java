package dalneNia.bangladesh.playback;

import android.view.ViewTreeObserver;
import android.widget.GridView;

/**
 * Runs once after the home screen's layout and lets the grid fit as many columns as its width
 * takes.
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Dashboard_000 activity;

    LayoutListener(Dashboard_000 activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        GridView gridView = (GridView) activity.findViewById(R.id.gridview);
        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        gridView.setNumColumns(GridView.AUTO_FIT);
    }
}
