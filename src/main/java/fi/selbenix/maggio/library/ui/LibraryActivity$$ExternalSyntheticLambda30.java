package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One Function1 whose behaviour is chosen by switching_field, with f$0 as the target.
 */
public final class LibraryActivity$$ExternalSyntheticLambda30 implements Function1 {
    public final int switching_field;
    public final Object f$0;

    public LibraryActivity$$ExternalSyntheticLambda30(int i, Object obj) {
        this.switching_field = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // For 0, f$0 must be a LibraryActivity and obj an RSS URL String. For any other value, f$0
        // must be a LocalNews3000Fragment and obj a Unit.
        switch (this.switching_field) {
            case 0:
                ((LibraryActivity) this.f$0).openPodcastEpisode((String) obj);
                return Unit.INSTANCE;
            default:
                return LocalNews3000Fragment.$r8$lambda$rbdLU_LEzNexVffBTnIcHoZy9_Y((LocalNews3000Fragment) this.f$0, (Unit) obj);
        }
    }
}
