package fi.selbenix.maggio.library

import androidx.media3.extractor.text.CuesWithTiming
import com.google.common.base.Function
import fi.selbenix.common.Log

/**
 * One instance serves both as a Guava Function and as a log message source.
 */
class CueDurationFunction : Function<Any?, Any?>, Log.LogMessage {
    override fun apply(input: Any?): Any? {
        // Input must be a CuesWithTiming; any other value, including null, throws.
        return (input as CuesWithTiming).durationUs
    }

    override fun message(): String {
        return StandaloneApp.`$r8$lambda$vmtXQZuOYUQP1iLPMyd6nbb0_QY`()
    }
}
