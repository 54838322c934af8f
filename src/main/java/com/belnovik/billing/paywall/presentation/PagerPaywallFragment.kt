/*
 * Shows a paywall page inside a parent fragment and connects two state holders: its own presenter
 * and a view model shared with the parent. onViewCreated starts one collector per event, each
 * bound to the view lifecycle. Presenter states trigger purchases, ad display, error toasts and
 * closing. Successful purchases and earned rewarded periods go up to the shared view model, and a
 * purchase result from the shared view model goes down to the presenter.
 */
package com.belnovik.billing.paywall.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belnovik.billing.R
import databinding.PaywallBinding
import kotlinx.coroutines.launch

class PagerPaywallFragment : Fragment() {

    // Shared with the hosting paywall fragment
    private val viewModel: PaywallViewModel by viewModels(ownerProducer = { requireParentFragment() })
    /**
     * Scoped to this fragment, so the parent cannot see it, unlike viewModel.
     */
    private val presenter: PagerPaywallPresenter by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The lazy value is read on the next line, so the binding is inflated during this call and
        // is not kept afterwards.
        val binding by lazy { PaywallBinding.inflate(inflater, container, false) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Swallow back presses while the paywall is shown
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { }

        // Each handler below runs in its own coroutine, so nothing fixes their order when one
        // state matches several of them.
        parentUiEventNotNull({ it.purchaseResult }) { result ->
            presenter.onPurchaseSuccess(result)
        }

        uiEvent({ it.isPurchaseRestored }) {
            presenter.resetPurchaseState()
            showRestoreError()
        }

        uiEvent({ it.isPurchaseNotFound }) {
            presenter.resetPurchaseState()
            showPurchaseError()
        }

        uiEvent({ it.isClosed }) {
            viewModel.close()
        }

        uiEventNotNull({ it.offeringIdToPurchase }) { offeringData ->
            presenter.dismissError()
            presenter.purchaseProduct(requireActivity(), offeringData.first, offeringData.second)
        }

        uiEventNotNull({ it.adToWatch }) { ad ->
            presenter.clearTransientFlags()
            ad.show(requireActivity())
        }

        // Only successful results reach the shared view model; any other result is ignored here.
        uiEventNotNull({ it.purchaseResult }) { purchaseResult ->
            if (purchaseResult.isSuccess()) {
                viewModel.setPurchaseResult(purchaseResult)
            }
        }

        uiEventNotNull({ it.rewardedPeriodEarned }) { rewardedPeriod ->
            viewModel.setRewardedPeriodEarned(rewardedPeriod)
        }
    }

    /**
     * requireContext throws if the fragment is detached, and this is only called from collectors
     * that run while the view is STARTED.
     */
    private fun showRestoreError() {
        Toast.makeText(requireContext(), R.string.paywall_restore_error, Toast.LENGTH_LONG).show()
    }

    private fun showPurchaseError() {
        Toast.makeText(requireContext(), R.string.paywall_purchase_error, Toast.LENGTH_LONG).show()
    }

    // Runs the action whenever the presenter state matches the predicate
    private inline fun uiEvent(
        crossinline predicate: (PagerPaywallPresenter.State) -> Boolean,
        crossinline action: () -> Unit
    ) {
        // Work launched in the view's lifecycleScope is cancelled with the view. repeatOnLifecycle
        // stops collecting below STARTED and starts a new collection on the next start, so states
        // that still match run the action again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                presenter.state.collect { state ->
                    if (predicate(state)) {
                        action()
                    }
                }
            }
        }
    }

    // Runs the action with the selected presenter state value when it is not null
    private inline fun <T> uiEventNotNull(
        crossinline selector: (PagerPaywallPresenter.State) -> T?,
        crossinline action: (T) -> Unit
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                presenter.state.collect { state ->
                    selector(state)?.let { action(it) }
                }
            }
        }
    }

    // Runs the action with the selected shared view model state value when it is not null
    private inline fun <T> parentUiEventNotNull(
        crossinline selector: (PaywallViewModel.State) -> T?,
        crossinline action: (T) -> Unit
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Reads the view model owned by the parent fragment rather than the presenter.
                viewModel.state.collect { state ->
                    selector(state)?.let { action(it) }
                }
            }
        }
    }
}
