package fi.selbenix.editions.reader.model

import fi.selbenix.common.Orientation

/**
 * A page as laid out in one screen orientation.
 */
class PageOrientation(val page: Page, val orientation: Orientation)
