/*
 * Shows a paywall screen and turns its state into one-off UI actions. Every handler set up in
 * onViewCreated starts its own collector, bound to the view lifecycle. Purchase results from the
 * activity-scoped intro state are passed to the paywall view model. Paywall outcomes go back the
 * other way: closing, successful product details and earned reward time. Several handlers call a
 * consume or clear method on the view model before acting on the value.
 */
package com.belnovik.billing.paywall.presentation

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belnovik.billing.R
import databinding.FragmentNativePaywallBinding
import kotlinx.coroutines.launch

class NativePaywallFragment : Fragment() {
    /**
     * Uses the activity as the ViewModelStoreOwner, so this is the same IntroViewModel instance
     * that other fragments of that activity receive.
     */
    private val parentViewModel by viewModels<IntroViewModel>(
        { requireActivity() }
    )
    /**
     * Scoped to this fragment, so its state lives only as long as the paywall fragment.
     */
    private val viewModel by viewModels<PaywallViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses are consumed so the paywall can't be dismissed with the back button.
        requireActivity().onBackPressedDispatcher.addCallback(this) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding by lazy { FragmentNativePaywallBinding.inflate(inflater, container, false) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each non-null purchaseResult emitted by the parent state is passed to the paywall view
        // model.
        parentUiEventNotNull({ it.purchaseResult }) { purchaseResult ->
            viewModel.onPurchaseSuccess(purchaseResult)
        }

        // Consumes the event first and then shows an informational dialog.
        uiEvent({ it.isPurchaseNotFound }) {
            viewModel.consumeUiEvent()
            showPurchaseNotFoundError()
        }

        uiEvent({ it.isPurchaseRestored }) {
            viewModel.consumeUiEvent()
            showPurchaseRestoredInfo()
        }

        // Closing is handed to the activity-scoped parent view model; this fragment does not
        // remove itself.
        uiEvent({ it.isClosed }) {
            parentViewModel.close()
        }

        // The pair's first and second values go to purchaseProduct together with the activity,
        // which the purchase flow is launched from.
        uiEventNotNull({ it.offeringIdToPurchase }) { offering ->
            viewModel.consumePurchaseRequest()
            viewModel.purchaseProduct(requireActivity(), offering.first, offering.second)
        }

        // Transient flags are cleared before the ad is shown over the activity.
        uiEventNotNull({ it.adToWatch }) { adToWatch ->
            viewModel.clearTransientFlags()
            adToWatch.show(requireActivity())
        }

        // Only details that report success are forwarded; other product details are ignored here.
        uiEventNotNull({ it.productDetails }) { productDetails ->
            if (productDetails.isSuccess()) {
                parentViewModel.onPurchaseSuccess(productDetails)
            }
        }

        // Each earned reward duration is added to the parent's auto-close timer.
        uiEventNotNull({ it.rewardedPeriodEarned }) { duration ->
            parentViewModel.addAutoCloseTimerTime(duration)
        }
    }

    private fun showPurchaseNotFoundError() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.unable_to_retrieve_purchase_info)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showPurchaseRestoredInfo() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.success)
            .setMessage(R.string.purchase_restore_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    // Runs the action whenever the paywall state matches the predicate while the view is started.
    private inline fun uiEvent(
        crossinline predicate: (PaywallViewModel.PaywallState) -> Boolean,
        crossinline action: () -> Unit,
    ) {
        // repeatOnLifecycle cancels the collection when the view falls below STARTED and starts a
        // new one on return. The action then runs again for whatever state that new collection
        // receives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.observeUiState().collect { state ->
                    if (predicate(state)) {
                        action()
                    }
                }
            }
        }
    }

    // Runs the action with the selected value of the paywall state whenever it is not null.
    private inline fun <T : Any> uiEventNotNull(
        crossinline selector: (PaywallViewModel.PaywallState) -> T?,
        crossinline action: (T) -> Unit,
    ) {
        // Works the same way as uiEvent, except that the selector both filters and extracts: a
        // null result skips the action.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.observeUiState().collect { state ->
                    val value = selector(state)
                    if (value != null) {
                        action(value)
                    }
                }
            }
        }
    }

    // Runs the action with the selected value of the parent state whenever it is not null.
    private inline fun <T : Any> parentUiEventNotNull(
        crossinline selector: (IntroViewModel.UiState) -> T?,
        crossinline action: (T) -> Unit,
    ) {
        // Collects the parent's state flow rather than the paywall state, using the same
        // STARTED-bound restart behaviour.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                parentViewModel.state.collect { state ->
                    val value = selector(state)
                    if (value != null) {
                        action(value)
                    }
                }
            }
        }
    }
}
