/*
 * Copies the model's historical records under its lock, then writes them as XML to the model's
 * history file, replacing the previous file. Each record becomes one historical-record element
 * with its activity component, time and weight as attributes. Any failure is only logged, so the
 * caller never sees an error.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a model's choices to its history file in the app's files folder.
 */
final class SaveHistoryTask implements Runnable {
    static final String RECORD = "historical-record";
    private final ChooserHistoryModel model;

    SaveHistoryTask(ChooserHistoryModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List<ActivityTimeWeight> records;
        // The copy is taken under model.lock so that the file write, which can be slow, runs
        // without holding the lock while other code changes the list.
        synchronized (model.lock) {
            records = new ArrayList<>(model.historicalRecords);
        }
        try (FileOutputStream out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");
            for (ActivityTimeWeight record : records) {
                serializer.startTag(null, RECORD);
                serializer.attribute(null, "activity", record.component.flattenToString());
                serializer.attribute(null, "time", String.valueOf(record.time));
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, RECORD);
            }
            serializer.endTag(null, "historical-records");
            serializer.endDocument();
        } catch (Exception e) {
            android.util.Log.e(ChooserHistoryModel.TAG, "cannot write " + model.historyFileName, e);
        }
    }
}
