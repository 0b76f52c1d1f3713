package fi.selbenix.editions.reader.rendering;

import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.ServerSideInsertedAdsMediaSource;

import fi.selbenix.maggio.library.news.News3000ListController;

import java.util.List;

/**
 * A Runnable whose target is chosen by classId. For 0 it calls downloadBeganInternal, which must
 * run on the RuleEngine internal queue.
 */
public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda10 implements Runnable {
    public final int classId;
    public final Object receiver;
    public final Object argument;

    public RuleEngine$$ExternalSyntheticLambda10(Object receiver, int classId, Object argument) {
        this.classId = classId;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // receiver and argument must have the types cast in the chosen case, or the cast throws
        // ClassCastException. Every classId other than 0 and 1 reaches the News3000ListController
        // call.
        switch (this.classId) {
            case 0:
                ((RuleEngine) this.receiver).downloadBeganInternal((String) this.argument);
                return;
            case 1:
                ServerSideInsertedAdsMediaSource.$r8$lambda$pzeQIOQrbVaCKE4CsjQ3nOQXFEc((ServerSideInsertedAdsMediaSource) this.receiver, (AdPlaybackState) this.argument);
                return;
            default:
                News3000ListController.$r8$lambda$FrsxgcSTHz_PVB8D33yMf1ZL3lo((News3000ListController) this.receiver, (List) this.argument);
                return;
        }
    }
}
