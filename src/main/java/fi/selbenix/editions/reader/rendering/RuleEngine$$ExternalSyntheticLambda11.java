package fi.selbenix.editions.reader.rendering;

import fi.selbenix.maggio.library.news.News3000ListController;
import fi.selbenix.maggio.library.news.NewsFeed;

/**
 * A Runnable whose target is chosen by classId. For 0 it calls addOperationInternal, which asserts
 * that it runs on the internal queue.
 */
public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda11 implements Runnable {
    public final int classId;
    public final Object receiver;
    public final Object argument;

    public RuleEngine$$ExternalSyntheticLambda11(Object receiver, int classId, Object argument) {
        this.classId = classId;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any classId other than 0 reaches the News3000ListController call, and the casts must
        // match.
        switch (this.classId) {
            case 0:
                ((RuleEngine) this.receiver).addOperationInternal((Operation) this.argument);
                return;
            default:
                News3000ListController.$r8$lambda$5Pwh7oPNB98881ZdjR6sgIRMJG8((News3000ListController) this.receiver, (NewsFeed) this.argument);
                return;
        }
    }
}
