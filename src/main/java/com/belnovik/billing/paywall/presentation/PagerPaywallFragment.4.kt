/*
 * Shows a three-page swipeable paywall whose texts, colors, images and action button come from the
 * PaywallConfig and PaywallSetup that Factory.newInstance stores in the fragment arguments. A
 * PagerPaywallViewModel, built by the private ViewModelFactory, owns the screen state.
 * onViewCreated starts one STARTED-bound coroutine per concern, and each maps the PaywallState
 * flow to a Boolean or a button mode before toggling views, progress indicators or calling
 * bindConfig. Clicks call view-model methods directly. An activity-scoped PaywallViewModel
 * supplies purchase results that are forwarded into the page view model, and one-shot events,
 * including the error dialogs kept in the dialog field, go through handlePaywallEvents.
 */
package com.belnovik.billing.paywall.presentation

import android.app.Application
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.createViewModelLazy
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager.widget.PagerAdapter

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
import app.paywall.support.fromHtml
import app.paywall.support.openEmail
import app.paywall.support.openUrl
import app.paywall.support.getColorOrDefault as toColor
import app.paywall.support.setFadeVisible
import app.paywall.support.setFadeVisibleDelayed

import paywall.PaywallSdk
import usecase.MetaDataReader

import tracking.Tracker

import app.paywall.GetPaywallPlaceholdersUseCase
import app.paywall.GetProductsUseCase
import usecase.PurchaseProUseCase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

class PagerPaywallFragment : Fragment() {

    /**
     * The error dialog on screen, or null. Each show call dismisses the previous dialog first, and
     * the OK, dismiss and onDestroyView paths all reset this to null, so at most one dialog is
     * referenced at a time.
     */
    private var dialog: AlertDialog? = null

    companion object Factory {
        /**
         * The supported way to create this fragment. The paywallConfig and paywallSetup getters
         * read these two keys with !!, so a fragment built without them throws
         * NullPointerException on first access.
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
     * Lazy because requireContext() throws until the fragment is attached; createFactory touches
     * both for the first time when the view model is first requested in onViewCreated.
     */
    private val paywallSdk by lazy { PaywallSdk.getInstance(requireContext()) }
    private val purchaseDependencies by lazy { PurchasesHolder.getInstance(requireContext()) }

    /**
     * The factory lambda runs only when no instance exists yet in this fragment's ViewModelStore;
     * after a configuration change the existing instance is reused and createFactory is not
     * called.
     */
    private val viewModel: PagerPaywallViewModel by viewModels { createFactory() }
    // The collectors below read this page's state through the name presenter.
    private val presenter get() = viewModel

    private val bindingHolder = ViewBindingHolder<FragmentPaywallBinding>()
    /**
     * Every renderer below reads this; they run in viewLifecycleOwner's scope under
     * repeatOnLifecycle, so they are cancelled before the view is torn down.
     */
    private val binding: FragmentPaywallBinding get() = bindingHolder.binding

    /**
     * Read from the arguments on every access, not cached.
     */
    private val paywallConfig: PaywallConfig get() = requireArguments().getParcelable<PaywallConfig>("PAYWALL_CONFIG")!!

    private val paywallSetup: PaywallSetup get() = requireArguments().getParcelable<PaywallSetup>("PAYWALL_SETUP")!!

    /**
     * Gathers the application, the SDK tracker and the three use cases from PurchasesHolder and
     * hands them to PagerPaywallViewModel through its constructor.
     */
    private fun createFactory(): ViewModelProvider.Factory = ViewModelFactory(
        requireActivity().application,
        paywallSetup,
        paywallConfig,
        paywallSdk.tracker,
        purchaseDependencies.productsUseCase,
        purchaseDependencies.placeholdersUseCase,
        purchaseDependencies.purchaseProUseCase
    )

    /**
     * The callback is registered with this fragment as lifecycle owner, so it is active only while
     * the fragment is at least STARTED and is removed when it is destroyed; its empty body means
     * back presses do nothing at all.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Intercepts back presses while the paywall is shown
        activity?.onBackPressedDispatcher?.addCallback(this) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        return bindingHolder.createView(viewLifecycleOwner) {
            FragmentPaywallBinding.inflate(inflater, container, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes any dialog still showing when the view goes away; dismissDialog swallows
        // exceptions from dismiss and clears the field either way.
        dismissDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener sizes the statusBar view from the insets; requestApplyInsets then asks for
        // a new dispatch so the listener runs even if insets were delivered before it was set.
        ViewCompat.setOnApplyWindowInsetsListener(binding.contentContainer) { _, insets -> applyWindowInsets(insets) }
        ViewCompat.requestApplyInsets(binding.contentContainer)

        // Both calls run synchronously before any of the collectors below begins collecting.
        viewModel.onTermsLinksReady(resources)
        viewModel.clearUiState()

        // Each concern gets its own coroutine because each collect suspends for as long as its
        // flow emits, so one coroutine would only ever reach its first collect. repeatOnLifecycle
        // cancels collection below STARTED and starts it again from scratch on the next start,
        // which also resets every distinctUntilChanged.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // bindConfig re-binds the whole screen for every button mode value once loading
                    // (placeholders included) is over.
                    collectButtonModes(this@PagerPaywallFragment, this@PagerPaywallFragment)
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // The content is hidden behind the progress bar while loading.
                    ProcessingStateCollector().invoke()
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // The buttons are disabled while a request runs, to block repeat taps.
                    ButtonsEnabledStateCollector().invoke()
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    PurchasingStateCollector().invoke()
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Unlike the other Boolean flows, restoreState has no distinctUntilChanged, so
                    // every state emission re-applies the restore progress and the restore
                    // button's enabled flag.
                    presenter.observeUiState().restoreState.collect(RestoreProgressCollector())
                }
        }

        // This is the first use of paywallViewModel, which creates it on demand; states whose
        // purchaseResult is null are skipped by mapNotNull.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // The shared purchase check reaches this page's view model.
                    paywallViewModel.uiState.mapNotNull { it.purchaseResult }.collect { viewModel.onPurchaseSuccess(it) }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle
                .repeatOnLifecycle(Lifecycle.State.STARTED) {
                    PagerPaywallEventsCollector().invoke()
                }
        }

        // Each handler forwards to exactly one view-model method, and the view argument is
        // ignored; the go-pro button passes null to onTrialClicked.
        binding.navIcon.setOnClickListener { onCloseClicked(it) }
        binding.goProButton.setOnClickListener { onGoProClicked(it) }
        binding.rewardedAdButton.setOnClickListener { onAdClicked(it) }
        binding.startButton.setOnClickListener { onStartClicked(it) }
        binding.restorePurchase.setOnClickListener { onRestoreClicked(it) }
    }

    /**
     * Dismisses and forgets the current dialog; a no-op apart from the reset when dialog is
     * already null.
     */
    private fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            // Ignore failures while dismissing
        }
        dialog = null
    }

    // Values starting with '@' are looked up by the name that follows
    private fun resolveText(text: String) = if (text.startsWith('@')) {
        // Example: "@promo_title" is looked up as "promo_title" through MetaDataReader, and a null
        // result becomes "". Text without a leading '@', including "", is returned unchanged.
        MetaDataReader.readString(requireContext(), text.substring(1)) ?: ""
    } else {
        text
    }

    /**
     * Calls getColorOrDefault, imported as toColor, on the possibly null config string and passes
     * colorResId as its default, together with the context it needs to resolve that resource.
     */
    private fun resolveColor(color: String?, colorResId: Int): Int =
        color.toColor(colorResId, requireContext())

    /**
     * Moves the top edge of both bar types into the statusBar view's height and passes left, right
     * and bottom on unchanged. Example: a statusBars top of 63 and a navigationBars top of 0 give
     * the view a height of 63 px.
     */
    private fun applyWindowInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

        val statusBar = binding.statusBar
        // The cast requires the statusBar view's parent to give it MarginLayoutParams; any other
        // type throws ClassCastException here.
        val statusBarLP = statusBar.layoutParams as ViewGroup.MarginLayoutParams
        statusBarLP.height = bars.top + navBars.top

        // Assigning the params back is what makes the view request a new layout with the changed
        // height.
        statusBar.layoutParams = statusBarLP

        // The status bar view takes up the top insets
        return WindowInsetsCompat
            .Builder(insets)
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(bars.left, 0, bars.right, bars.bottom))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(navBars.left, 0, navBars.right, navBars.bottom))
            .build()
    }

    private fun onCloseClicked(view: View?) = viewModel.onCloseClicked()

    private fun onGoProClicked(view: View?) = viewModel.onTrialClicked(null)

    private fun onAdClicked(view: View?) = viewModel.onWatchAd()

    private fun onStartClicked(view: View?) = viewModel.onStartClicked()

    private fun onRestoreClicked(view: View?) = viewModel.onRestorePurchase()

    /**
     * Rebuilds the whole screen for one button mode: one of the three action buttons is shown,
     * every text and color is resolved with a resource fallback, and a fresh pager adapter is
     * installed. Because it runs again for each new mode, every property it touches is set on each
     * call rather than only when it changes.
     */
    private fun bindConfig(config: PaywallConfig, buttonMode: PaywallButtonMode, setup: PaywallSetup) {
        // Views visibility
        binding.goProButton.isVisible = buttonMode == PaywallButtonMode.GoPro
        binding.rewardedAdButton.isVisible = buttonMode == PaywallButtonMode.RewardedAd
        binding.startButton.isVisible = buttonMode == PaywallButtonMode.Start

        // The status bar strip falls back to the billing_button color resource.
        val statusBarColor = resolveColor(config.statusBarColor, R.color.billing_button)
        binding.statusBar.backgroundTintList = ColorStateList.valueOf(statusBarColor)

        binding.navIcon.setImageResource(
            when {
                // Example: navIcon "CLOSE" or "close" gives the close drawable, since equals
                // ignores case; null or any other value gives the back drawable.
                PaywallNavIcon.Close.str.equals(config.navIcon, true) -> R.drawable.billing_ic_close
                else -> R.drawable.billing_ic_back
            }
        )

        // The icon is hidden only when navIcon matches PaywallNavIcon.Off.str ignoring case; a
        // null navIcon leaves it visible with the back drawable.
        binding.navIcon.isVisible = !PaywallNavIcon.Off.str.equals(config.navIcon, true)

        binding.navIcon.imageTintList =
            ColorStateList.valueOf(resolveColor(config.backButtonColor, R.color.billing_back_button))

        // Pager page1
        val title1 = resolveText(config.title1Text ?: "")
        val title1Color = resolveColor(config.title1TextColor, R.color.billing_text)

        val subtitle1 = resolveText(config.subtitle1Text ?: "")
        val subtitle1Color = resolveColor(config.subtitle1TextColor, R.color.billing_text)
        // A missing image URL becomes "", so each page always gets a non-null string.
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

        // A new adapter is built on each bindConfig call on childFragmentManager, so the page
        // fragments are children of this fragment; setPages fills it before it reaches the pager.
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
        // The indicator is attached after the adapter, so it is bound to a pager that already has
        // its pages.
        binding.pager.adapter = fragmentAdapter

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
        // Order of steps: resolveText for '@' lookups, then applyPlaceholders, then HTML parsing,
        // so any markup carried by placeholder values is parsed as well.
        binding.goProButton.setTitleText(
            viewModel.applyPlaceholders(
                resolveText(config.buttonTitleText ?: getString(R.string.billing_button_title))
            ).fromHtml()
        )
        binding.goProButton.setTitleTextColor(resolveColor(config.buttonTitleTextColor, R.color.billing_button_title))
        binding.goProButton.setSubtitleText(
            viewModel.applyPlaceholders(resolveText(config.buttonSubtitleText ?: "")).fromHtml()
        )
        binding.goProButton.setSubtitleTextColor(
            resolveColor(config.buttonSubtitleTextColor, R.color.billing_button_subtitle)
        )

        binding.rewardedAdButton.backgroundTintList =
            ColorStateList.valueOf(resolveColor(config.adButtonColor, R.color.billing_ad_button))
        // The rewarded button gets a fixed icon and an oval shape on every bind; only its colors
        // and texts come from config.
        binding.rewardedAdButton.setIcon(R.drawable.billing_ic_rewarded_ad)
        binding.rewardedAdButton.setOval(true)
        binding.rewardedAdButton.setTitleText(
            viewModel.applyPlaceholders(
                resolveText(config.adButtonTitleText ?: getString(R.string.billing_ad_button_title))
            ).fromHtml()
        )
        binding.rewardedAdButton.setTitleTextColor(
            resolveColor(config.adButtonTitleTextColor, R.color.billing_ad_button_title)
        )

        binding.rewardedAdButton.setSubtitleText(
            viewModel.applyPlaceholders(
                resolveText(config.adButtonSubtitleText ?: getString(R.string.billing_ad_button_subtitle))
            ).fromHtml()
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
            ).fromHtml()
        )
        binding.startButton.setTitleTextColor(
            resolveColor(config.startButtonTitleTextColor, R.color.billing_start_button_title)
        )

        binding.startButton.setSubtitleText(
            viewModel.applyPlaceholders(resolveText(config.startButtonSubtitleText ?: "")).fromHtml()
        )
        binding.startButton.setSubtitleTextColor(
            resolveColor(config.startButtonSubtitleTextColor, R.color.billing_start_button_subtitle)
        )

        // Declared without a value because the when below assigns both in each branch; this
        // compiles only while the when covers every PaywallButtonMode, so a new mode needs a
        // branch of its own.
        val legalText: String
        val legalTextColor: Int
        // The below-button text exists only for GoPro; in other modes the view is hidden and keeps
        // whatever text it held before.
        if (buttonMode == PaywallButtonMode.GoPro) {
            binding.belowButtonText.text = viewModel.applyPlaceholders(
                resolveText(config.belowButtonText ?: getString(R.string.billing_below_button_text))
            ).fromHtml()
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

        // Legal text goes through the same resolve, placeholder and HTML steps as the buttons, and
        // its links are drawn in the same color as the text.
        binding.legalText.text = viewModel.applyPlaceholders(resolveText(legalText)).fromHtml()
        binding.legalText.setTextColor(legalTextColor)
        binding.legalText.setLinkTextColor(legalTextColor)
        // Link taps open the URL with openUrl and report true back to LinkClickMovementMethod.
        binding.legalText.movementMethod = LinkClickMovementMethod(object : OnLinkClickedListener {
            override fun onLinkClicked(url: String): Boolean {
                openUrl(requireContext(), url)
                return true
            }
        })
        // The restore button's background and text colors are set here; its enabled state is
        // driven by RestoreProgressCollector.
        val restorePurchaseButtonColor = resolveColor(config.restorePurchaseColor, R.color.billing_restore_purchase)
        binding.restorePurchase.backgroundTintList = ColorStateList.valueOf(restorePurchaseButtonColor)
        val restorePurchaseTextColor =
            resolveColor(config.restorePurchaseTextColor, R.color.billing_restore_purchase_text)
        binding.restorePurchase.setTextColor(restorePurchaseTextColor)

        // All three gradient colors fall back to the same billing_background resource when config
        // leaves them out.
        binding.gradientView.setup(
            resolveColor(config.backgroundColor, R.color.billing_background),
            resolveColor(config.gradientStartColor, R.color.billing_background),
            resolveColor(config.gradientEndColor, R.color.billing_background)
        )
    }

    /**
     * Dismisses any earlier dialog and then shows one whose message opens the support email when
     * tapped; OK and any later dismissal both clear the field and notify the view model.
     */
    private fun showPurchaseErrorDialog() {
        dismissDialog()
        with(StringDialogBinding.inflate(layoutInflater)) {
            dialogText.setText(R.string.billing_purchase_error_message)
            dialogText.setOnClickListener { openSupportEmail(it) }
            dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.billing_purchase_error_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok) { d, i -> onErrorDialogOk(d, i) }
                .setOnDismissListener { onErrorDialogDismiss(it) }
                .show()
        }
    }

    /**
     * Same structure as showPurchaseErrorDialog with the restore strings, and it reports closing
     * through the same onPurchaseErrorDialogDismissed call.
     */
    private fun showRestoreErrorDialog() {
        dismissDialog()
        with(StringDialogBinding.inflate(layoutInflater)) {
            dialogText.setText(R.string.billing_restore_error_message)
            dialogText.setOnClickListener { openSupportEmail(it) }
            dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.billing_restore_error_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok) { d, i -> onErrorDialogOk(d, i) }
                .setOnDismissListener { onErrorDialogDismiss(it) }
                .show()
        }
    }

    /**
     * The view argument is ignored; the address comes from the pi_billing_support_email string
     * resource.
     */
    private fun openSupportEmail(view: View) =
        openEmail(requireContext(), getString(R.string.pi_billing_support_email))

    /**
     * The field is cleared before the view model is told, so a later dismissDialog does not act on
     * a dialog that has already closed.
     */
    private fun onErrorDialogOk(d: DialogInterface, i: Int) {
        dialog = null
        viewModel.onPurchaseErrorDialogDismissed()
    }

    private fun onErrorDialogDismiss(d: DialogInterface) {
        dialog = null
        viewModel.onPurchaseErrorDialogDismissed()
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
         * modelClass is ignored and a PagerPaywallViewModel is always built; the factory is only
         * given to viewModels for that class, where the unchecked cast to T holds.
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

    /**
     * Supplies three page fragments built by PaywallPageFragment.newInstance from the fifteen
     * values set by setPages. getItem runs only when the pager needs a fresh page fragment, so
     * values are read at that moment.
     */
    private class PaywallPagesAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        /**
         * The fields hold the title, title color, subtitle, subtitle color and image URL of pages
         * 1, 2 and 3. Until setPages runs, texts are empty and colors are 0.
         */
        private var title1Text = ""
        private var title1Color = 0
        private var subtitle1Text = ""
        private var subtitle1Color = 0
        private var image1Url = ""
        private var title2Text = ""
        private var title2Color = 0
        private var subtitle2Text = ""
        private var subtitle2Color = 0
        private var image2Url = ""
        private var title3Text = ""
        private var title3Color = 0
        private var subtitle3Text = ""
        private var subtitle3Color = 0
        private var image3Url = ""

        /**
         * Fixed at three, so the pager only asks for positions 0 to 2, the ones getItem handles.
         */
        override fun getCount(): Int = 3
        /**
         * POSITION_NONE reports every item as having no kept position, so each time pages are
         * asked for again the pager re-creates them instead of keeping fragments from an earlier
         * page set.
         */
        override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

        /**
         * Each branch reads the current field values, so setPages has to run before the adapter is
         * given to the pager, as bindConfig does.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> createPage(title1Text, title1Color, subtitle1Text, subtitle1Color, image1Url)
            1 -> createPage(title2Text, title2Color, subtitle2Text, subtitle2Color, image2Url)
            2 -> createPage(title3Text, title3Color, subtitle3Text, subtitle3Color, image3Url)
            else -> throw IllegalStateException("There is no page $position.")
        }

        /**
         * Only copies values into the fields and does not notify the pager, so pages created
         * earlier keep their old content until they are created again.
         */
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
            this.title1Text = title1Text
            this.title1Color = title1Color
            this.subtitle1Text = subtitle1Text
            this.subtitle1Color = subtitle1Color
            this.image1Url = image1Url
            this.title2Text = title2Text
            this.title2Color = title2Color
            this.subtitle2Text = subtitle2Text
            this.subtitle2Color = subtitle2Color
            this.image2Url = image2Url
            this.title3Text = title3Text
            this.title3Color = title3Color
            this.subtitle3Text = subtitle3Text
            this.subtitle3Color = subtitle3Color
            this.image3Url = image3Url
        }

        /**
         * One shared call for the three getItem branches, each passing its own five values.
         */
        private fun createPage(
            titleText: String,
            titleColor: Int,
            subtitleText: String,
            subtitleColor: Int,
            imageUrl: String
        ) = PaywallPageFragment.newInstance(titleText, titleColor, subtitleText, subtitleColor, imageUrl)
    }

    /**
     * Scoped to the hosting activity: the store, default factory and creation extras all come from
     * requireActivity(), so every fragment of that activity asking for PaywallViewModel this way
     * gets the same instance. First access throws if the fragment is not attached.
     */
    private val paywallViewModel: PaywallViewModel by createViewModelLazy(
        PaywallViewModel::class,
        ViewModelStoreProvider2(this),
        CreationExtrasProvider2(null, this),
        ViewModelFactoryProvider(this)
    )

    private class ViewModelFactoryProvider(
        private val fragment: Fragment
    ) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
    }

    private class ViewModelStoreProvider2(
        private val fragment: Fragment
    ) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
    }

    private class CreationExtrasProvider2(
        private val extrasProvider: (() -> CreationExtras)?,
        private val fragment: Fragment
    ) : () -> CreationExtras {
        /**
         * extrasProvider is passed as null above, so the activity's default creation extras are
         * always the ones used.
         */
        override fun invoke(): CreationExtras = extrasProvider?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }

    private class FragmentProvider(
        private val fragment: Fragment
    ) : () -> Fragment {
        override fun invoke(): Fragment = fragment
    }

    // Button modes are only forwarded while the state is not loading.
    private suspend fun collectButtonModes(
        stateOwner: PagerPaywallFragment,
        renderTarget: PagerPaywallFragment
    ) = stateOwner.presenter.observeUiState()
        .mapNotNull { state -> if (state.buttonMode != null && !state.isLoading) state.buttonMode else null }
        .distinctUntilChanged()
        .collect(ButtonModeSink(renderTarget))

    /**
     * Maps each state to its purchaseErrorMessage, skipping nulls and repeats, and shows each new
     * message as a long toast.
     */
    private suspend fun collectMessages(
        stateOwner: PagerPaywallFragment,
        renderTarget: PagerPaywallFragment
    ) = stateOwner.presenter.observeUiState()
        .mapNotNull { state -> state.purchaseErrorMessage }
        .distinctUntilChanged()
        .collect(ToastSink(renderTarget))

    /**
     * Receives only distinct, non-loading modes. Example: states (Start, loading), (Start, ready),
     * (Start, ready), (GoPro, ready) call bindConfig once for Start and then once for GoPro.
     */
    private class ButtonModeSink(
        private val fragment: PagerPaywallFragment
    ) : FlowCollector<PaywallButtonMode> {
        override suspend fun emit(value: PaywallButtonMode) {
            fragment.bindConfig(fragment.paywallConfig, value, fragment.paywallSetup)
        }
    }

    private class ToastSink(
        private val fragment: PagerPaywallFragment
    ) : FlowCollector<String> {
        override suspend fun emit(value: String) = Toast.makeText(fragment.requireContext(), value, Toast.LENGTH_LONG).show()
    }

    private inner class ProcessingStateCollector {
        @JvmName("processingState")
        suspend operator fun invoke() {
            presenter.observeUiState().processingState.collect(ProgressBarVisibilityCollector())
        }
    }

    private inner class PurchasingStateCollector {
        @JvmName("purchasingState")
        suspend operator fun invoke() {
            presenter.observeUiState().purchasingState.collect(PurchasingProtectorCollector())
        }
    }

    private inner class ButtonsEnabledStateCollector {
        @JvmName("buttonsEnabledState")
        suspend operator fun invoke() {
            presenter.observeUiState().buttonsEnabledState.collect(ButtonsEnabledCollector())
        }
    }

    /**
     * A new wrapper is built on each access; distinctUntilChanged drops repeats, so the views are
     * touched only when the Boolean flips.
     */
    private val Flow<PaywallState>.buttonsEnabledState: Flow<Boolean>
        get() = ButtonsEnabledStateFlow(this).distinctUntilChanged()

    // The value is true while a request is running, so the buttons are disabled then
    private inner class ButtonsEnabledCollector : FlowCollector<Boolean> {
        override suspend fun emit(buttonsEnabled: Boolean) {
            // The button progress indicator shows at the same moment the three action buttons are
            // disabled; the restore button is not affected here.
            binding.buttonProgress.setFadeVisible(buttonsEnabled)

            binding.goProButton.isEnabled = !buttonsEnabled
            binding.rewardedAdButton.isEnabled = !buttonsEnabled
            binding.startButton.isEnabled = !buttonsEnabled
        }
    }

    /**
     * A cold Flow: each collect subscribes to source again and forwards one Boolean per state.
     */
    private inner class ButtonsEnabledStateFlow(
        private val source: Flow<PaywallState>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(ButtonsEnabledFlowCollector(collector))
        }
    }

    private inner class ButtonsEnabledFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallState> {
        /**
         * Example: isWatchAdRequested true with the other two false emits true; only all three
         * false emits false.
         */
        override suspend fun emit(uiState: PaywallState) {
            collector.emit(
                uiState.isGoProRequested
                        || uiState.isWatchAdRequested
						|| uiState.isStartRequested
            )
        }
    }

    private val Flow<PaywallState>.processingState: Flow<Boolean>
        get() = ProcessingStateFlow(this).distinctUntilChanged()

    private inner class ProcessingFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallState> {
        override suspend fun emit(uiState: PaywallState) {
            // Only isLoading is forwarded; changes to other fields yield the same value and are
            // dropped by distinctUntilChanged in processingState.
            collector.emit(uiState.isLoading)
        }
    }

    private inner class ProcessingStateFlow(
        private val source: Flow<PaywallState>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(ProcessingFlowCollector(collector))
        }
    }

    private inner class ProgressBarVisibilityCollector : FlowCollector<Boolean> {
        override suspend fun emit(loading: Boolean) {
            // INVISIBLE rather than GONE keeps the content's layout space, so the screen does not
            // shift when loading ends.
            binding.contentContainer.visibility =
                when (loading) {
                    true -> View.INVISIBLE
                    false -> View.VISIBLE
                }

            binding.progressBar.setFadeVisibleDelayed(loading)
        }
    }

    private val Flow<PaywallState>.purchasingState: Flow<Boolean>
        get() = PurchasingStateFlow(this).distinctUntilChanged()

    private inner class PurchasingFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallState> {
        override suspend fun emit(uiState: PaywallState) {
            // Only a GoPro request counts here; ad and start requests do not show the purchasing
            // protector.
            collector.emit(uiState.isGoProRequested)
        }
    }

    private inner class PurchasingStateFlow(
        private val source: Flow<PaywallState>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(PurchasingFlowCollector(collector))
        }
    }

    private inner class PurchasingProtectorCollector : FlowCollector<Boolean> {
        override suspend fun emit(purchasing: Boolean) {
            binding.purchasingProtector.setFadeVisible(purchasing)
        }
    }

    private val Flow<PaywallState>.restoreState: Flow<Boolean>
        get() = RestoreStateFlow(this)

    private inner class RestoreProgressCollector : FlowCollector<Boolean> {
        override suspend fun emit(restoring: Boolean) {
            binding.restorePurchaseProgress.setFadeVisible(restoring)
            // Only the restore button is disabled while restoring; the three action buttons follow
            // buttonsEnabledState.
            binding.restorePurchase.isEnabled = !restoring
        }
    }

    private inner class RestoreStateFlow(
        private val source: Flow<PaywallState>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(RestoreFlowCollector(collector))
        }
    }

    private inner class RestoreFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallState> {
        override suspend fun emit(uiState: PaywallState) {
            // Forwards isPurchaseRestoreRequested for every state, with no filtering.
            collector.emit(uiState.isPurchaseRestoreRequested)
        }
    }

    private inner class PagerPaywallEventsCollector {
        @JvmName("eventsStateFlowCollect")
        suspend operator fun invoke() {
            // Collects the raw state with no mapping or distinctUntilChanged, so every emission
            // reaches PriceCollector.
            presenter.observeUiState().collect(PriceCollector())
        }
    }

    /**
     * Acts on the one-shot fields of the screen state (purchase, ad, dialogs, close with its result).
     */
    private inner class PriceCollector : FlowCollector<PaywallState> {
        /**
         * Hands both view models and the two dialog functions to handlePaywallEvents as callbacks,
         * so any dialog it triggers goes through the functions above and shares the single dialog
         * field.
         */
        override suspend fun emit(value: PaywallState) = handlePaywallEvents(
            value, viewModel, paywallViewModel, ::showPurchaseErrorDialog, ::showRestoreErrorDialog
        )
    }
}
