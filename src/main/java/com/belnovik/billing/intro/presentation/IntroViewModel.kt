/*
 * Holds two flags in a StateFlow that IntroActivity collects, and either flag being true makes the
 * activity finish. close and onIntroFinished each set one flag.
 */
package com.belnovik.billing.intro.presentation

import android.app.Application
import base.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import tracking.Tracker

internal class IntroViewModel(application: Application, tracker: Tracker) : BaseViewModel(application, tracker) {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> get() = _state


    fun close() {
        _state.update { it.copy(isClosed = true) }
    }

    /** The intro pager reached its end; the paywall activity then shows the paywall. */
    fun onIntroFinished() {
        _state.update { it.copy(introFinished = true) }
    }

    /**
     * Both flags start false, and the shown code only ever sets them to true, never back to false.
     */
    data class UiState(val isClosed: Boolean = false, val introFinished: Boolean = false)
}
