package fi.selbenix.maggio.library

import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Test

/**
 * Loads Dependencies in a class loader that hides the parsely module, as in a build without it.
 * Skipped while Dependencies is not yet in the build.
 */
class DependenciesTest {
    private val name = "fi.selbenix.maggio.library.Dependencies"

    private inner class WithoutParsely(parent: ClassLoader) : ClassLoader(parent) {
        override fun loadClass(className: String, resolve: Boolean): Class<*> {
            if (className.startsWith("fi.selbenix.parsely.")) throw ClassNotFoundException(className)
            if (className != name) return super.loadClass(className, resolve)
            val bytes = parent.getResourceAsStream(className.replace('.', '/') + ".class")!!.readBytes()
            return defineClass(className, bytes, 0, bytes.size)
        }
    }

    @Test
    fun probesFindAStandInAndReportAnAbsentModule() {
        val parent = javaClass.classLoader!!
        assumeTrue(parent.getResource(name.replace('.', '/') + ".class") != null)
        val dependencies = Class.forName(name, true, WithoutParsely(parent))
        val instance = dependencies.getField("INSTANCE").get(null)
        fun has(module: String) = dependencies.getMethod("getHas$module").invoke(instance) as Boolean
        assertEquals(true, has("GoogleAds"))
        assertEquals(false, has("Parsely"))
        assertEquals(true, Class.forName(name).getMethod("getHasParsely").invoke(Class.forName(name).getField("INSTANCE").get(null)))
    }
}
