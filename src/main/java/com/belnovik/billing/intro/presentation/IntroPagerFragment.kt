/*
 * Shows a fixed three-page intro pager whose page titles, images and button text come from an
 * IntroSetup stored in the fragment arguments. The current page index lives in PagerViewModel:
 * swipes report the selected page to it, the continue button asks it for the next page, and the
 * fragment scrolls the pager whenever the emitted index changes. When the view model's state
 * reports closed, the activity-scoped IntroViewModel is told that the intro finished.
 */
package com.belnovik.billing.intro.presentation

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import databinding.FragmentIntroPagerBinding
import paywall.PaywallSdk
import app.paywall.support.fromHtml
import tracking.Tracker
import com.belnovik.billing.intro.model.IntroSetup
import com.belnovik.billing.utils.ViewBindingHolder
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal class IntroPagerFragment : Fragment() {

    companion object {
        /**
         * The "INTRO_SETUP" key must match the one read by the introSetup getter, or that getter's
         * non-null assertion throws.
         */
        fun newInstance(introSetup: IntroSetup) = IntroPagerFragment().apply {
            arguments = bundleOf("INTRO_SETUP" to introSetup)
        }
    }

    /**
     * Ignores modelClass and always builds a PagerViewModel, so it is only fit for the single
     * viewModels request below.
     */
    private class IntroViewModelFactory(private val application: Application, private val tracker: Tracker) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PagerViewModel(application, tracker) as T;
        }
    }

    /**
     * Lazy because requireContext throws until the fragment is attached; the first access happens
     * when the view model factory is built.
     */
    private val introComponent by lazy { PaywallSdk.getInstance(requireContext()) }

    private fun createViewModelFactory(): IntroViewModelFactory {
        val application = this.requireActivity().application
        return IntroViewModelFactory(application, introComponent.tracker)
    }

    private val pagerViewModel: PagerViewModel by viewModels { createViewModelFactory() }

    /**
     * Holds the page data itself; setPages must run before the pager asks for pages, or the
     * non-null assertions in createFragment throw.
     */
    private class IntroPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        private var page1Title: String? = null
        private var page2Title: String? = null
        private var page3Title: String? = null

        private var page1ImageResId: Int = 0
        private var page2ImageResId: Int = 0
        private var page3ImageResId: Int = 0

        fun setPages(
            page1Title: String?,
            page2Title: String?,
            page3Title: String?,
            page1ImageResId: Int,
            page2ImageResId: Int,
            page3ImageResId: Int,
        ) {
            this.page1Title = page1Title
            this.page2Title = page2Title
            this.page3Title = page3Title
            this.page1ImageResId = page1ImageResId
            this.page2ImageResId = page2ImageResId
            this.page3ImageResId = page3ImageResId
        }

        /**
         * The page count is fixed at three whatever the setup holds.
         */
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): Fragment {
            return when(position) {
                // For example, position 1 builds a page from page2Title and page2ImageResId; a
                // null title there throws NullPointerException.
                0 -> createPage(page1Title!!, page1ImageResId)
                1 -> createPage(page2Title!!, page2ImageResId)
                2 -> createPage(page3Title!!, page3ImageResId)
                else -> throw IllegalStateException("There is no page $position.")
            }
        }

        private fun createPage(title: String, @DrawableRes imageResId: Int): OnboardingPageFragment {
            return OnboardingPageFragment.newInstance(
                title = title,
                imageResId = imageResId,
            )
        }
    }

    private val bindingHolder = ViewBindingHolder<FragmentIntroPagerBinding>()
    private val sharedViewModel: IntroViewModel by activityViewModels()
    private val binding get() = bindingHolder.binding
    /**
     * Re-reads the argument bundle on each access, which is why onViewCreated copies it into a
     * local once.
     */
    private val introSetup : IntroSetup get() = requireArguments().getParcelable<IntroSetup>("INTRO_SETUP")!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is registered disabled, so while it stays that way back presses go to the
        // next handler.
        activity?.onBackPressedDispatcher?.addCallback(this, false) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return bindingHolder.createView(viewLifecycleOwner) {
            FragmentIntroPagerBinding.inflate(inflater, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val introSetup = introSetup
        val pagerAdapter = IntroPagerAdapter(this)
        with(introSetup) {
            pagerAdapter.setPages(page1Title, page2Title, page3Title, page1ImageResId, page2ImageResId, page3ImageResId)
        }
        binding.pager.adapter = pagerAdapter
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Swipes feed the index back into the view model, so its state follows the pager
                // as well as the button.
                pagerViewModel.goToPage(position)
            }
        })
        binding.indicator.setViewPager2(binding.pager)
        binding.continueButton.setTitleText(introSetup.continueButtonText.fromHtml())
        binding.continueButton.setOval(true)
        // repeatOnLifecycle cancels collection when the view drops below STARTED and restarts it
        // when it returns.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // distinctUntilChanged skips emissions whose index is unchanged, so other state
                // changes and repeated indexes do not re-scroll the pager.
                pagerViewModel.state.map { it.pageIndex }.distinctUntilChanged().collect {
                    binding.pager.setCurrentItem(it, true)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Every emission with isClosed set calls onIntroFinished, including one delivered
                // again when collection restarts.
                pagerViewModel.state.collect {
                    if (it.isClosed) {
                        sharedViewModel.onIntroFinished()
                    }
                }
            }
        }
        // The button only changes view model state; the actual scroll happens in the index
        // collector above.
        binding.continueButton.setOnClickListener { pagerViewModel.nextPage() }
    }

}
