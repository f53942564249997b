/*
 * Keeps one model per history name, holding the activities that resolve an intent and a list of
 * past choices. getInstance creates or reuses a model and, on first use, schedules a load of the
 * saved history on a single background thread. Choosing an activity or setting a default appends a
 * record, trims the list, schedules a save and re-ranks the activities before notifying observers.
 * All mutable state is guarded by lock; the model registry is guarded by INSTANCE_LOCK.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable {
	/**
	 * Gets ".xml" appended unless empty or already ending in it: "share" becomes "share.xml".
	 */
	final String historyFileName;
	static final String TAG = ChooserHistoryModel.class.getSimpleName();
       private static final Object INSTANCE_LOCK = new Object();
       /**
        * Keyed by the raw name passed to getInstance, not by the normalised file name.
        */
       private static final Map MODELS = new HashMap();
       /**
        * One thread runs every load and save task, so they execute in submission order.
        */
       private static final Executor PERSIST_EXECUTOR = Executors.newSingleThreadExecutor();
       final Object lock = new Object();
       private final List activities = new ArrayList();
       private Intent intent;
       private ChooseListener listener;
       final List historicalRecords = new ArrayList();
       /**
        * Receives the activity list and a read-only view of the history in refreshActivities.
        */
       private ListPairCallback historyPersister = new ScoreRanker(this, (byte) 0);
       /**
        * Upper bound on kept records; trimHistory removes the oldest beyond it.
        */
       private int historySize = 50;
       /**
        * A load is scheduled only while readPending and historyChanged are both true; both start
        * true, so the first getInstance schedules it.
        */
       private boolean readPending = true;
       private boolean historyLoaded = false;
       boolean historyChanged = true;
       final Handler handler = new Handler();
	final Context context;


       private ChooserHistoryModel(final Context context, final String historyName) {
           this.context = context.getApplicationContext();
           if ((TextUtils.isEmpty(historyName)) || (historyName.endsWith(".xml"))) {
               this.historyFileName = historyName;
           } else {
               this.historyFileName = (historyName + ".xml");
           }
       }

       /**
        * Both locks are held while the load is scheduled, so two callers cannot schedule it twice
        * for one model. With an empty name nothing is loaded, yet historyLoaded is still set.
        */
       public static ChooserHistoryModel getInstance(final Context context, final String historyFile) {
           synchronized (INSTANCE_LOCK) {
               ChooserHistoryModel model = (ChooserHistoryModel) MODELS.get(historyFile);
               if (model == null) {
                   model = new ChooserHistoryModel(context, historyFile);
                   MODELS.put(historyFile, model);
               }
               // Start loading the saved history if it has not been read yet.
               synchronized (model.lock) {
                   if (model.readPending && model.historyChanged) {
                       model.readPending = false;
                       model.historyLoaded = true;
                       if (!TextUtils.isEmpty(model.historyFileName)) {
                           ChooserHistoryModel.PERSIST_EXECUTOR.execute(new LoadHistoryTask(model));
                       }
                   }
               }
               return model;
           }
       }

       /**
        * The nested synchronized on the same lock re-enters the monitor the thread already holds.
        * Order matters: trim before saving, so the file never holds more than historySize records,
        * and save before re-ranking.
        */
       private boolean addHistoricalRecord(final ActivityTimeWeight historicalRecord) {
           synchronized (lock) {
               final boolean added = historicalRecords.add(historicalRecord);
               if (added) {
                   historyChanged = true;
                   trimHistory();
                   synchronized (lock) {
                       if (!historyLoaded) {
                           // Reached only if no getInstance call set historyLoaded for this model.
                           throw new IllegalStateException("No preceding call to #readHistoricalData");
                       }
                       if (historyChanged) {
                           historyChanged = false;
                           readPending = true;
                           if (!TextUtils.isEmpty(historyFileName)) {
                               ChooserHistoryModel.PERSIST_EXECUTOR.execute(new SaveHistoryTask(ChooserHistoryModel.this));
                           }
                       }
                   }
                   refreshActivities();
               }
               return added;
           }
       }

       /**
        * Observers are notified only when ranking ran; with no activities or no ranker nothing
        * changes and nobody is told.
        */
       final void refreshActivities() {
           synchronized (lock) {
               if ((historyPersister != null) && (!activities.isEmpty())) {
                   final ListPairCallback historyPersister1 = historyPersister;
                   final List activities1 = activities;
                   final Intent intent1 = intent;
                   final List historicalRecords1 = historicalRecords;
                   historyPersister1.accept(activities1, Collections.unmodifiableList(historicalRecords1));
                   notifyChanged();
               }
           }
       }

      // Drop the oldest records beyond the history size.
      final void trimHistory() {
          final List historicalRecords = this.historicalRecords;
          final int historySize = historicalRecords.size() - this.historySize;
          if (historySize > 0) {
              this.historyChanged = true;
              for (int i = 0; i < historySize; ++i) {
                  historicalRecords.remove(0);
              }
          }
      }

      public final int getActivityCount() {
          synchronized (lock) {
              return activities.size();
          }
      }

      /**
       * Matches by reference, not by equals, and reads the list without taking the lock.
       */
      public final int indexOfActivity(final ResolveInfo resolveInfo) {
          final List activities = this.activities;
          for (int size = activities.size(), i = 0; i < size; ++i) {
              if (((WeightedResolveInfo) activities.get(i))
                   .resolveInfo == resolveInfo) {
                  return i;
              }
          }
          return -1;
      }

      public final ResolveInfo getActivityAt(final int position) {
          synchronized (lock) {
              return ((WeightedResolveInfo) activities.get(position)).resolveInfo;
           }
       }

	/**
	 * Passing the same Intent reference again keeps the current list. An empty result notifies
	 * observers directly, because refreshActivities skips an empty list.
	 */
	public final void setIntent(final Intent intent) {
		synchronized (this.lock) {
			if (this.intent != intent) {
				this.intent = intent;
				this.activities.clear();
				if (this.intent != null) {
					final List<ResolveInfo> resolveInfos = this.context.getPackageManager().queryIntentActivities(this.intent, 0);
					for (int resolveInfoCount = resolveInfos.size(), i = 0; i < resolveInfoCount; ++i) {
						final ResolveInfo resolveInfo = resolveInfos.get(i);
						this.activities.add(new WeightedResolveInfo(this, resolveInfo));
					}
					this.refreshActivities();
					if (this.activities.isEmpty()) {
						this.notifyChanged();
					}
				} else {
					this.notifyChanged();
				}
	   
			}
		}
	}
      
	public final void setListener(final ChooseListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds an explicit copy of the stored intent aimed at the chosen component. If the
	 * listener's onChoose returns true, null is returned and no history record is added.
	 */
	public final Intent chooseActivity(final int position) {
	final WeightedResolveInfo chosenActivity = (WeightedResolveInfo) this.activities.get(position);
	final ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);
	final Intent choiceIntent = new Intent(this.intent);
	choiceIntent.setComponent(chosenName);
	if (this.listener != null) {
		new Intent(choiceIntent);
		if (this.listener.onChoose()) {
			return null;
		}
	}
	// A plain choice is recorded with weight 1.0.
	this.addHistoricalRecord(new ActivityTimeWeight(chosenName, System.currentTimeMillis(), 1.0f));
	return choiceIntent;
	}

	public final ResolveInfo getDefaultActivity() {
		synchronized (this.lock) {
			if (!this.activities.isEmpty()) {
				return ((WeightedResolveInfo) this.activities.get(0)).resolveInfo;
			}
			return null;
		}
	}

	/**
	 * The record's weight lifts the chosen activity 5 above the current first one: first at 3.0
	 * and chosen at 1.0 give 3.0 − 1.0 + 5 = 7.0. Choosing position 0 itself gives 5.0.
	 */
	public final void setDefaultActivity(final int position) {
		final WeightedResolveInfo defaultActivity = (WeightedResolveInfo) activities.get(position);
		final WeightedResolveInfo lastActivity = (WeightedResolveInfo) activities.get(0);
		float weight;
		if (lastActivity != null) {
			weight = lastActivity.weight - defaultActivity.weight + 5.0f;
		}
		else weight = 1.0f;
		final ComponentName defaultName = new ComponentName(defaultActivity.resolveInfo.activityInfo.packageName, defaultActivity.resolveInfo.activityInfo.name);
		addHistoricalRecord(new ActivityTimeWeight(defaultName, System.currentTimeMillis(), weight));
	}
 }
