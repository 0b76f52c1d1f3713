/*
 * LoginStateProvider calls this with the new sign-in state only on changes.
 */
package fi.selbenix.maggio.library.login

interface LoginStateListener {
    fun onLoginStateChanged(isLoggedIn: Boolean)
}
