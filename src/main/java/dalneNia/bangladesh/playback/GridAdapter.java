/*
 * Supplies the home screen's grid cells. Titles come from a string array that is read at
 * construction and again on refresh. Each cell's top image is fetched through ImageLoaderCore by
 * its position. Each cell is tagged with its position, so an image that arrives after the view was
 * recycled is dropped. release frees the loader's typed array.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The home screen's cells: one per entry of activity_000_titles, each with its title and the
 * image of the same index in activity_000_images.
 */
final class GridAdapter extends BaseAdapter {
    private final ImageLoaderCore images;
    private String[] titles;

    GridAdapter(Context context) {
        images = new ImageLoaderCore(context, R.array.activity_000_images);
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
    }

    /**
     * Rereads the titles and tells the grid to redraw, while the image loader and its cache are
     * kept.
     */
    void refresh(Context context) {
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        notifyDataSetChanged();
    }

    void release() {
        images.release();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView cell = convertView instanceof TextView ? (TextView) convertView
                : new TextView(parent.getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setText(titles[position]);
        cell.setTag(position);
        // Clears any image left from the cell's previous position, so a recycled view shows none
        // until its own image loads.
        cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        final int wanted = position;
        images.load(position, new ImageListener() {
            @Override
            public void onImageLoaded(Drawable drawable) {
                // A recycled cell may show another position by now.
                if (Integer.valueOf(wanted).equals(cell.getTag())) {
                    cell.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
            }
        });
        return cell;
    }
}
