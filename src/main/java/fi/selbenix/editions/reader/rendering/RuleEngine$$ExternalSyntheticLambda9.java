package fi.selbenix.editions.reader.rendering;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * A Runnable whose target is chosen by classId. For 0 it calls operationDidFinish, which must run
 * on the internal queue.
 */
public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda9 implements Runnable {
    public final int classId;
    public final Object receiver;
    public final Object argument;

    public RuleEngine$$ExternalSyntheticLambda9(Object receiver, int classId, Object argument) {
        this.classId = classId;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any classId other than 0 reaches the FirebaseMessaging call, and the casts must match.
        switch (this.classId) {
            case 0:
                ((RuleEngine) this.receiver).operationDidFinish((Operation) this.argument);
                return;
            default:
                FirebaseMessaging.$r8$lambda$sRTQDUo8PdoFIDm06ei3uuP1vSc((FirebaseMessaging) this.receiver, (TaskCompletionSource) this.argument);
                return;
        }
    }
}
