/*
 * Serves the web paywall inside a bare FrameLayout that is built in code. The arguments carry the
 * setup and config as parcelables. Once the view exists, a coroutine fetches the price
 * placeholders, builds the full URL and attaches a WebView that fills the frame. Every exit goes
 * through the activity-scoped PaywallViewModel, so the host activity decides what closing means.
 */
package com.belnovik.billing.paywall.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.paywall.GetPaywallPlaceholdersUseCaseParams
import app.paywall.support.PurchasesHolder
import app.paywall.support.replacePlaceholders
import com.belnovik.billing.paywall.model.PaywallConfig
import com.belnovik.billing.paywall.model.PaywallSetup
import kotlinx.coroutines.launch
import webview.WebViewPool

/**
 * The web paywall: the config's URL, with its placeholders filled, in a WebView (the preloaded one
 * when the preload made it). Back closes the paywall, as does a failed price lookup.
 */
internal class WebPaywallFragment : Fragment() {

    companion object {
        /**
         * The keys here must match the ones read back in onViewCreated, where a missing parcelable
         * fails on the !! assertion.
         */
        fun newInstance(paywallSetup: PaywallSetup, paywallConfig: PaywallConfig) = WebPaywallFragment().apply {
            arguments = bundleOf("PAYWALL_SETUP" to paywallSetup, "PAYWALL_CONFIG" to paywallConfig)
        }
    }

    private val paywallViewModel: PaywallViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        android.widget.FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is tied to the view lifecycle, so it goes away with the view, and while it
        // is there Back never pops the fragment itself.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { paywallViewModel.close() }
        val setup = requireArguments().getParcelable<PaywallSetup>("PAYWALL_SETUP")!!
        val config = requireArguments().getParcelable<PaywallConfig>("PAYWALL_CONFIG")!!
        // Without a URL the frame stays empty and no placeholders are fetched.
        val url = config.url ?: return
        // Launched in the view lifecycle scope, so the lookup is cancelled if the view is
        // destroyed before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            // Without prices the page cannot be filled, so the paywall closes (as the native one does).
            val placeholders = try {
                PurchasesHolder.getInstance(requireContext()).placeholdersUseCase(
                    GetPaywallPlaceholdersUseCaseParams(setup, config.rewardedPeriodLength)
                )
            } catch (e: Exception) {
                paywallViewModel.close()
                return@launch
            }
            val fullUrl = url.replacePlaceholders(placeholders, setup.placeholders)
            // The pool is keyed by the filled URL, so a preloaded view is reused only when it was
            // loaded with exactly this URL; otherwise a new one is created.
            val webView = WebViewPool.get(fullUrl) ?: WebViewPool.create(requireContext(), fullUrl)
            // JavaScript is turned on for both pooled and new views. A pooled view may still sit
            // in an old parent, and Android refuses to add a view that already has one, so it is
            // detached first.
            webView.settings.javaScriptEnabled = true
            (webView.parent as? ViewGroup)?.removeView(webView)
            (view as ViewGroup).addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
