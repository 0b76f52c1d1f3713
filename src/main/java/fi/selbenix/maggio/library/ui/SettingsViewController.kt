/*
 * A RecyclerView adapter whose items come from createSettingsViewModel. The first build starts in
 * init. Login state changes (an Rx subscription) and news cache changes (a merged coroutine flow)
 * start later builds, and each build cancels the one before. A finished build replaces viewModel
 * and notifies either the whole list or only the changed positions. Binding fills a plain
 * container according to the item type, and button taps go to the interactor. The owner must call
 * onDestroy to stop the subscriptions and jobs.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The settings list: builds the settings view model, rebuilds it when the login state or the news
 * download changes, shows its groups and passes button taps to the interactor.
 */
class SettingsViewController(
    private val binding: MFragmentSettingsPageBinding,
    private val activity: Activity,
    private val userProfile: UserProfile,
    @Suppress("unused") private val inflater: LayoutInflater,
    private val scope: CoroutineScope,
    private val newsCache: SettingsNewsCache?,
    private val loginStateProvider: LoginStateProvider,
    private val interactor: SettingsPageInteractor,
) : RecyclerView.Adapter<SettingsViewController.ViewHolder>() {

    /**
     * The holder is a bare vertical LinearLayout with no views of its own. Each bind empties it
     * and fills it again.
     */
    class ViewHolder(val container: LinearLayout) : RecyclerView.ViewHolder(container)

    /**
     * Null until the first build finishes, so getItemCount reports 0 until then. It is also passed
     * as oldViewModel, which lets the builder report only the changed indexes.
     */
    private var viewModel: SettingsViewModel? = null
    /**
     * Holds the login state subscription and is disposed in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * The build started last. update cancels it before launching a new one.
     */
    private var updateJob: Job? = null
    private var cachingStatusJob: Job? = null

    init {
        update(updatedDynamicData = false)
        // A login change may change which buttons exist, so it rebuilds with updatedDynamicData
        // false, the same as the first build.
        disposeBag.add(loginStateProvider.loginState.subscribe { update(updatedDynamicData = false) })
        // Without a news cache there is no job. Builds then use Inactive and a cache size of 0.
        cachingStatusJob = newsCache?.let { cache ->
            scope.launch { merge(cache.cachingStatus, cache.cacheSizeBytes).collect { update(updatedDynamicData = true) } }
        }
    }

    /**
     * After this, neither the subscription nor the cache flows start new builds.
     */
    fun onDestroy() {
        disposeBag.dispose()
        updateJob?.cancel()
        cachingStatusJob?.cancel()
    }

    /**
     * updatedDynamicData is true only for news cache changes. The builder decides whether the
     * result is New or Updated.
     */
    private fun update(updatedDynamicData: Boolean) {
        updateJob?.cancel()
        updateJob = scope.launch {
            // Both values are read when the build runs, not taken from the emission, so a change
            // to either flow produces a build with both current values.
            val status = newsCache?.cachingStatus?.value ?: SettingsNewsCache.CachingStatus.Inactive
            val result = createSettingsViewModel(
                context = activity,
                profile = userProfile,
                loginStateProvider = loginStateProvider,
                updatedDynamicData = updatedDynamicData,
                cachingStatus = status,
                cacheSizeBytes = newsCache?.cacheSizeBytes?.value ?: 0L,
                oldViewModel = viewModel,
            )
            viewModel = result.viewModel
            // The background is set only when the model has a color group. Otherwise the root
            // keeps the color it had.
            result.viewModel.backgroundColorGroup?.let { binding.root.setBackgroundColor(it.colorForCurrentTheme(activity)) }
            // Updated rebinds only the listed positions. For example, changedIndexes [2] rebinds
            // just the third item.
            when (result) {
                is SettingsViewModelResult.New -> notifyDataSetChanged()
                is SettingsViewModelResult.Updated -> result.changedIndexes.forEach { notifyItemChanged(it) }
            }
        }
    }

    override fun getItemCount(): Int = viewModel?.items?.size ?: 0

    /**
     * The ordinal gives 0 for APP_VERSION, 1 for TOGGLE and 2 for BUTTON_GROUP. The !! holds
     * because RecyclerView asks only for positions below getItemCount, and that count is 0 while
     * viewModel is null.
     */
    override fun getItemViewType(position: Int): Int = viewModel!!.items[position].itemType.ordinal

    /**
     * Margins of 16 and 8 dp and padding of 16 and 12 dp are the same for every type. The content
     * is added only when the holder is bound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val container = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(dp(16), dp(8), dp(16), dp(8)) }
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        return ViewHolder(container)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewModel = viewModel ?: return
        val container = holder.container
        container.removeAllViews()
        // The app version item never sets a background, so a reused container must lose the group
        // style it had before.
        container.background = null
        when (val item = viewModel.items[position]) {
            is SettingsViewModelItem.AppVersion -> {
                container.addView(textView(item.text, viewModel.defaultUiConfig.colorSecondary).apply {
                    gravity = Gravity.CENTER
                    // The version text acts as the AppVersion button, which opens the legal
                    // information.
                    setOnClickListener { onButtonTapped(item.button) }
                })
            }
            is SettingsViewModelItem.Toggle -> bindToggle(container, item, item.uiConfig ?: viewModel.defaultUiConfig)
            is SettingsViewModelItem.ButtonGroup -> bindButtonGroup(container, item, item.uiConfig ?: viewModel.defaultUiConfig)
        }
    }

    private fun bindToggle(container: LinearLayout, item: SettingsViewModelItem.Toggle, uiConfig: UiConfig) {
        applyGroupStyle(container, uiConfig)
        container.addView(titleView(item.title, uiConfig))
        container.addView(textView(item.description, uiConfig.colorSecondary))
        val group = RadioGroup(activity).apply { orientation = RadioGroup.VERTICAL }
        item.toggleStrings.forEachIndexed { index, option ->
            group.addView(RadioButton(activity).apply {
                // A generated id lets the listener find the checked child. The choice itself is
                // the child's position.
                id = View.generateViewId()
                text = option
                uiConfig.toggleFont?.let { applyFont(this, it) }
                uiConfig.colorAccent?.let { buttonTintList = android.content.res.ColorStateList.valueOf(it) }
                isChecked = index == item.selectedIndex
            })
        }
        // A position of -1, or the one already selected, is ignored. Otherwise the position picks
        // StorageOption.entries at the same index, so toggleStrings must follow the order of
        // StorageOption. The callback re-checks the button at selectedIndex, and that re-check
        // reaches the early return, so no second request is sent.
        group.setOnCheckedChangeListener { radioGroup, checkedId ->
            val index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId))
            if (index == item.selectedIndex || index < 0) return@setOnCheckedChangeListener
            when (item.toggleType) {
                ToggleType.STORAGE_SELECTION -> interactor.setStorageLocation(userProfile, StorageOption.entries[index]) {
                    (radioGroup.getChildAt(item.selectedIndex) as? RadioButton)?.isChecked = true
                }
            }
        }
        container.addView(group)
    }

    /**
     * The optional title comes first, then the items in order, then the optional description last.
     */
    private fun bindButtonGroup(container: LinearLayout, item: SettingsViewModelItem.ButtonGroup, uiConfig: UiConfig) {
        applyGroupStyle(container, uiConfig)
        item.title?.let { container.addView(titleView(it, uiConfig)) }
        item.items.forEach { buttonItem ->
            when (buttonItem) {
                is SettingsButton -> container.addView(button(buttonItem))
                is SettingsButtonProgress -> {
                    // A progress of 42 shows a bar at 42 of 100, the label "42 %" and then the
                    // cancel button.
                    container.addView(ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 100
                        progress = buttonItem.percent
                    })
                    container.addView(textView("${buttonItem.percent} %", uiConfig.colorSecondary))
                    container.addView(button(buttonItem.cancelButton))
                }
            }
        }
        item.description?.let { container.addView(textView(it, uiConfig.colorSecondary)) }
    }

    /**
     * A button without uiConfig, such as AppVersion, keeps the platform's button style.
     */
    private fun button(settingsButton: SettingsButton): Button = Button(activity).apply {
        text = settingsButton.goalText
        isEnabled = settingsButton.enabled
        settingsButton.uiConfig?.let { config ->
            applyFont(this, config.font)
            setTextColor(config.filledButtonTextColor)
            isAllCaps = config.allCaps
            background = backgroundDrawable(config.filledButtonBackground)
        }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) }
        setOnClickListener { onButtonTapped(settingsButton) }
    }

    private fun onButtonTapped(button: SettingsButton) {
        Log.debug { "Settings button tapped: $button" }
        // A new SettingsButton subclass needs its own branch here.
        when (button) {
            is SettingsButton.AppVersion -> interactor.openLegalInformationActivity()
            is SettingsButton.SignIn -> interactor.doSignIn()
            is SettingsButton.SignOut -> interactor.doSignOut()
            is SettingsButton.Register -> interactor.register()
            is SettingsButton.RestorePurchases -> interactor.doRestorePurchases()
            is SettingsButton.ManagePushNotifications -> interactor.doShowPushNotificationSettings()
            is SettingsButton.ManagePrivacyPolicyConsent -> interactor.doShowPrivacyPolicy()
            is SettingsButton.DisplaySettings -> interactor.openDisplaySettings()
            is SettingsButton.SendDebugInfo -> interactor.doSendDebugInfo()
            is SettingsButton.ShowDebugInfo -> interactor.doShowDebugInfo()
            is SettingsButton.OpenDevelopmentScreen -> interactor.openSettingsDevelopmentScreen()
            is SettingsButton.StartOfflineNewsDownload -> interactor.startOfflineNewsDownload()
            is SettingsButton.DeleteNewsCache -> interactor.deleteNewsCache()
            is SettingsButton.CancelNewsDownload -> interactor.cancelNewsDownload()
            is SettingsButton.ExternalUrl -> interactor.openExternalUrl(button.url, activity)
            is SettingsButton.Asset -> interactor.openAsset(button.asset)
            is SettingsButton.DeleteAccount -> interactor.doDeleteAccount(userProfile, button.urlTemplate)
        }
    }

    private fun applyGroupStyle(container: LinearLayout, uiConfig: UiConfig) {
        // A group without a background of its own gets none, not the previous one.
        container.background = uiConfig.groupBackground?.let { backgroundDrawable(it) }
    }

    private fun titleView(title: String, uiConfig: UiConfig) = TextView(activity).apply {
        text = title
        // 18 sp is only a default: a font given in uiConfig replaces the size with its own
        // fontSizeSp.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        uiConfig.font?.let { applyFont(this, it) }
        uiConfig.colorPrimary?.let { setTextColor(it) }
    }

    private fun textView(text: CharSequence, color: Int?) = TextView(activity).apply {
        this.text = text
        setPadding(0, dp(4), 0, dp(4))
        color?.let { setTextColor(it) }
    }

    private fun applyFont(view: TextView, font: UiConfig.Font) {
        font.fontTypeface?.let { view.typeface = it }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.fontSizeSp)
    }

    private fun backgroundDrawable(config: SettingsBackgroundConfig) = GradientDrawable().apply {
        cornerRadius = config.radius
        setColor(config.color)
        // The stroke is drawn only when its width is positive, and the width is cut to whole
        // pixels: 1.5 becomes 1.
        if (config.strokeWidth > 0f) setStroke(config.strokeWidth.toInt(), config.strokeColor)
    }

    /**
     * The pixel value is cut toward zero, not rounded.
     */
    private fun dp(value: Int): Int = Helpers.convertDpToPixels(activity, value.toFloat()).toInt()
}
