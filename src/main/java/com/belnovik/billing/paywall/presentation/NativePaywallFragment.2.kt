/*
 * Shows a native paywall screen inside a fragment, built from a PaywallSetup and PaywallConfig
 * that newInstance stores as arguments. SimplePaywallViewModel, created by the private factory
 * from billing and tracking helpers, owns the screen state. onViewCreated starts collectors that
 * read that state, toggle progress and button enablement, and redraw everything through
 * bindPaywall when the button mode or loading flag changes. Clicks go straight to the ViewModel,
 * while purchase results arrive from the activity-scoped PaywallViewModel and are handed on. The
 * dialog and an optional WebView for SVG art live only as long as the view and are released in
 * onDestroyView.
 */
package com.belnovik.billing.paywall.presentation

import android.app.Application
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.belnovik.billing.paywall.model.PaywallButtonMode
import com.belnovik.billing.paywall.model.PaywallConfig
import com.belnovik.billing.paywall.model.PaywallNavIcon
import com.belnovik.billing.paywall.model.PaywallSetup
import com.belnovik.billing.utils.ViewBindingHolder
import billing.R.color as ColorRes
import billing.R.drawable as DrawableRes
import billing.R
import com.belnovik.billing.paywall.presentation.PaywallBinding
import databinding.SupportDialogBinding
import app.paywall.GetPaywallPlaceholdersUseCase
import app.paywall.GetProductsUseCase
import app.paywall.PurchaseUpdater
import app.paywall.support.LinkClickMovementMethod
import app.paywall.support.OnLinkClickedListener
import app.paywall.support.PurchasesHolder
import app.paywall.support.UiUtils
import tracking.PaywallTracker
import usecase.MetaDataReader
import paywall.PaywallSdk
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal class NativePaywallFragment : Fragment() {

    companion object {

        /**
         * The same two keys are used to write the bundle in newInstance and to read it back in the
         * paywallSetup and paywallConfig getters.
         */
        private const val ARG_KEY_PAYWALL_SETUP = "PAYWALL_SETUP"
        private const val ARG_KEY_PAYWALL_CONFIG = "PAYWALL_CONFIG"

        /**
         * Both objects are put into the arguments bundle, so they come back after the fragment is
         * recreated. The getters below read them with a non-null assertion, so a fragment built
         * without this method fails on first access.
         */
        fun newInstance(paywallSetup: PaywallSetup, paywallConfig: PaywallConfig) = NativePaywallFragment().apply {
            arguments = bundleOf(ARG_KEY_PAYWALL_SETUP to paywallSetup, ARG_KEY_PAYWALL_CONFIG to paywallConfig)
        }

        /** Sets the paywall library up at start-up (StartupTasks). */
        @JvmStatic
        fun setup(application: Application) {
            // Only obtains the instance for its side effect and discards the returned value.
            PaywallSdk.getInstance(application)
        }
    }

    /**
     * Built at the end of onViewCreated and destroyed and nulled in onDestroyView. It stays null
     * if construction threw, and bindPaywall then falls back to the image view.
     */
    private var webView: WebView? = null
    /**
     * Holds the one dialog currently shown; every show call dismisses the previous one first.
     */
    private var dialog: AlertDialog? = null

    /**
     * Lazy with requireContext, so the first access must happen while the fragment is attached.
     * createViewModelFactory is that first access.
     */
    private val analytics by lazy { PaywallSdk.getInstance(requireContext()) }
    private val billingManager by lazy { PurchasesHolder.getInstance(requireContext()) }
    /**
     * The factory lambda runs only when no SimplePaywallViewModel is stored yet. After recreation
     * the retained ViewModel keeps the dependencies it was first built with.
     */
    internal val viewModel by viewModels<SimplePaywallViewModel> { createViewModelFactory() }
    /**
     * Scoped to the activity, so it is shared with whatever else in that activity uses
     * PaywallViewModel; purchase results are read from it in onViewCreated.
     */
    internal val sharedViewModel: PaywallViewModel by activityViewModels()
    private val bindingHolder = ViewBindingHolder<PaywallBinding>()

    internal val binding: PaywallBinding
        get() = bindingHolder.binding

    /**
     * Parsed from the bundle again on every access, not cached; it is read on each bindPaywall
     * call.
     */
    private val paywallConfig: PaywallConfig
        get() = requireArguments().getParcelable(ARG_KEY_PAYWALL_CONFIG)!!

    private val paywallSetup: PaywallSetup
        get() = requireArguments().getParcelable(ARG_KEY_PAYWALL_SETUP)!!


    /**
     * Exceptions from dismiss are swallowed, and the field is cleared even when dismiss fails.
     * Dismissing a shown dialog also fires its own dismiss listener, which calls into the
     * ViewModel.
     */
    private fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (_: Exception) {
        }
        dialog = null
    }

    private fun resolveText(text: String): String =
        if (text.startsWith('@')) {
            MetaDataReader.readString(requireContext(), text.substring(1)).orEmpty()
        } else text

    /**
     * The config value may be null; the color resource id is handed to UiUtils as the default.
     */
    private fun parseColor(colorName: String?, colorResId: Int): Int {
        return UiUtils.getColorOrDefault(colorName, colorResId, requireContext())
    }

    /**
     * Replaces any open dialog with an error dialog that has an email-support button.
     */
    internal fun showErrorDialog() {
        dismissDialog()

        val dialogViewBinding = SupportDialogBinding.inflate(layoutInflater)
        dialogViewBinding.supportButton.setText(R.string.error_support_label)
        dialogViewBinding.supportButton.setOnClickListener {
            UiUtils.openEmail(requireContext(), getString(R.string.pi_billing_support_email))
        }

        // The dismiss listener also fires for back press, outside taps and dismissDialog(),
        // including from onDestroyView. So the error is cleared on every way the dialog can close,
        // not only on OK.
        dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.error_dialog_title)
            .setView(dialogViewBinding.root)
            .setPositiveButton(android.R.string.ok) {  _, _ ->
                dialog = null
                // onPurchaseErrorDialogDismissed runs here and again from the dismiss listener
                // below, because OK also dismisses the dialog.
                viewModel.onPurchaseErrorDialogDismissed()
            }
            .setOnDismissListener {
                dialog = null
                viewModel.onPurchaseErrorDialogDismissed()
            }.show()
    }

    /**
     * Same layout as the error dialog with restore wording; every way of closing it reports
     * onConsumed to the ViewModel.
     */
    internal fun showInfoDialog() {
        dismissDialog()

        val dialogViewBinding = SupportDialogBinding.inflate(layoutInflater)
        dialogViewBinding.supportButton.setText(R.string.restore_support_label)
        dialogViewBinding.supportButton.setOnClickListener {
            UiUtils.openEmail(requireContext(), getString(R.string.pi_billing_support_email))
        }

        dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.restore_dialog_title)
            .setView(dialogViewBinding.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                dialog = null
                viewModel.onConsumed()
            }
            .setOnDismissListener {
                dialog = null
                viewModel.onConsumed()
            }.show()
    }

    /**
     * Redraws the whole screen for one button mode and is called again each time the mode or
     * loading state changes. Each text follows one chain: config value, else a setup or
     * string-resource default, then resolveText, then applyPlaceholders, then fromHtml.
     * Placeholder values are therefore inserted before HTML parsing and become part of the markup.
     * Colors use parseColor with a per-widget resource fallback.
     */
    private fun bindPaywall(config: PaywallConfig, mode: PaywallButtonMode, setup: PaywallSetup) {
        // Each of the three buttons is shown only when the mode equals its own value.
        binding.goProButton.isVisible = mode == PaywallButtonMode.GoPro
        binding.adButton.isVisible = mode == PaywallButtonMode.RewardedAd
        binding.startButton.isVisible = mode == PaywallButtonMode.Start

        val statusBarColor = parseColor(config.statusBarColor, ColorRes.primary)
        binding.statusBar.backgroundTintList = ColorStateList.valueOf(statusBarColor)

        // Matching ignores case; "close" gives the close icon, and any other value, null included,
        // gives the back icon.
        binding.navButton.setImageResource(
            if (PaywallNavIcon.Close.str.equals(config.navIcon, true)) DrawableRes.closeIcon else DrawableRes.backIcon
        )
        // The "off" value hides the button entirely, whatever icon was set above.
        binding.navButton.isVisible = !PaywallNavIcon.Off.str.equals(config.navIcon, true)
        val backButtonColor = parseColor(config.backButtonColor, ColorRes.backButton)
        binding.navButton.imageTintList = ColorStateList.valueOf(backButtonColor)

        val title = resolveText(config.titleText ?: setup.titleText)
        binding.title.text = UiUtils.fromHtml(viewModel.applyPlaceholders(title))
        val titleColor = parseColor(config.titleTextColor, ColorRes.titleText)
        binding.title.setTextColor(titleColor)

        val subtitle = resolveText(config.subtitleText ?: setup.subtitleText)
        binding.subtitle.text = UiUtils.fromHtml(viewModel.applyPlaceholders(subtitle))
        val subtitleColor = parseColor(config.subtitleTextColor, ColorRes.subtitleText)
        binding.subtitle.setTextColor(subtitleColor)

        val buttonColor = parseColor(config.buttonColor, ColorRes.primary)
        binding.goProButton.backgroundTintList = ColorStateList.valueOf(buttonColor)

        val buttonTitle = resolveText(config.buttonTitleText ?: getString(R.string.button_title))
        binding.goProButton.setTitleText(UiUtils.fromHtml(viewModel.applyPlaceholders(buttonTitle)))
        val buttonTitleColor = parseColor(config.buttonTitleTextColor, ColorRes.buttonTitleText)
        binding.goProButton.setTitleTextColor(buttonTitleColor)

        // An absent button subtitle becomes an empty string rather than a default resource.
        val buttonSubtitle = resolveText(config.buttonSubtitleText ?: "")
        binding.goProButton.setSubtitleText(UiUtils.fromHtml(viewModel.applyPlaceholders(buttonSubtitle)))
        val buttonSubtitleColor = parseColor(config.buttonSubtitleTextColor, ColorRes.buttonSubtitleText)
        binding.goProButton.setSubtitleTextColor(buttonSubtitleColor)

        val adButtonColor = parseColor(config.adButtonColor, ColorRes.adButton)
        binding.adButton.backgroundTintList = ColorStateList.valueOf(adButtonColor)
        binding.adButton.setIcon(DrawableRes.adIcon)
        binding.adButton.setOval(true)

        val adButtonTitle = resolveText(config.adButtonTitleText ?: getString(R.string.ad_button_title))
        binding.adButton.setTitleText(UiUtils.fromHtml(viewModel.applyPlaceholders(adButtonTitle)))
        val adButtonTitleColor = parseColor(config.adButtonTitleTextColor, ColorRes.adButtonTitleText)
        binding.adButton.setTitleTextColor(adButtonTitleColor)

        val adButtonSubtitle = resolveText(config.adButtonSubtitleText ?: getString(R.string.ad_button_subtitle))
        binding.adButton.setSubtitleText(UiUtils.fromHtml(viewModel.applyPlaceholders(adButtonSubtitle)))
        val adButtonSubtitleColor = parseColor(config.adButtonSubtitleTextColor, ColorRes.adButtonSubtitleText)
        binding.adButton.setSubtitleTextColor(adButtonSubtitleColor)

        val startButtonColor = parseColor(config.startButtonColor, ColorRes.startButton)
        binding.startButton.backgroundTintList = ColorStateList.valueOf(startButtonColor)
        binding.startButton.setOval(true)

        val startButtonTitle = resolveText(config.startButtonTitleText ?: getString(R.string.start_button_title))
        binding.startButton.setTitleText(UiUtils.fromHtml(viewModel.applyPlaceholders(startButtonTitle)))
        val startButtonTitleColor = parseColor(config.startButtonTitleTextColor, ColorRes.startButtonTitleText)
        binding.startButton.setTitleTextColor(startButtonTitleColor)

        val startButtonSubtitle = resolveText(config.startButtonSubtitleText ?: "")
        binding.startButton.setSubtitleText(UiUtils.fromHtml(viewModel.applyPlaceholders(startButtonSubtitle)))
        val startButtonSubtitleColor = parseColor(config.startButtonSubtitleTextColor, ColorRes.startButtonSubtitleText)
        binding.startButton.setSubtitleTextColor(startButtonSubtitleColor)

        // The text under the button is bound and shown only in GoPro mode and hidden in every
        // other mode.
        if (mode == PaywallButtonMode.GoPro) {
            val belowButtonText = resolveText(config.belowButtonText ?: getString(R.string.below_button))
            binding.belowButtonText.text = UiUtils.fromHtml(viewModel.applyPlaceholders(belowButtonText))
            val belowButtonColor = parseColor(config.belowButtonTextColor, ColorRes.belowButtonText)
            binding.belowButtonText.setTextColor(belowButtonColor)
            binding.belowButtonText.isVisible = true
        } else {
            binding.belowButtonText.isVisible = false
        }

        // Start and RewardedAd have their own legal text; every other mode, GoPro included, falls
        // to the go-pro text and colors.
        val legalText = resolveText(
            when (mode) {
                PaywallButtonMode.Start -> config.startLegalText ?: getString(R.string.start_legal)
                PaywallButtonMode.RewardedAd -> config.adLegalText ?: getString(R.string.ad_legal)
                else -> config.legalText ?: getString(R.string.go_pro_legal)
            }
        )
        binding.legalText.text = UiUtils.fromHtml(viewModel.applyPlaceholders(legalText))
        val legalTextColor = parseColor(
            when (mode) {
                PaywallButtonMode.Start -> config.startLegalTextColor
                PaywallButtonMode.RewardedAd -> config.adLegalTextColor
                else -> config.legalTextColor
            },
            when (mode) {
                PaywallButtonMode.Start -> ColorRes.startLegalText
                PaywallButtonMode.RewardedAd -> ColorRes.adLegalText
                else -> ColorRes.legalText
            }
        )
        binding.legalText.setTextColor(legalTextColor)
        // Links get the same color as the legal text, so they are not tinted differently.
        binding.legalText.setLinkTextColor(legalTextColor)
        // Link taps are routed to UiUtils.openUrl; returning true reports the click as handled.
        binding.legalText.movementMethod = LinkClickMovementMethod(
            object : OnLinkClickedListener {
                override fun onLinkClicked(url: String): Boolean {
                    UiUtils.openUrl(requireContext(), url)
                    return true
                }
            }
        )

        val imageSvg = config.imageSvg
        val web = webView

        // Inline SVG wins over imageUrl, but only when the WebView exists. Otherwise the
        // image-view branch runs even if SVG is configured.
        if (!imageSvg.isNullOrEmpty() && web != null) {
            // The SVG text is Base64-encoded so loadData with "base64" encoding receives it
            // without characters that would need escaping.
            val encoded = Base64.encodeToString(imageSvg.toByteArray(), Base64.DEFAULT)
            web.loadData(encoded, "text/html; charset=utf-8", "base64")
            web.setBackgroundColor(Color.TRANSPARENT)
            // Returning true for ACTION_MOVE consumes drags, so the WebView does not scroll its
            // content; other touch events reach it normally.
            web.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
            web.setPadding(0, 0, 0, 0)
            web.isVisible = true
            // isInvisible keeps the image view's space in the layout while the WebView shows the
            // art.
            binding.image.isInvisible = true
        } else {
            val imageUrl = config.imageUrl
            if (!imageUrl.isNullOrEmpty()) {
                // An imageUrl starting with '@' is first tried as a metadata drawable, key without
                // the '@'.
                val metaDrawable: Drawable? = if (imageUrl.startsWith('@')) {
                    MetaDataReader.readDrawable(requireContext(), imageUrl.substring(1))
                } else null
                if (metaDrawable != null) {
                    // Any Glide request on the view is cleared first, so a load still running from
                    // an earlier bind cannot replace the drawable set here.
                    Glide.with(this).clear(binding.image)
                    binding.image.setImageDrawable(metaDrawable)
                } else {
                    // Reached for plain URLs and for '@' keys whose metadata drawable was not
                    // found; the full imageUrl string is passed to Glide.
                    Glide.with(this).load(imageUrl).into(binding.image)
                }
            } else {
                Glide.with(this).clear(binding.image)
                // With no imageUrl, the setup's bundled image resource is used.
                binding.image.setImageResource(setup.imageResId)
            }
            web?.isVisible = false
            binding.image.isVisible = true
        }

        val restoreButtonColor = parseColor(config.restorePurchaseColor, ColorRes.restorePurchase)
        binding.restoreButton.backgroundTintList = ColorStateList.valueOf(restoreButtonColor)
        val restoreButtonTextColor = parseColor(config.restorePurchaseTextColor, ColorRes.restorePurchaseText)
        binding.restoreButton.setTextColor(restoreButtonTextColor)

        // All three colors fall back to the same background resource when the config leaves them
        // out.
        binding.gradientView.setup(
            parseColor(config.backgroundColor, ColorRes.background),
            parseColor(config.gradientStartColor, ColorRes.background),
            parseColor(config.gradientEndColor, ColorRes.background),
        )
    }

    /**
     * Runs on the first access of viewModel, so the fragment must be attached to an activity by
     * then. The three use cases are made by the PurchasesHolder instance, the tracker by the
     * PaywallSdk instance.
     */
    private fun createViewModelFactory(): ViewModelFactory {
        val application = requireActivity().application
        val setup = paywallSetup
        val config = paywallConfig
        val tracker = analytics.tracker
        val getProducts = billingManager.createCustomerInfoProvider()
        val getPlaceholders = billingManager.createPaywallLoader()
        val purchasePro = billingManager.createPurchaseUpdater()
        return ViewModelFactory(application, setup, config, tracker, getProducts, getPlaceholders, purchasePro)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block system back navigation while the paywall is shown
        activity?.onBackPressedDispatcher?.addCallback(this) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated unattached and handed to ViewBindingHolder along with the view
        // lifecycle owner.
        return bindingHolder.createView(viewLifecycleOwner) { PaywallBinding.inflate(inflater, container, false) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing here fires the dialog's dismiss listener, so the ViewModel is told the dialog
        // closed when the view goes away.
        dismissDialog()
        // destroy frees the WebView, and nulling the field keeps bindPaywall from touching the
        // destroyed instance.
        webView?.destroy()
        webView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The status-bar spacer takes the combined top insets, say 24 px status bar plus 0 px nav
        // bar gives 24 px. The returned insets have both top values set to 0, so views below do
        // not pad for the top edge a second time.
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { _, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navs = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            binding.statusBar.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                height = bars.top + navs.top
            }
            WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(bars.left, 0, bars.right, bars.bottom))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(navs.left, 0, navs.right, navs.bottom))
                .build()
        }

        // Asks for an insets pass so the listener above runs even when insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(binding.scrollView)

        viewModel.onTermsLinksReady(resources)
        // The collectors below start only once the view reaches STARTED, after onViewCreated
        // returns, so they first see the state as cleared here.
        viewModel.clearUiState()
        // Each collector stops when the view leaves STARTED and restarts on the next start;
        // distinctUntilChanged starts afresh then, so the first value is applied again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getUiState().map { it.isLoading }.distinctUntilChanged().collect { isLoading ->
                    binding.progress.isVisible = isLoading
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Binds as soon as a mode is known, even during loading; the collector below binds
                // the same mode again once loading is false.
                viewModel.getUiState().map { it.buttonMode }.filterNotNull().distinctUntilChanged().collect { mode ->
                    bindPaywall(paywallConfig, mode, paywallSetup)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The button stays disabled while a GoPro purchase is in progress, so repeated
                // taps are ignored until the state clears.
                viewModel.getUiState().map { it.isGoProRequested }.distinctUntilChanged().collect { isPurchasing ->
                    binding.goProButton.isEnabled = !isPurchasing
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getUiState().map { it.isWatchAdRequested }.distinctUntilChanged().collect { isAdLoading ->
                    binding.adButton.isEnabled = !isAdLoading
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getUiState().map { it.isPurchaseRestoreRequested }.distinctUntilChanged().collect { isRestoring ->
                    binding.restoreButton.isEnabled = !isRestoring
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Rebinds when loading ends, that is when placeholders are in, so that the text
                // built with applyPlaceholders shows the loaded values.
                viewModel.getUiState().filter { !it.isLoading }.mapNotNull { it.buttonMode }.distinctUntilChanged().collect { mode ->
                    bindPaywall(paywallConfig, mode, paywallSetup)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Purchase results from the shared activity ViewModel are forwarded to this
                // paywall's ViewModel. The event collector below sends results the other way.
                sharedViewModel.uiState.mapNotNull { it.purchaseResult }.collect { result ->
                    viewModel.onPurchaseSuccess(result)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Purchase requests, ads to show, error and restore dialogs, and the close with its
                // result (UiEventNotNullCollector).
                UiEventCollector(this@NativePaywallFragment, this@NativePaywallFragment).collect()
            }
        }

        binding.navButton.setOnClickListener { viewModel.onCloseClicked() }
        // The trial click is sent with a null argument.
        binding.goProButton.setOnClickListener { viewModel.onTrialClicked(null) }
        binding.adButton.setOnClickListener { viewModel.onWatchAd() }
        binding.startButton.setOnClickListener { viewModel.onStartClicked() }
        binding.restoreButton.setOnClickListener { viewModel.onRestorePurchase() }

        // The WebView is built after the collectors are launched, yet before they run, since they
        // wait for STARTED; the first bindPaywall therefore sees it.
        try {
            webView = WebView(requireContext()).apply {
                isHorizontalScrollBarEnabled = false
                isVerticalScrollBarEnabled = false
                isScrollbarFadingEnabled = false
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }.also {
                binding.webContainer.addView(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * create ignores modelClass and always builds SimplePaywallViewModel. That makes the unchecked cast
     * valid only for the viewModels call above.
     */
    private class ViewModelFactory(
        private val application: Application,
        private val paywallSetup: PaywallSetup,
        private val paywallConfig: PaywallConfig,
        private val tracker: PaywallTracker,
        private val getProducts: GetProductsUseCase,
        private val getPlaceholders: GetPaywallPlaceholdersUseCase,
        private val purchasePro: PurchaseUpdater,
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Every value is captured when the factory is built, so a ViewModel created by it always
         * gets the dependencies from that moment.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SimplePaywallViewModel(application, paywallSetup, paywallConfig, tracker, getProducts, getPlaceholders, purchasePro) as T
        }
    }
}
