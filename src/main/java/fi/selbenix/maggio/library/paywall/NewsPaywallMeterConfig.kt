package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

/**
 * The metered paywall of the app config: how many free articles a calendar period ("day", "week"
 * or "month") gives, who may use them, and the meter texts. The state text's "{{remaining}}" and
 * "{{total}}" are replaced by the counts.
 */
class NewsPaywallMeterConfig(
    @SerializedName("free_articles_per_period") private val freeArticlesPerPeriodValue: Int?,
    @SerializedName("period") private val periodValue: String?,
    @SerializedName("required_entitlements") private val requiredEntitlementsValue: List<String>?,
    @SerializedName("show_full_paywall_when_all_articles_used") val showFullPaywallWhenAllArticlesUsed: Boolean,
    @SerializedName("hide_meter_strip") val hideMeterStrip: Boolean,
    @SerializedName("auto_consume_metered_access_on_article_appear") val autoConsumeMeteredAccessOnArticleAppear: Boolean,
    @SerializedName("get_access_text") val getAccessText: String?,
    @SerializedName("remaining_free_articles_text") private val remainingFreeArticlesTextValue: String?,
) {
    val freeArticlesPerPeriod: Int
        get() = freeArticlesPerPeriodValue ?: 0

    val period: String
        get() = periodValue ?: "month"

    val requiredEntitlements: List<String>
        get() = requiredEntitlementsValue.orEmpty()

    val remainingFreeArticlesText: String
        get() = remainingFreeArticlesTextValue ?: "{{remaining}} / {{total}}"
}
