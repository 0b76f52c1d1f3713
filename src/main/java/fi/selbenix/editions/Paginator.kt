package fi.selbenix.editions

/**
 * Pages through the editions of a query, newest first. Each call of [next] answers the following
 * page on the main thread; an empty page means the end.
 */
public interface Paginator {
    public fun next(callback: (List<Edition>) -> Unit)
}
