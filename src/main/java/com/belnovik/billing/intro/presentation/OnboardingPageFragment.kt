/*
 * Shows one onboarding page with a title and an image that newInstance stores as fragment
 * arguments. The page also sizes a status-bar spacer from window insets: a listener on the content
 * view sets the spacer height from the top insets. It then passes the insets on with their top
 * edges zeroed, so views below the content do not add that space a second time.
 */
package com.belnovik.billing.intro.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import com.belnovik.billing.utils.ViewBindingHolder
import databinding.FragmentOnboardingPageBinding

class OnboardingPageFragment : Fragment() {

    private val bindingHolder: ViewBindingHolder<FragmentOnboardingPageBinding> = ViewBindingHolder()
    private val binding get() = bindingHolder.binding

    /**
     * getInt returns 0 when the key is absent; requireArguments throws if the fragment was made
     * without arguments.
     */
    private val imageResId: Int
        get() = requireArguments().getInt(ARG_IMAGE_RES_ID)

    /**
     * The !! throws if the fragment was built without a title, so pages must be created through
     * newInstance.
     */
    private val title: String
        get() = requireArguments().getString(ARG_TITLE)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return bindingHolder.createView(viewLifecycleOwner) { FragmentOnboardingPageBinding.inflate(inflater, container, false) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(binding.content) { v, insets -> applyInsets(this, v, insets) }
        // Requests a fresh inset pass so the listener runs even if insets were dispatched before
        // it was registered.
        ViewCompat.requestApplyInsets(binding.content)

        binding.title.text = title
        binding.image.setImageResource(imageResId)
    }

    companion object {
        fun newInstance(
            title: String,
            @DrawableRes imageResId: Int,
        ): OnboardingPageFragment {
            return OnboardingPageFragment().apply {
                arguments = bundleOf(ARG_TITLE to title, ARG_IMAGE_RES_ID to imageResId)
            }
        }

        /**
         * Example: a status-bar top of 24 and a nav-bar top of 0 give a spacer 24 high. The
         * returned insets keep left, right and bottom but have a top of 0 for both types.
         */
        private fun applyInsets(fragment: OnboardingPageFragment, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navBarsInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

            fragment.binding.statusBar.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // Both top insets are added; when the navigation bar is not at the top its top
                // inset is 0, so this is just the status bar height.
                height = statusBarsInsets.top + navBarsInsets.top
            }

            // Copies all other inset types unchanged and replaces only these two types.
            return WindowInsetsCompat.Builder(insets)
                .setInsets(
                    WindowInsetsCompat.Type.statusBars(),
                    Insets.of(
                        statusBarsInsets.left,
                        0,
                        statusBarsInsets.right,
                        statusBarsInsets.bottom,
                    ),
                )
                .setInsets(
                    WindowInsetsCompat.Type.navigationBars(),
                    Insets.of(
                        navBarsInsets.left,
                        0,
                        navBarsInsets.right,
                        navBarsInsets.bottom,
                    ),
                )
                .build()
        }
    }
}

/**
 * Argument keys shared by newInstance and the property getters.
 */
private const val ARG_TITLE = "TITLE"
private const val ARG_IMAGE_RES_ID = "IMAGE_RES_ID"
