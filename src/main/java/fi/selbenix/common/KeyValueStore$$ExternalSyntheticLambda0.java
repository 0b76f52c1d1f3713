package fi.selbenix.common;

import com.google.android.exoplayer2.video.VideoRendererEventListener;

import org.json.JSONObject;

/**
 * A Runnable holding two objects; $r8$classId decides which call they are passed to.
 */
public final /* synthetic */ class KeyValueStore$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    /**
     * The argument order is first object, id, second object.
     */
    public /* synthetic */ KeyValueStore$$ExternalSyntheticLambda0(Object first, int classId, Object second) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            // Id 0 needs a KeyValueStore and a JSONObject; any other id needs an EventDispatcher
            // and an Exception, or the cast throws ClassCastException.
            case 0:
                KeyValueStore.$r8$lambda$21TtrJ6YElGbX_0PrFEzU5aZQL4((KeyValueStore) this.f$0, (JSONObject) this.f$1);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.$r8$lambda$96568J0Fdcvbx0u8UpfuRBlXxqw((VideoRendererEventListener.EventDispatcher) this.f$0, (Exception) this.f$1);
                return;
        }
    }
}
