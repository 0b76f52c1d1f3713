/*
 * Function environment whose signed-in state is queried from the provider at every read.
 */
package fi.selbenix.maggio.library.n3k

import java.util.Locale

data class LiveFunctionEnvironment(
    val userIsSignedInProvider: UserIsSignedInProvider,
    override val locale: Locale
) : FunctionEnvironment {
    override val isSignedIn: Boolean get() = userIsSignedInProvider.isSignedIn()
}
