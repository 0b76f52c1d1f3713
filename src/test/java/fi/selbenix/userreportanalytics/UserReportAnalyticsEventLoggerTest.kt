package fi.selbenix.userreportanalytics

import com.audienceproject.userreport.UserReport
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class UserReportAnalyticsEventLoggerTest {

    @Test
    fun aSpecWithAConsentKeyTracksOnlyWhileTheKeyIsConsentedTo() {
        val views = mutableListOf<String?>()
        val userReport = object : UserReport(RuntimeEnvironment.getApplication(), "publisher", "media", true) {
            override fun trackScreenView() {
                views.add(null)
            }

            override fun trackSectionScreenView(sectionId: String) {
                views.add(sectionId)
            }
        }
        val accepted = mutableListOf<String>()
        val consent = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PrivacyPolicyConsentInterface::class.java)) { _, method, args ->
            if (method.name == "hasPrivacyConsentForKey") args[0] in accepted else null
        } as PrivacyPolicyConsentInterface
        val specs = listOf(EventSpec(listOf("Article: page view"), "analytics"), EventSpec(listOf("Section front: Open"), null))
        val logger = UserReportAnalyticsEventLogger(userReport, true, specs, mapOf("news" to "section-news"), consent, null)

        logger.onEvent(Event.create("Article: page view"))
        logger.onEvent(Event.create("Section front: Open").withAttribute("ProductTag", "news"))
        assertEquals(listOf<String?>("section-news"), views)

        accepted.add("analytics")
        logger.onEvent(Event.create("Article: page view"))
        assertEquals(listOf("section-news", null), views)
    }
}
