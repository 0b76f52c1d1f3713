package fi.selbenix.maggio.library.event

/**
 * How the user moved to a page or screen; [value] is what analytics events carry.
 */
enum class Gesture(val value: String) {
    NONE("none"),
    TAP("tap"),
    LEFT_SWIPE("left_swipe"),
    RIGHT_SWIPE("right_swipe"),
}
