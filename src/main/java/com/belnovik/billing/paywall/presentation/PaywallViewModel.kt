/*
 * Keeps the paywall screen's state. On construction it starts two commands: one checks for an
 * existing purchase and one loads the paywall config. Their results, and the UI's own calls, are
 * merged into one UiState flow. The config result ends loading and decides whether the intro or
 * the paywall is shown first. The UI consumes one-shot fields such as introToShow and
 * paywallToShow, then resets them with the clear methods.
 */
package com.belnovik.billing.paywall.presentation

import android.app.Application
import com.belnovik.billing.intro.model.IntroSetup
import com.belnovik.billing.paywall.model.PaywallConfig
import com.belnovik.billing.paywall.model.PaywallSetup
import command.CommandResult
import command.handle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import purchase.PurchaseResult
import tracking.Tracker
import app.paywall.CheckPurchaseUseCase
import app.paywall.CheckPurchaseUseCaseParams
import app.paywall.LoadPaywallConfigUseCase
import app.paywall.LoadPaywallConfigUseCaseParams
import base.BaseViewModel

class PaywallViewModel(
    application: Application,
    private val paywallSetup: PaywallSetup,
    private val introSetup: IntroSetup?,
    tracker: Tracker,
    checkPurchase: CheckPurchaseUseCase,
    loadPaywallConfig: LoadPaywallConfigUseCase
) : BaseViewModel(application, tracker) {

    /**
     * The screen to show is carried as introToShow or paywallToShow. Each stays set until the
     * matching clear method nulls it, so the UI must clear it after acting on it.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val introToShow: IntroSetup? = null,
        val paywallToShow: PaywallSetup? = null,
        val paywallConfig: PaywallConfig? = null,
        val purchaseResult: PurchaseResult? = null,
        val isRewardedPeriodEarned: Long? = null,
        val isClosed: Boolean = false
    )

    private val purchaseCommand =
        createCommand(checkPurchase) { result -> forwardPurchase(result) }
    private val configCommand =
        createCommand(loadPaywallConfig) { result -> forwardConfig(result) }

    /**
     * Starts in loading. Only applyConfig sets isLoading to false, so a purchase result alone
     * leaves the screen loading.
     */
    private val _uiState = MutableStateFlow(UiState(isLoading = true))
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Both commands are declared above this block, so Kotlin has already initialised them before
     * these calls run.
     */
    init {
        requestPurchaseCheck()
        requestConfig()
    }

    private fun requestPurchaseCheck() {
        purchaseCommand.execute(CheckPurchaseUseCaseParams(false))
    }

    private fun forwardPurchase(result: CommandResult<PurchaseResult>) {
        // A missing result is treated as an unsuccessful purchase
        result.handle { purchaseResult ->
            applyPurchaseResult(purchaseResult.data ?: PurchaseResult(false))
        }
    }

    private fun requestConfig() {
        // The prefix gets an underscore appended, so a configPrefix of "premium" is requested as
        // "premium_".
        configCommand.execute(
            LoadPaywallConfigUseCaseParams(
                paywallSetup.configPrefix.plus("_"),
                paywallSetup.refreshConfig
            )
        )
    }

    private fun forwardConfig(result: CommandResult<PaywallConfig>) {
        result.handle { command ->
            applyConfig(command.data!!)
        }
    }

    fun close() {
        _uiState.update { it.copy(isClosed = true) }
    }

    fun showPaywall() {
        _uiState.update { it.copy(paywallToShow = paywallSetup) }
    }

    fun clearPaywall() {
        _uiState.update { it.copy(paywallToShow = null) }
    }

    fun clearIntro() {
        _uiState.update { it.copy(introToShow = null) }
    }

    /**
     * This writes the same field as applyPurchaseResult, so whichever update runs last wins.
     */
    fun setPurchaseResult(purchaseResult: PurchaseResult) {
        _uiState.update { it.copy(purchaseResult = purchaseResult) }
    }

    /**
     * The value is stored as given. It stays null until this is called.
     */
    fun setRewardedPeriodEarned(rewardedPeriodEarned: Long) {
        _uiState.update { it.copy(isRewardedPeriodEarned = rewardedPeriodEarned) }
    }

    private fun applyPurchaseResult(purchaseResult: PurchaseResult) {
        _uiState.update { it.copy(purchaseResult = purchaseResult) }
    }

    private fun applyConfig(config: PaywallConfig) {
        // The intro is shown only when the config asks for it and an IntroSetup was supplied. For
        // example, showIntro true with a null introSetup goes straight to the paywall.
        if (config.showIntro && introSetup != null) {
            _uiState.update {
                it.copy(isLoading = false, introToShow = introSetup, paywallConfig = config)
            }
        } else {
            _uiState.update {
                it.copy(isLoading = false, paywallToShow = paywallSetup, paywallConfig = config)
            }
        }
    }
}
