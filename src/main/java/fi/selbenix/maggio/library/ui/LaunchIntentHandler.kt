/*
 * Builds the intent that restarts `LibraryActivity` in a fresh task from an incoming intent. It
 * copies known string extras and a notification description, which is either already present or
 * built from the string extras. A data URI is translated into the same extras by a
 * `UniversalLinkParser` made from the app config's script. A login-scheme link may instead restore
 * a saved article context. `KEY_SOURCE` records whether the launch came from a notification or a
 * universal link, and links nothing could interpret are passed on raw.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Holds an `IntentSource` value.
 */
const val KEY_SOURCE = "intent-source"
const val KEY_PODCAST_EPISODE_ID = "podcast-episode-id"
const val KEY_PODCAST_FEED_URL = "podcast-feed-url"
const val KEY_SAVED_ARTICLE_SOURCE = "saved-article-source"
const val KEY_TAB_ID = "tab-id"
const val KEY_UNHANDLED_UNIVERSAL_LINK = "unhandled-universal-link"
const val KEY_URL_FRAGMENT = "url-fragment"

const val KEY_SECTION_ASSET_NAME = "section-asset-name"
const val KEY_SECTION_URL_DATA = "section-url-data"
const val KEY_WEB_VIEW_ASSET_NAME = "web-view-asset-name"

/**
 * With a null intent, the result carries only the flags: no extras and no source.
 */
fun intentWithExtras(context: Context, intent: Intent?, config: AppConfig?): Intent {
	val data = Intent(context, LibraryActivity::class.java)
	// Clears any existing task, so the activity starts as the root of a new one.
	data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

	if (intent != null) {
		// An existing parcelable description is copied as is. Otherwise one is built from every
		// string extra. For example, extras {"title": "x", "count": 3} give the payload {"title":
		// "x"}, because `getStringExtra` yields null for non-string values. If `create` returns
		// null, no description is added.
		if (intent.hasExtra("notification_description")) {
			putParcelableExtra<NotificationAlertDescription>(data, "notification_description", intent)
		} else {
			val payload = intent.extras?.keySet().orEmpty().mapNotNull { key ->
				intent.getStringExtra(key)?.let { key to it }
			}.toMap()
			val alertDescription = NotificationAlertDescription.create(payload)

			if (alertDescription != null) {
				data.putExtra("notification_description", alertDescription)
			}
		}
		// Plain extras are copied before the link is parsed, so a parsed value overwrites the same
		// key.
		putStringExtra(data, "external-browser-url", intent)
		putStringExtra(data, "publisher-item-id", intent)
		putStringExtra(data, KEY_TAB_ID, intent)
		putStringExtra(data, "issue-guid", intent)

		putStringExtra(data, "issue-title", intent)
		putStringExtra(data, "issue-product-tag", intent)
		putStringExtra(data, "issue-page", intent)

		putStringExtra(data, KEY_SECTION_ASSET_NAME, intent)
		putStringExtra(data, KEY_WEB_VIEW_ASSET_NAME, intent)
		putStringExtra(data, KEY_URL_FRAGMENT, intent)
		putStringExtra(data, KEY_PODCAST_FEED_URL, intent)
		putStringExtra(data, KEY_PODCAST_EPISODE_ID, intent)
		// A push's task id, by which LibraryActivity reports the tap of a push with no target.
		putStringExtra(data, "task_id", intent)

		// Default source; the universal link branches below overwrite it with UNIVERSAL_LINK, and a
		// login return with a saved article source drops it.
		data.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)

		// Check for universal link
		val uri = intent.data
		if (uri != null) {
			Log.debug("found universal link $uri")

			var handled = false

			// Without parser script, the link can only match the login scheme or end up unhandled.
			val parserJs = config?.newsConfig?.universalLinkParserJs
			if (parserJs != null) {
				val parser = UniversalLinkParser(parserJs)
				// Each branch writes to the keys used by plain extras, so the activity reads one
				// set of keys for both kinds of launch.
				when (val result = parser.parse(uri.toString())) {
					is UniversalLinkParserResult.Article -> {
						Log.debug("Article ID found: ${result.id}")
						data.putExtra("publisher-item-id", result.id)
						handled = true
					}

					is UniversalLinkParserResult.SectionAsset -> {
						data.putExtra(KEY_SECTION_ASSET_NAME, result.name)
						handled = true
					}

					is UniversalLinkParserResult.SectionFront -> {
						data.putExtra(KEY_TAB_ID, result.tabId)
						handled = true
					}

					is UniversalLinkParserResult.SectionFrontUrl -> {
						data.putExtra(KEY_SECTION_URL_DATA, result)
						handled = true
					}

					is UniversalLinkParserResult.Edition.Id -> {
						data.putExtra("issue-guid", result.id)
						data.putExtra("issue-page", result.page)
						handled = true
					}

					is UniversalLinkParserResult.Edition.Title -> {
						data.putExtra("issue-title", result.title)
						data.putExtra("issue-product-tag", result.productTag)
						data.putExtra("issue-page", result.page)
						handled = true
					}

					is UniversalLinkParserResult.WebViewAsset -> {
						data.putExtra(KEY_WEB_VIEW_ASSET_NAME, result.name)
						data.putExtra(KEY_URL_FRAGMENT, result.fragment)
						handled = true
					}

					is UniversalLinkParserResult.PodcastSeries -> {
						data.putExtra(KEY_PODCAST_FEED_URL, result.url)
						handled = true
					}

					is UniversalLinkParserResult.PodcastEpisode -> {
						data.putExtra(KEY_PODCAST_EPISODE_ID, result.id)
						handled = true
					}

					// Leaves `handled` false, so the login-scheme check and the unhandled fallback
					// still apply.
					UniversalLinkParserResult.None -> Unit
				}

				if (handled) {
					data.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
				}
				// A new parser is made and released on every call that has a URI and a script.
				parser.invalidate()
			}

			// Only tried when the parser did not handle the link. Without a saved article context,
			// the link still counts as handled but adds no article and keeps the `NOTIFICATION`
			// source.
			if (uri.scheme == context.getString(R.string.m_login_url_scheme) && !handled) {
				// A link with the login URL scheme counts as handled
				val articleContext = TemporaryObjectHolder.consume<ArticleContext?>("ArticleContext")
				if (articleContext != null) {
					data.putExtra("publisher-item-id", articleContext.publisherId)
					data.putExtra(KEY_SAVED_ARTICLE_SOURCE, articleContext.source)
					// The saved source, not the default one, tells how the article was reached.
					data.removeExtra(KEY_SOURCE)
				}
				handled = true
			}

			// The raw link is passed on with the `UNIVERSAL_LINK` source, so the activity can
			// still act on it.
			if (!handled) {
				Log.warn { "Could not handle universal link URL: $uri" }
				data.putExtra(KEY_UNHANDLED_UNIVERSAL_LINK, uri.toString())
				data.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
			}
		}
	}
	return data
}


/**
 * On API 33 and up, the typed getter is used. Older versions use the untyped getter with a safe
 * cast. In both cases a missing value or one of another type copies nothing.
 */
private inline fun <reified T : Parcelable> putParcelableExtra(
	other: Intent,
	key: String,
	intent: Intent
) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		intent.getParcelableExtra(key, T::class.java)
	} else {
		@Suppress("DEPRECATION")
		intent.getParcelableExtra<Parcelable>(key) as? T
	}?.let {
		other.putExtra(key, it)
	}
}

/**
 * Copies only a present `String` value, so a missing key never clears what the target already
 * holds.
 */
private fun putStringExtra(
	other: Intent,
	key: String,
	intent: Intent
) {
	intent.getStringExtra(key)?.let {
		other.putExtra(key, it)
	}
}
