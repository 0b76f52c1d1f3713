package fi.selbenix.editions

/**
 * Marks an entry point the host should not call directly: the app creates and initializes Editions
 * for it.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION)
public annotation class DiscouragedApi
