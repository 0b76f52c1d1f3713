package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import io.reactivex.Single

data class AppSetInfo(val identifier: String)

object AppSetIdProvider {
    /**
     * The app set id from Google Play services; fails when they can't give one.
     */
    fun appSetIdentifier(context: Context): Single<AppSetInfo> = Single.create { emitter ->
        AppSet.getClient(context).appSetIdInfo
            .addOnSuccessListener { emitter.onSuccess(AppSetInfo(it.id)) }
            .addOnFailureListener { emitter.onError(it) }
    }
}
