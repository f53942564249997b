package dalneNia.bangladesh.playback;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a model's saved choices (its history file in the app's files folder) and ranks the
 * activities again with them. A missing file leaves the history empty.
 */
final class LoadHistoryTask implements Runnable {
    private final ChooserHistoryModel model;

    LoadHistoryTask(ChooserHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List<ActivityTimeWeight> loaded = new ArrayList<>();
        try (FileInputStream in = model.context.openFileInput(model.historyFileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && SaveHistoryTask.RECORD.equals(parser.getName())) {
                    loaded.add(new ActivityTimeWeight(parser.getAttributeValue(null, "activity"),
                            Long.parseLong(parser.getAttributeValue(null, "time")),
                            Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                }
            }
        } catch (FileNotFoundException e) {
            return;
        } catch (Exception e) {
            android.util.Log.e(ChooserHistoryModel.TAG, "cannot read " + model.historyFileName, e);
            return;
        }
        synchronized (model.lock) {
            // Saved choices are older than any made since the model was created.
            model.historicalRecords.addAll(0, loaded);
            model.trimHistory();
        }
        model.handler.post(new Runnable() {
            @Override
            public void run() {
                model.refreshActivities();
            }
        });
    }
}
