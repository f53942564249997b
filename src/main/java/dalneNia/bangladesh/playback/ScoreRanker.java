/*
 * Ranks candidate entries by their history. accept resets each candidate's weight to zero and
 * indexes candidates by package name. It then adds history record weights from the end of the list
 * backward, then sorts the candidates in place by their natural ordering.
 */
package dalneNia.bangladesh.playback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ScoreRanker implements ListPairCallback {
    final ChooserHistoryModel model;
    /**
     * Keyed by package name; when two candidates share a package, the later one replaces the
     * earlier, and only it gains history weight.
     */
    private final Map packageScores;

    private ScoreRanker(ChooserHistoryModel chooserModel) {
        model = chooserModel;
        packageScores = new HashMap();
    }

    /**
     * The byte argument is ignored; this constructor only delegates.
     */
    ScoreRanker(ChooserHistoryModel chooserModel, byte unused) {
        this(chooserModel);
    }

    @Override
    public final void accept(List pkgList, List historyList) {
        // Factor applied to the next matching record; for example, three matching records of
        // weight 2 add 2 + 1.9 + 1.805 = 5.705.
        float f = 1.0F;
        Map map = packageScores;
        map.clear();
        int i = pkgList.size();
        int j = 0;
        do {
            if (j >= i)
                break;
            WeightedResolveInfo info = (WeightedResolveInfo) pkgList.get(j);
            info.weight = 0.0F;
            map.put(info.resolveInfo.activityInfo.packageName, info);
            j++;
        } while (true);
        // walk the history from its end, each further record counting 5% less
        i = historyList.size() - 1;
        while (i >= 0) {
            ActivityTimeWeight record = (ActivityTimeWeight) historyList.get(i);
            WeightedResolveInfo info1 = (WeightedResolveInfo) map.get(record.component.getPackageName());
            // History records whose package has no candidate are skipped and do not shrink the
            // factor.
            if (info1 != null) {
                info1.weight = f * record.weight + info1.weight;
                f *= 0.95F;
            }
            i--;
        }
        // Sorting happens after every weight is final, using WeightedResolveInfo's own compareTo.
        Collections.sort(pkgList);
    }
}
