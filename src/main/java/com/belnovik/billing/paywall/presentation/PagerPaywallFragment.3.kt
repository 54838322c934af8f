package com.belnovik.billing.paywall.presentation

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.belnovik.billing.paywall.model.PaywallButtonMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull

internal class PagerPaywallFragment : Fragment() {
    // View model shared with the hosting activity.
    private val presenter: PaywallViewModel by createViewModelLazy(
        PaywallViewModel::class,
        ViewModelStoreProvider2(this),
        CreationExtrasProvider2(null, this),
        ViewModelFactoryProvider(this)
    )

    /**
     * Uses the activity's factory, so the view model is built exactly as the activity would build
     * it; requireActivity throws if this runs while the fragment is detached.
     */
    private class ViewModelFactoryProvider(
        private val fragment: Fragment
    ) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
    }

    /**
     * Scoping to the activity's store gives this fragment the same PaywallViewModel instance as
     * the activity and its other fragments.
     */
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
         * Called with a null provider here, so the activity's default extras are always used.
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
     * Null messages are dropped, and distinctUntilChanged shows one toast when the same message
     * arrives twice in a row.
     */
    private suspend fun collectMessages(
        stateOwner: PagerPaywallFragment,
        renderTarget: PagerPaywallFragment
    ) = stateOwner.presenter.observeUiState()
        .mapNotNull { state -> state.purchaseErrorMessage }
        .distinctUntilChanged()
        .collect(ToastSink(renderTarget))

    private class ButtonModeSink(
        private val fragment: PagerPaywallFragment
    ) : FlowCollector<PaywallButtonMode> {
        override suspend fun emit(value: PaywallButtonMode) {
            // Only the button mode comes from the flow; config and setup are read from the
            // fragment at the time of emission.
            fragment.bindConfig(fragment.config, value, fragment.setup)
        }
    }

    private class ToastSink(
        private val fragment: PagerPaywallFragment
    ) : FlowCollector<String> {
        /**
         * requireContext throws if a message is emitted while the fragment is detached.
         */
        override suspend fun emit(value: String) = Toast.makeText(fragment.requireContext(), value, Toast.LENGTH_LONG).show()
    }
}
