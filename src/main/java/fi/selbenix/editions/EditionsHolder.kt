package fi.selbenix.editions

/**
 * The one Editions instance of the process, set when it is created.
 */
public object EditionsHolder {
    public var instance: Editions? = null
}
