package fi.selbenix.common;

import androidx.annotation.NonNull;

import kotlinx.coroutines.AwaitKt;
import kotlinx.coroutines.CoroutineScope;

public final class Scopes {

    /**
     * Created once when the class loads and shared by all callers; nothing here cancels it.
     */
    @NonNull
    private static final CoroutineScope main = AwaitKt.MainScope();

    @NonNull
    public static final Scopes INSTANCE = new Scopes();

    private Scopes() {
    }

    @NonNull
    public final CoroutineScope getMain() {
        return main;
    }
}
