/*
 * Hosts the intro flow. On a fresh start it puts an IntroPagerFragment, built from the IntroSetup
 * in the launching intent, into the fragment container. It finishes itself as soon as
 * IntroViewModel's state shows the intro closed or finished. The view model comes from a private
 * factory that passes in the application and the tracker of the PaywallSdk instance.
 */
package com.belnovik.billing.intro.presentation

import android.app.Application
import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belnovik.billing.intro.model.IntroSetup
import com.belnovik.billing.utils.ViewBindingHolder
import kotlinx.coroutines.launch
import tracking.Tracker
import databinding.ActivityIntroBinding
import paywall.PaywallSdk

internal class IntroActivity : AppCompatActivity() {

    /**
     * Created on first use, which is when the view model factory asks for the tracker.
     */
    private val paywallSdk: PaywallSdk by lazy { PaywallSdk.getInstance(this) }

    private val viewModel: IntroViewModel by viewModels { createViewModelFactory() }

    private val bindingHolder = ViewBindingHolder<ActivityIntroBinding>()
    private val binding get() = bindingHolder.binding

    /**
     * Read from the intent on every access; the !! throws if the activity was started without this
     * extra.
     */
    private val introSetup: IntroSetup
        get() = intent.getParcelableExtra(EXTRA_INTRO_SETUP)!!

    private fun createViewModelFactory(): IntroViewModelFactory {
        return IntroViewModelFactory(
            application = application,
            tracker = paywallSdk.tracker,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingHolder.createView(this) { ActivityIntroBinding.inflate(layoutInflater).apply { setContentView(root) } }

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on return.
            // Because a StateFlow replays its current value, a close that happened while the
            // activity was stopped still finishes it.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect {
                    if (it.isClosed || it.introFinished) finish()
                }
            }
        }
        // Swallows back presses so the intro cannot be left with the back button.
        onBackPressedDispatcher.addCallback(this) {}
        // After recreation the fragment manager restores the existing pager fragment, so replacing
        // it again would restart the pager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, IntroPagerFragment.newInstance(introSetup))
                .commit()
        }
    }

    /**
     * Returns an IntroViewModel whatever class is requested; the unchecked cast holds only because
     * viewModels here asks for IntroViewModel.
     */
    private class IntroViewModelFactory(
        private val application: Application,
        private val tracker: Tracker,
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return IntroViewModel(application, tracker) as T
        }
    }

    companion object {
        private const val EXTRA_INTRO_SETUP = "INTRO_SETUP"
    }
}
