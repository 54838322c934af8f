/*
 * Hosts a purchase screen that may first show an intro pager and then one of three paywall
 * fragments. It reports the outcome to the caller through the activity result. Callers build the
 * launch intent with createIntent, and onCreate builds PaywallViewModel from those extras.
 * onCreate then starts four collectors that run while the activity is at least STARTED. They
 * toggle the spinner, swap fragments in the container and clear what was shown, set the result and
 * finish once the state is closed, and request the paywall when the intro view model reports the
 * intro finished.
 */
package com.belnovik.billing.paywall.presentation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belnovik.billing.intro.model.IntroSetup
import com.belnovik.billing.intro.presentation.IntroPagerFragment
import com.belnovik.billing.intro.presentation.IntroViewModel
import com.belnovik.billing.paywall.model.PaywallSetup
import com.belnovik.billing.paywall.model.PaywallType
import com.belnovik.billing.utils.ViewBindingHolder
import databinding.ActivityPaywallBinding
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import paywall.PaywallSdk
import app.paywall.support.PurchasesHolder
import app.paywall.support.UiUtils
import tracking.Tracker
import app.paywall.CheckPurchaseUseCase
import app.paywall.LoadPaywallConfigUseCase

class PaywallActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds the only intent this activity can read. The paywall setup is always put, while
         * the intro extra is left out when null, so the introSetup getter then returns null.
         */
        fun createIntent(
            context: Context,
            paywallSetup: PaywallSetup,
            introSetup: IntroSetup?
        ): Intent = Intent(context, PaywallActivity::class.java).apply {
            putExtra("PAYWALL_SETUP", paywallSetup)
            if (introSetup != null) {
                putExtra("INTRO_SETUP", introSetup)
            }
        }
    }

    /**
     * Assigned in onCreate after two collectors that read it are launched. Those collectors still
     * see it set because their blocks run only once the activity reaches STARTED, which comes
     * after onCreate returns.
     */
    private lateinit var vmPaywall: PaywallViewModel

    /**
     * Both are obtained lazily from the activity context on first use, which is inside
     * createPaywallFactory during onCreate.
     */
    private val paywallSdk by lazy {
        PaywallSdk.getInstance(this)
    }
    private val purchasesHolder by lazy {
        PurchasesHolder.getInstance(this)
    }

    /**
     * Created on first access, in the last collector of onCreate, through IntroViewModelFactory
     * with the SDK tracker.
     */
    private val introViewModel by viewModels<IntroViewModel> {
        createIntroFactory()
    }

    private val bindingHolder = ViewBindingHolder<ActivityPaywallBinding>()
    private val binding get() = bindingHolder.binding

    /**
     * These getters read the intent on every access. The paywall setup uses a non-null assertion,
     * so an intent not built by createIntent throws here when the paywall factory is made.
     */
    private val introSetup: IntroSetup? get() = intent.getParcelableExtra("INTRO_SETUP")
    private val paywallSetup: PaywallSetup
        get() = intent.getParcelableExtra<PaywallSetup>("PAYWALL_SETUP")!!

    private fun createIntroFactory(): IntroViewModelFactory {
        return IntroViewModelFactory(application, paywallSdk.tracker)
    }

    private fun createPaywallFactory(): PaywallViewModelFactory {
        return PaywallViewModelFactory(
            application,
            paywallSetup,
            introSetup,
            paywallSdk.tracker,
            purchasesHolder.createPurchasesAdapter(),
            purchasesHolder.createPaywallDataSource()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars while keeping the insets stable.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Inflates the binding and sets its root as the content view before any collector reads
        // binding.
        bindingHolder.createView(this) {
            ActivityPaywallBinding.inflate(layoutInflater)
                .also { setContentView(it.root) }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only changes of isLoading reach the views, so for states with isLoading true,
                // true, false the block runs twice. The container is made INVISIBLE rather than
                // GONE, so it keeps its layout space while the progress bar gets the same flag.
                vmPaywall.uiState.map { it.isLoading }.distinctUntilChanged().collect { isLoading ->
                    binding.fragmentContainer.visibility =
                        if (isLoading) View.INVISIBLE else View.VISIBLE
                    UiUtils.setFadeVisibleDelayed(binding.progressBar, isLoading)
                }
            }
        }

        // ViewModelProvider keeps the model for this activity, so the factory runs only when no
        // PaywallViewModel exists yet. A recreated activity receives the existing model and its
        // state.
        vmPaywall = ViewModelProvider(
            this,
            createPaywallFactory()
        )[PaywallViewModel::class.java]

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The intro wins when a state carries both an intro and a paywall. A paywall is
                // placed only when both the paywall and its config are present. Each replace swaps
                // out whatever fragment sat in the container.
                vmPaywall.uiState.collect { state ->
                    if (state.introToShow != null) {
                        supportFragmentManager
                            .beginTransaction()
                            .replace(
                                binding.fragmentContainer.id,
                                IntroPagerFragment.newInstance(state.introToShow)
                            ).commit()
                        // The intro is cleared once shown, so a later emission doesn't place it
                        // again. The paywall is requested through showPaywall when the intro finishes.
                        vmPaywall.clearIntro()
                    } else if (state.paywallToShow != null && state.paywallConfig != null) {
                        // The config type picks the paywall screen; anything unknown falls back to the native one
                        if (PaywallType.Web.str.equals(state.paywallConfig.type, true)) {
                            // The type comparison ignores case, so a config type that differs from
                            // PaywallType.Web.str only in letter case still picks the web
                            // fragment.
                            supportFragmentManager
                                .beginTransaction()
                                .replace(
                                    binding.fragmentContainer.id,
                                    WebPaywallFragment.newInstance(
                                        state.paywallToShow, state.paywallConfig
                                    )
                                ).commit()
                        } else if (PaywallType.Pager.str
                                .equals(state.paywallConfig.type, true)
                        ) {
                            supportFragmentManager
                                .beginTransaction()
                                .replace(
                                    binding.fragmentContainer.id,
                                    PagerPaywallFragment.newInstance(
                                        state.paywallToShow, state.paywallConfig
                                    )
                                ).commit()
                        } else {
                            supportFragmentManager
                                .beginTransaction()
                                .replace(
                                    binding.fragmentContainer.id,
                                    NativePaywallFragment.newInstance(
                                        state.paywallToShow, state.paywallConfig
                                    )
                                ).commit()
                        }
                        // The paywall is cleared once placed, so a later emission doesn't place
                        // a new one.
                        vmPaywall.clearPaywall()
                    }
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vmPaywall.uiState.collect { state ->
                    if (state.isClosed) {
                        // A completed purchase takes priority and returns RESULT_OK with the SKU.
                        // Otherwise any non-null rewarded flag, true or false, returns RESULT_OK
                        // with that flag.
                        val purchase = state.purchaseResult
                        if (purchase != null && purchase.isPurchased) {
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra("PURCHASED_SKU", purchase.sku)
                            )
                        } else if (state.isRewardedPeriodEarned != null) {
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra("EARNED_REWARDED_PERIOD", state.isRewardedPeriodEarned)
                            )
                        }
                        // When neither branch applies, no result is set, so the caller receives
                        // the activity default, RESULT_CANCELED.
                        finish()
                    }
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // showPaywall is called on every collected state whose introFinished is true, not
                // only on the first one.
                introViewModel.state.collect {
                    if (it.introFinished) {
                        vmPaywall.showPaywall()
                    }
                }
            }
        }
    }

    /**
     * Ignores modelClass and always builds an IntroViewModel. The unchecked cast holds because
     * this factory is only used by the IntroViewModel delegate above.
     */
    private class IntroViewModelFactory(
        private val application: Application,
        private val tracker: Tracker
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return IntroViewModel(application, tracker) as T
        }
    }

    /**
     * Also ignores modelClass and always builds a PaywallViewModel. It passes the launch extras,
     * the SDK tracker and the two objects from PurchasesHolder as the purchase check and the
     * config loader.
     */
    private class PaywallViewModelFactory(
        private val application: Application,
        private val paywallSetup: PaywallSetup,
        private val introSetup: IntroSetup?,
        private val tracker: Tracker,
        private val checkPurchase: CheckPurchaseUseCase,
        private val loadPaywallConfig: LoadPaywallConfigUseCase
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PaywallViewModel(
                application, paywallSetup, introSetup, tracker, checkPurchase, loadPaywallConfig
            ) as T
        }
    }
}
