package com.belnovik.billing.paywall.presentation

import android.app.Application
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.belnovik.billing.paywall.model.PaywallButtonMode
import com.belnovik.billing.paywall.model.PaywallConfig
import com.belnovik.billing.paywall.model.PaywallNavIcon
import com.belnovik.billing.paywall.model.PaywallSetup
import com.belnovik.billing.utils.ViewBindingHolder

import billing.R

import databinding.FragmentPaywallBinding
import databinding.StringDialogBinding

import app.paywall.support.LinkClickMovementMethod
import app.paywall.support.OnLinkClickedListener
import app.paywall.support.PurchasesHolder
import helpers.fromHtml2
import helpers.openEmail
import helpers.openUrl
import helpers.toColor

import sdk.PaywallSdk
import sdk.readMetaDataValue

import tracking.Tracker

import app.paywall.GetPaywallPlaceholdersUseCase
import app.paywall.GetProductsUseCase
import usecase.PurchaseProUseCase

import kotlinx.coroutines.launch

class PagerPaywallFragment : Fragment() {

    private var dialog: AlertDialog? = null

    companion object Factory {
        /**
         * The argument keys here must match those read by the paywallConfig and paywallSetup
         * getters.
         */
        fun newInstance(paywallSetup: PaywallSetup, paywallConfig: PaywallConfig): PagerPaywallFragment =
            PagerPaywallFragment().apply {
                arguments = bundleOf(
                    "PAYWALL_SETUP" to paywallSetup,
                    "PAYWALL_CONFIG" to paywallConfig
                )
            }
    }

    /**
     * requireContext throws before the fragment is attached. The first use is in createFactory,
     * reached from onViewCreated.
     */
    private val paywallSdk by lazy { PaywallSdk.getInstance(requireContext()) }
    private val purchaseDependencies by lazy { PurchasesHolder.getInstance(requireContext()) }

    /**
     * The factory is built on first access of viewModel. That is in onViewCreated, when arguments
     * and context are available.
     */
    private val viewModel: PagerPaywallViewModel by viewModels { createFactory() }
    /**
     * This is shared with the host activity, so events forwarded to it reach the activity rather
     * than only this page.
     */
    private val paywallViewModel: PaywallViewModel by activityViewModels()

    private val bindingHolder = ViewBindingHolder<FragmentPaywallBinding>()
    private val binding: FragmentPaywallBinding get() = bindingHolder.binding

    /**
     * This throws if the fragment was not created through newInstance, or if the key differs from
     * the one used there.
     */
    private val paywallConfig: PaywallConfig get() = requireArguments().getParcelable<PaywallConfig>("PAYWALL_CONFIG")!!

    private val paywallSetup: PaywallSetup get() = requireArguments().getParcelable<PaywallSetup>("PAYWALL_SETUP")!!

    private fun createFactory(): ViewModelProvider.Factory = ViewModelFactory(
        requireActivity().application,
        paywallSetup,
        paywallConfig,
        paywallSdk.tracker,
        purchaseDependencies.productsUseCase,
        purchaseDependencies.placeholdersUseCase,
        purchaseDependencies.purchaseProUseCase
    )

    override fun J0(savedInstanceState: Bundle?) {
        super.J0(savedInstanceState)
        // Intercepts back presses while the paywall is shown
        activity?.onBackPressedDispatcher?.addCallback(this) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return bindingHolder.createView(viewLifecycleOwner) {
            FragmentPaywallBinding.inflate(inflater, container, false)
        }
    }

    override fun O0() {
        super.O0()
        // Any open error dialog is closed and forgotten at this point.
        dismissDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setOnApplyWindowInsetsListener(binding.contentContainer) { _, insets -> applyWindowInsets(insets) }
        ViewCompat.r0(binding.contentContainer)

        viewModel.setResources(resources)
        viewModel.init()

        // Each collector is cancelled when the view drops below STARTED and restarted when it is
        // started again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // bindConfig re-binds the whole screen for every button mode value, including
                    // the first one.
                    viewModel.buttonMode.collect { mode -> bindConfig(paywallConfig, mode, paywallSetup) }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Null means the placeholders are not loaded yet. Once they arrive, the screen
                    // is re-bound with the current mode so button and legal texts pick up the
                    // values.
                    viewModel.placeholders.collect { value ->
                        if (value != null) bindConfig(paywallConfig, viewModel.buttonMode.value, paywallSetup)
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // The purchase button is disabled while a purchase runs, to block repeat taps.
                    viewModel.isPurchasing.collect { purchasing -> binding.goProButton.isEnabled = !purchasing }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.isLoadingAd.collect { loading -> binding.rewardedAdButton.isEnabled = !loading }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.isRestoring.collect { restoring -> binding.restorePurchase.isEnabled = !restoring }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // A null value leaves the start button's enabled state as it is.
                    viewModel.isStarting.collect { starting ->
                        if (starting != null) binding.startButton.isEnabled = !starting
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Child events are passed on only when non-null.
                    viewModel.parentEvent.collect { event ->
                        if (event != null) paywallViewModel.onChildEvent(event)
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.purchaseError.collect { value ->
                        if (value != null) showPurchaseErrorDialog()
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.restoreError.collect { value ->
                        if (value != null) showRestoreErrorDialog()
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.closeEvent.collect { paywallViewModel.onClose() }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.purchaseSuccessEvent.collect { paywallViewModel.onPurchaseSuccess() }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.rewardedAdEvent.collect { value ->
                        if (value != null) paywallViewModel.onShowRewardedAd(value)
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // URLs from the view model open with the fragment's context. A null value is
                    // skipped.
                    viewModel.openUrlEvent.collect { url ->
                        if (url != null) requireContext().openUrl(url)
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.startEvent.collect { paywallViewModel.onStart() }
                }
        }

        binding.navIcon.setOnClickListener { onCloseClicked(it) }
        binding.goProButton.setOnClickListener { onGoProClicked(it) }
        binding.rewardedAdButton.setOnClickListener { onAdClicked(it) }
        binding.startButton.setOnClickListener { onStartClicked(it) }
        binding.restorePurchase.setOnClickListener { onRestoreClicked(it) }
    }

    private fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            // Ignore failures while dismissing
        }
        // The reference is cleared even if dismiss threw, so the next error can show a new dialog.
        dialog = null
    }

    // Values starting with '@' are looked up by the name that follows
    private fun resolveText(text: String) = if (text.startsWith('@')) {
        // "@name" reads the value stored under "name". A missing entry yields empty text rather
        // than the raw "@name".
        requireContext().readMetaDataValue(text.substring(1)) ?: ""
    } else {
        text
    }

    private fun resolveColor(color: String?, colorResId: Int): Int =
        color.toColor(colorResId, requireContext())

    private fun applyWindowInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

        val statusBar = binding.statusBar
        val statusBarLP = statusBar.layoutParams as ViewGroup.MarginLayoutParams
        // The spacer view covers both top insets, for example 24 px of status bar plus 0 px of
        // navigation bar gives a height of 24.
        statusBarLP.height = bars.top + navBars.top

        statusBar.layoutParams = statusBarLP

        // The status bar view takes up the top insets
        return WindowInsetsCompat
            .Builder(insets)
            .b(WindowInsetsCompat.Type.statusBars(), Insets.of(bars.left, 0, bars.right, bars.bottom))
            .b(WindowInsetsCompat.Type.navigationBars(), Insets.of(navBars.left, 0, navBars.right, navBars.bottom))
            .build()
    }

    private fun onCloseClicked(view: View?) = viewModel.onCloseClicked()

    /**
     * The trial call always passes null from this button.
     */
    private fun onGoProClicked(view: View?) = viewModel.onTrialClicked(null)

    private fun onAdClicked(view: View?) = viewModel.onWatchAdClicked()

    private fun onStartClicked(view: View?) = viewModel.onStartClicked()

    private fun onRestoreClicked(view: View?) = viewModel.onRestorePurchase()

    private fun bindConfig(config: PaywallConfig, buttonMode: PaywallButtonMode, setup: PaywallSetup) {
        // Views visibility
        binding.goProButton.isVisible = buttonMode == PaywallButtonMode.GoPro
        // Exactly one of the three action buttons is visible for any mode.
        binding.rewardedAdButton.isVisible = buttonMode == PaywallButtonMode.RewardedAd
        binding.startButton.isVisible = buttonMode == PaywallButtonMode.Start

        // With no status bar color configured, the status bar uses the button color resource.
        val statusBarColor = resolveColor(config.statusBarColor, R.color.billing_button)
        binding.statusBar.backgroundTintList = ColorStateList.valueOf(statusBarColor)

        binding.navIcon.setImageResource(
            when {
                // The match is case-insensitive, so "CLOSE" also selects the close icon. A null or
                // unknown value falls back to the back icon.
                PaywallNavIcon.Close.str.equals(config.navIcon, true) -> R.drawable.billing_ic_close
                else -> R.drawable.billing_ic_back
            }
        )

        // Only the Off value hides the icon. A null navIcon keeps it visible.
        binding.navIcon.isVisible = !PaywallNavIcon.Off.str.equals(config.navIcon, true)

        binding.navIcon.imageTintList =
            ColorStateList.valueOf(resolveColor(config.backButtonColor, R.color.billing_back_button))

        // Pager page1
        val title1 = resolveText(config.title1Text ?: "")
        val title1Color = resolveColor(config.title1TextColor, R.color.billing_text)

        val subtitle1 = resolveText(config.subtitle1Text ?: "")
        val subtitle1Color = resolveColor(config.subtitle1TextColor, R.color.billing_text)
        val image1Url = config.image1Url ?: ""

        // Pager page2
        val title2 = resolveText(config.title2Text ?: "")
        val title2Color = resolveColor(config.title2TextColor, R.color.billing_text)

        val subtitle2 = resolveText(config.subtitle2Text ?: "")
        val subtitle2Color = resolveColor(config.subtitle2TextColor, R.color.billing_text)
        val image2Url = config.image2Url ?: ""

        // Pager page3
        val title3 = resolveText(config.title3Text ?: "")
        val title3Color = resolveColor(config.title3TextColor, R.color.billing_text)

        val subtitle3 = resolveText(config.subtitle3Text ?: "")
        val subtitle3Color = resolveColor(config.subtitle3TextColor, R.color.billing_text)
        val image3Url = config.image3Url ?: ""

        // A new adapter is built on every bindConfig run, and bindConfig runs for each button mode
        // and each non-null placeholder value. The three pages are rebuilt every time. Page
        // fragments live in childFragmentManager, so they belong to this fragment.
        val fragmentAdapter = PaywallPagesAdapter(childFragmentManager)
        fragmentAdapter.setPages(
            title1,
            title1Color,
            subtitle1,
            subtitle1Color,
            image1Url,
            title2,
            title2Color,
            subtitle2,
            subtitle2Color,
            image2Url,
            title3,
            title3Color,
            subtitle3,
            subtitle3Color,
            image3Url
        )
        binding.pager.adapter = fragmentAdapter

        // The indicator is re-attached each time, because the pager has just received a new
        // adapter.
        binding.pagerIndicator.setViewPager(binding.pager)
        binding.pagerIndicator.setDotIndicatorColor(resolveColor(config.pagerIndicatorColor, R.color.billing_pager_indicator))

        binding.pagerIndicator.setStrokeDotsIndicatorColor(
            resolveColor(
                config.pagerIndicatorStrokeColor,
                R.color.billing_pager_indicator_stroke
            )
        )

        binding.goProButton.backgroundTintList =
            ColorStateList.valueOf(resolveColor(config.buttonColor, R.color.billing_button))
        // Order matters. resolveText runs first, so texts looked up by '@' also get placeholders.
        // HTML is parsed last, so placeholder values can carry markup.
        binding.goProButton.setTitleText(
            viewModel.applyPlaceholders(
                resolveText(config.buttonTitleText ?: getString(R.string.billing_button_title))
            ).fromHtml2()
        )
        binding.goProButton.setTitleTextColor(resolveColor(config.buttonTitleTextColor, R.color.billing_button_title))
        binding.goProButton.setSubtitleText(
            viewModel.applyPlaceholders(resolveText(config.buttonSubtitleText ?: "")).fromHtml2()
        )
        binding.goProButton.setSubtitleTextColor(
            resolveColor(config.buttonSubtitleTextColor, R.color.billing_button_subtitle)
        )

        binding.rewardedAdButton.backgroundTintList =
            ColorStateList.valueOf(resolveColor(config.adButtonColor, R.color.billing_ad_button))
        binding.rewardedAdButton.setIcon(R.drawable.billing_ic_rewarded_ad)
        binding.rewardedAdButton.setOval(true)
        binding.rewardedAdButton.setTitleText(
            viewModel.applyPlaceholders(
                resolveText(config.adButtonTitleText ?: getString(R.string.billing_ad_button_title))
            ).fromHtml2()
        )
        binding.rewardedAdButton.setTitleTextColor(
            resolveColor(config.adButtonTitleTextColor, R.color.billing_ad_button_title)
        )

        binding.rewardedAdButton.setSubtitleText(
            viewModel.applyPlaceholders(
                resolveText(config.adButtonSubtitleText ?: getString(R.string.billing_ad_button_subtitle))
            ).fromHtml2()
        )
        binding.rewardedAdButton.setSubtitleTextColor(
            resolveColor(config.adButtonSubtitleTextColor, R.color.billing_ad_button_subtitle)
        )

        binding.startButton.backgroundTintList =
            ColorStateList.valueOf(resolveColor(config.startButtonColor, R.color.billing_start_button))
        binding.startButton.setOval(true)
        binding.startButton.setTitleText(
            viewModel.applyPlaceholders(
                resolveText(config.startButtonTitleText ?: getString(R.string.billing_start_button_title))
            ).fromHtml2()
        )
        binding.startButton.setTitleTextColor(
            resolveColor(config.startButtonTitleTextColor, R.color.billing_start_button_title)
        )

        binding.startButton.setSubtitleText(
            viewModel.applyPlaceholders(resolveText(config.startButtonSubtitleText ?: "")).fromHtml2()
        )
        binding.startButton.setSubtitleTextColor(
            resolveColor(config.startButtonSubtitleTextColor, R.color.billing_start_button_subtitle)
        )

        // Both vals are assigned only inside the enum when below. A new PaywallButtonMode value
        // without a branch there fails to compile here.
        val legalText: String
        val legalTextColor: Int
        // The below-button text is shown only in GoPro mode. Other modes hide it and leave its old
        // text in place.
        if (buttonMode == PaywallButtonMode.GoPro) {
            binding.belowButtonText.text = viewModel.applyPlaceholders(
                resolveText(config.belowButtonText ?: getString(R.string.billing_below_button_text))
            ).fromHtml2()
            binding.belowButtonText.setTextColor(
                resolveColor(config.belowButtonTextColor, R.color.billing_below_button_text)
            )
            binding.belowButtonText.isVisible = true
        } else {
            binding.belowButtonText.isVisible = false
        }
        // configurable legal text
        when (buttonMode) {
            PaywallButtonMode.GoPro -> {
                legalText = config.legalText ?: getString(R.string.billing_legal_text)
                legalTextColor = resolveColor(config.legalTextColor, R.color.billing_legal_text)
            }
            PaywallButtonMode.RewardedAd -> {
                legalText = config.adLegalText ?: getString(R.string.billing_ad_legal_text)
                legalTextColor = resolveColor(config.adLegalTextColor, R.color.billing_ad_legal_text)
            }
            PaywallButtonMode.Start -> {
                legalText = config.startLegalText ?: getString(R.string.billing_start_legal_text)
                legalTextColor = resolveColor(config.startLegalTextColor, R.color.billing_start_legal_text)
            }
        }

        // The legal text gets the same treatment as the button texts: '@' lookup, then
        // placeholders, then HTML parsing.
        binding.legalText.text = viewModel.applyPlaceholders(resolveText(legalText)).fromHtml2()
        binding.legalText.setTextColor(legalTextColor)
        binding.legalText.setLinkTextColor(legalTextColor)
        // Links in the legal text open through openUrl with this fragment's context.
        binding.legalText.movementMethod = LinkClickMovementMethod(object : OnLinkClickedListener {
            override fun onLinkClicked(url: String): Boolean {
                requireContext().openUrl(url)
                return true
            }
        })
        val restorePurchaseButtonColor = resolveColor(config.restorePurchaseColor, R.color.billing_restore_purchase)
        binding.restorePurchase.backgroundTintList = ColorStateList.valueOf(restorePurchaseButtonColor)
        val restorePurchaseTextColor =
            resolveColor(config.restorePurchaseTextColor, R.color.billing_restore_purchase_text)
        binding.restorePurchase.setTextColor(restorePurchaseTextColor)

        // All three default to the background color, so with no gradient colors set the background
        // is flat.
        binding.gradientView.setup(
            resolveColor(config.backgroundColor, R.color.billing_background),
            resolveColor(config.gradientStartColor, R.color.billing_background),
            resolveColor(config.gradientEndColor, R.color.billing_background)
        )
    }

    private fun showPurchaseErrorDialog() {
        // Any open dialog is closed first, so the dialog field only ever holds one dialog.
        dismissDialog()
        with(StringDialogBinding.inflate(layoutInflater)) {
            dialogText.setText(R.string.billing_purchase_error_message)
            // Tapping the message text opens an email to the support address.
            dialogText.setOnClickListener { openSupportEmail(it) }
            dialog = AlertDialog.Builder(requireContext())
                .m(R.string.billing_purchase_error_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok) { d, i -> onErrorDialogOk(d, i) }
                .h { onErrorDialogDismiss(it) }
                .n()
        }
    }

    private fun showRestoreErrorDialog() {
        dismissDialog()
        with(StringDialogBinding.inflate(layoutInflater)) {
            dialogText.setText(R.string.billing_restore_error_message)
            dialogText.setOnClickListener { openSupportEmail(it) }
            dialog = AlertDialog.Builder(requireContext())
                .m(R.string.billing_restore_error_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok) { d, i -> onErrorDialogOk(d, i) }
                .h { onErrorDialogDismiss(it) }
                .n()
        }
    }

    private fun openSupportEmail(view: View) =
        requireContext().openEmail(getString(R.string.pi_billing_support_email))

    private fun onErrorDialogOk(d: DialogInterface, i: Int) {
        // This forgets the dialog and clears the error in the view model.
        dialog = null
        viewModel.dismissError()
    }

    private fun onErrorDialogDismiss(d: DialogInterface) {
        // Same handling as onErrorDialogOk, so the error is cleared however this callback is
        // reached.
        dialog = null
        viewModel.dismissError()
    }

    private class ViewModelFactory(
        private val application: Application,
        private val paywallSetup: PaywallSetup,
        private val paywallConfig: PaywallConfig,
        private val tracker: Tracker,
        private val getProducts: GetProductsUseCase,
        private val getPlaceholders: GetPaywallPlaceholdersUseCase,
        private val purchasePro: PurchaseProUseCase
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * modelClass is ignored and a PagerPaywallViewModel is always built. Requesting any other
         * class through this factory fails at the cast.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PagerPaywallViewModel(
                application,
                paywallSetup,
                paywallConfig,
                tracker,
                getProducts,
                getPlaceholders,
                purchasePro
            ) as T
        }
    }

    private class PaywallPagesAdapter(fm: FragmentManager) :
        androidx.fragment.app.x_2(fm) {
        /**
         * j to n hold page 1 (title, title color, subtitle, subtitle color, image URL), o to s
         * hold page 2, and t to x hold page 3. Until setPages runs, texts are empty and colors are
         * 0.
         */
        private var j = ""
        private var k = 0
        private var l = ""
        private var m = 0
        private var n = ""
        private var o = ""
        private var p = 0
        private var q = ""
        private var r = 0
        private var s = ""
        private var t = ""
        private var u = 0
        private var v = ""
        private var w = 0
        private var x = ""

        /**
         * Fixed at three pages. getItem throws for any other position, and setPages fills exactly
         * three slots.
         */
        override fun getCount(): Int = 3
        /**
         * -2 reports every item as having no kept position, so each time pages are asked for again
         * the pager re-creates them instead of keeping fragments from an earlier page set.
         */
        override fun getItemPosition(obj: Any): Int = -2

        /**
         * Each position reads its own five fields. Reordering setPages arguments or these fields
         * moves content between pages.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> createPage(j, k, l, m, n)
            1 -> createPage(o, p, q, r, s)
            2 -> createPage(t, u, v, w, x)
            else -> throw IllegalStateException("There is no page $position.")
        }

        fun setPages(
            title1Text: String, title1Color: Int,
            subtitle1Text: String, subtitle1Color: Int,
            image1Url: String,
            title2Text: String, title2Color: Int,
            subtitle2Text: String, subtitle2Color: Int,
            image2Url: String,
            title3Text: String, title3Color: Int,
            subtitle3Text: String, subtitle3Color: Int,
            image3Url: String
        ) {
            j = title1Text
            k = title1Color
            l = subtitle1Text
            m = subtitle1Color
            n = image1Url
            o = title2Text
            p = title2Color
            q = subtitle2Text
            r = subtitle2Color
            s = image2Url
            t = title3Text
            u = title3Color
            v = subtitle3Text
            w = subtitle3Color
            x = image3Url
        }

        private fun createPage(
            titleText: String,
            titleColor: Int,
            subtitleText: String,
            subtitleColor: Int,
            imageUrl: String
        ) = PaywallPageFragment.newInstance(titleText, titleColor, subtitleText, subtitleColor, imageUrl)
    }
}
