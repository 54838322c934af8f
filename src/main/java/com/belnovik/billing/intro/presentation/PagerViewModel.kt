/*
 * Holds the intro pager's current page index and a closed flag in a StateFlow, and tracks an
 * opened event when created. nextPage walks the index from 0 to 2 and sets the closed flag instead
 * once it is at 2. goToPage stores any index as given.
 */
package com.belnovik.billing.intro.presentation

import android.app.Application
import base.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import tracking.Tracker

internal class PagerViewModel(application: Application, tracker: Tracker) : BaseViewModel(application, tracker) {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> get() = _state

    init {
        // Sent once per view model instance, at construction.
        tracker.track(ONBOARDING_OPENED)
    }

    // Moves to the next page; past the last page the intro is closed.
    fun nextPage() {
        // Example: calls move 0 to 1, then 1 to 2; the next call leaves the index at 2 and sets
        // isClosed. An index above 2 set by goToPage also closes on the next call.
        _state.update { state ->
            if (state.pageIndex < 2) state.copy(pageIndex = state.pageIndex + 1)
            else state.copy(isClosed = true)
        }
    }

    fun goToPage(index: Int) {
        _state.update { it.copy(pageIndex = index) }
    }

    data class UiState(
        val pageIndex: Int = 0,
        val isClosed: Boolean = false,
    )
}

private const val ONBOARDING_OPENED = "intro_opened"
