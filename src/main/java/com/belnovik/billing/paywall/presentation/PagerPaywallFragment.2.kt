package com.belnovik.billing.paywall.presentation

import android.view.View
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import support.setFadeVisible
import support.setFadeVisibleDelayed

class PagerPaywallFragment {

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
     * Emits true while any of the go-pro, watch-ad or start requests is pending;
     * distinctUntilChanged keeps equal states from re-running the fade and enable updates.
     */
    private val Flow<PaywallViewModel2.UiState>.buttonsEnabledState: Flow<Boolean>
        get() = ButtonsEnabledStateFlow(this).distinctUntilChanged()

    // The value is true while a request is running, so the buttons are disabled then
    private inner class ButtonsEnabledCollector : FlowCollector<Boolean> {
        override suspend fun emit(buttonsEnabled: Boolean) {
            // The progress indicator shows while a request runs, and all three buttons are
            // disabled together so no second request can start.
            binding.buttonProgress.setFadeVisible(buttonsEnabled)

            binding.button.isEnabled = !buttonsEnabled
            binding.secondaryButton.isEnabled = !buttonsEnabled
            binding.tertiaryButton.isEnabled = !buttonsEnabled
        }
    }

    private inner class ButtonsEnabledStateFlow(
        private val source: Flow<PaywallViewModel2.UiState>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(ButtonsEnabledFlowCollector(collector))
        }
    }

    private inner class ButtonsEnabledFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallViewModel2.UiState> {
        /**
         * Any one flag is enough, e.g. isGoProRequested=false and isWatchAdRequested=true emits
         * true.
         */
        override suspend fun emit(uiState: PaywallViewModel2.UiState) {
            collector.emit(
                uiState.isGoProRequested
                        || uiState.isWatchAdRequested
						|| uiState.isStartRequested
            )
        }
    }

    private val Flow<PaywallViewModel2.UiState>.processingState: Flow<Boolean>
        get() = ProcessingStateFlow(this).distinctUntilChanged()

    private inner class ProcessingFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallViewModel2.UiState> {
        override suspend fun emit(uiState: PaywallViewModel2.UiState) {
            collector.emit(uiState.isLoading)
        }
    }

    private inner class ProcessingStateFlow(
        private val source: Flow<PaywallViewModel2.UiState>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(ProcessingFlowCollector(collector))
        }
    }

    private inner class ProgressBarVisibilityCollector : FlowCollector<Boolean> {
        override suspend fun emit(loading: Boolean) {
            binding.contentView.visibility =
                when (loading) {
                    // INVISIBLE keeps the content's layout space, so nothing shifts when loading
                    // ends.
                    true -> View.INVISIBLE
                    false -> View.VISIBLE
                }

            // Unlike the other indicators this one uses the delayed fade.
            binding.progressBar.setFadeVisibleDelayed(loading)
        }
    }

    private val Flow<PaywallViewModel2.UiState>.purchasingState: Flow<Boolean>
        get() = PurchasingStateFlow(this).distinctUntilChanged()

    private inner class PurchasingFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallViewModel2.UiState> {
        override suspend fun emit(uiState: PaywallViewModel2.UiState) {
            // Only a go-pro request raises the purchasing protector; watch-ad and start requests
            // do not.
            collector.emit(uiState.isGoProRequested)
        }
    }

    private inner class PurchasingStateFlow(
        private val source: Flow<PaywallViewModel2.UiState>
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

    /**
     * Not passed through distinctUntilChanged, so the restore views are updated on every UiState
     * emission.
     */
    private val Flow<PaywallViewModel2.UiState>.restoreState: Flow<Boolean>
        get() = RestoreStateFlow(this)

    private inner class RestoreProgressCollector : FlowCollector<Boolean> {
        override suspend fun emit(restoring: Boolean) {
            binding.restorePurchaseProgress.setFadeVisible(restoring)
            // The restore button stays disabled while its own progress is shown, independent of
            // the other buttons.
            binding.restorePurchaseButton.isEnabled = !restoring
        }
    }

    private inner class RestoreStateFlow(
        private val source: Flow<PaywallViewModel2.UiState>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(RestoreFlowCollector(collector))
        }
    }

    private inner class RestoreFlowCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<PaywallViewModel2.UiState> {
        override suspend fun emit(uiState: PaywallViewModel2.UiState) {
            collector.emit(uiState.isPurchaseRestoreRequested)
        }
    }

    private inner class PagerPaywallEventsCollector {
        @JvmName("eventsStateFlowCollect")
        suspend operator fun invoke() {
            // Each collector calls observeUiState() on its own, so each starts a separate
            // collection; this one receives the whole UiState rather than a derived flag.
            presenter.observeUiState().collect(PriceCollector())
        }
    }
}
