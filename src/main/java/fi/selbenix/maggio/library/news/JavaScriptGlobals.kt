package fi.selbenix.maggio.library.news

/** `console` in the app's scripts. */
interface Console {
    fun log(vararg arguments: Any?)
}

/** `sharedState` in the app's scripts: string values kept in the app's shared state storage. */
interface SharedStateAccess {
    fun setString(key: String, value: String)
    fun getString(key: String): String?
    fun removeValue(key: String)
    fun keys(): Array<String>
}

/** `UUID` in the app's scripts. */
interface UUIDFactory {
    fun make(): String
}

/** `blueConic` in the development screen's scripts: what the host activity tells of the module. */
interface BlueConicAccess {
    fun activityName(): String
}
