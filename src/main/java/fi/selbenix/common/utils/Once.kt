package fi.selbenix.common.utils

/**
 * Runs only the first block it is given.
 */
class Once {
    private var done = false

    fun run(block: Runnable) {
        if (!done) {
            done = true
            block.run()
        }
    }
}
