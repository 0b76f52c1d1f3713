package fi.selbenix.editions

/**
 * The products of the catalogue. Nothing in the app reads them yet, so it has no members.
 */
public interface EditionProductsProvider
