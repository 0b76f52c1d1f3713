/*
 * Holds one shared main-dispatcher coroutine scope, created once when the class loads; the class
 * itself cannot be instantiated.
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineScope;

public final class Scopes {

    @NonNull
    public static final CoroutineScope main = CoroutineScopeKt.MainScope();

    private Scopes() {
    }
}
