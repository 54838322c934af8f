/*
 * Shows one paywall page with a title, a subtitle and an image, all taken from the argument bundle
 * that newInstance writes. The view is inflated through a ViewBindingHolder bound to the view
 * lifecycle. onViewCreated then gives the top window insets to a spacer view and fills in the
 * texts, colors and image. An image source starting with '@' is first looked up through
 * MetaDataReader.readDrawable, any other non-empty source is loaded by Glide, and an empty source
 * clears the image.
 */
package com.belnovik.billing.paywall.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.belnovik.billing.utils.ViewBindingHolder
import databinding.PaywallPageBinding
import usecase.MetaDataReader
import app.paywall.support.fromHtml

internal class PaywallPageFragment : Fragment() {
    private val bindingHolder = ViewBindingHolder<PaywallPageBinding>()

    private val binding: PaywallPageBinding get() = bindingHolder.binding

    /**
     * These getters read the arguments on every access; requireArguments throws when no bundle is
     * set, and the !! throws when a string key is absent.
     */
    private val imageUrl get() = requireArguments().getString("IMAGE_URL")!!
    private val subtitleColor get() = requireArguments().getInt("SUBTITLE_COLOR")
    private val subtitleText get() = requireArguments().getString("SUBTITLE_TEXT")!!
    private val titleColor get() = requireArguments().getInt("TITLE_COLOR")
    private val titleText get() = requireArguments().getString("TITLE_TEXT")!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = bindingHolder.createView(lifecycleOwner = viewLifecycleOwner, BindingInflater(inflater, container))

    /**
     * Handed to the holder as a function so that inflation runs only when the holder invokes it;
     * attachToRoot is false because the returned root is attached to the container by the fragment
     * itself.
     */
    private class BindingInflater(
        private val inflater: LayoutInflater,
        private val container: ViewGroup?
    ) : () -> PaywallPageBinding {
        override fun invoke() = PaywallPageBinding.inflate(inflater, container, /* attachToRoot = */ false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val statusBarLayoutParams = binding.statusBar.layoutParams as ViewGroup.MarginLayoutParams
            // The spacer takes the whole top inset, for example a status top of 63 and a
            // navigation top of 0 give a height of 63.
            statusBarLayoutParams.height = statusInsets.top + navInsets.top
            binding.statusBar.layoutParams = statusBarLayoutParams

            // Hands on the insets with both tops set to zero so that child views do not pad the
            // top a second time, while left, right and bottom pass through unchanged.
            WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(statusInsets.left, 0, statusInsets.right, statusInsets.bottom))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(navInsets.left, 0, navInsets.right, navInsets.bottom))
                .build()
        }
        // Asks for a new dispatch so the listener runs even when insets reached the root before it
        // was set.
        ViewCompat.requestApplyInsets(binding.root)

        binding.titleView.text = titleText.fromHtml()
        binding.titleView.setTextColor(titleColor)
        binding.subtitleView.text = subtitleText.fromHtml()
        binding.subtitleView.setTextColor(subtitleColor)

        if (imageUrl.isNotEmpty()) {
            // A leading '@' refers to a local drawable instead of a remote image.
            val localDrawable = when (imageUrl.startsWith('@')) {
                true -> {
                    val key = imageUrl.substring(1)
                    MetaDataReader.readDrawable(requireContext(), key)
                }
                else -> null
            }
            when {
                localDrawable != null -> {
                    // Cancels any earlier Glide request on this view, so a late load cannot
                    // overwrite the local drawable.
                    Glide.with(this).clear(binding.imageView)
                    binding.imageView.setImageDrawable(localDrawable)
                }

                else -> {
                    Glide.with(this)
                        .load(imageUrl)
                        .into(binding.imageView)
                }
            }
        } else {
            Glide.with(this).clear(binding.imageView)
        }
    }

    companion object {
        fun newInstance(
            titleText: String,
            titleColor: Int,
            subtitleText: String,
            subtitleColor: Int,
            imageUrl:String,
        ): PaywallPageFragment =
            PaywallPageFragment().apply {
                // These keys must match the strings read by the getters above.
                arguments = bundleOf(
                    "TITLE_TEXT" to titleText,
                    "TITLE_COLOR" to titleColor,
                    "SUBTITLE_TEXT" to subtitleText,
                    "SUBTITLE_COLOR" to subtitleColor,
                    "IMAGE_URL" to imageUrl
                )
            }
    }
}
