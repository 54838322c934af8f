package com.belnovik.billing.utils

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

/**
 * The Android Framework lifecycle and ViewBinding code is very susceptible to memory leaks due to
 * Fragment persisting and its view being destroyed and recreated. The view we return from
 * [Fragment.onCreateView] is used in the Framework to manage the actual view of the fragment.
 * When navigation occurs between fragments the transaction often uses detach/attach as an optimization.
 * This causes the fragment view to be destroyed via [Fragment.onDestroyView] and then re-created automatically
 * via another call to [Fragment.onCreateView] when the user navigates back to the original fragment.
 *
 * In order to prevent memory leaks as well as continued updates in background on the fragment layout
 * we should hold the reference to the view binding here.
 *
 * ### Example use
 * ```
 * class MyFragment : Fragment() {
 *
 *   private val viewHolder = ViewBindingHolder<FragmentPortfolioBinding>()
 *   private val binding get() = viewHolder.binding
 *
 *   override fun onCreateView(...) = viewHolder.createView(viewLifecycleOwner) {
 *     FragmentPortfolioBinding.inflate(inflater, container, false)
 *   }
 * }
 * ```
 */
class ViewBindingHolder<T : ViewBinding> {

    /**
     * Non-null only between createView and the destroy of the owner's lifecycle. getBinding throws
     * outside that window, including from callbacks that outlive the view.
     */
    private var bindingRef: T? = null

    /**
     * Because the view gets destroyed in [onDestroyView], we need to set the reference to null.
     * We do that by registering an Observer on the viewLifecycleOwner [lifecycleOwner] to listen for
     * its destruction.
     *
     * The inflater is invoked here and its result is held in [binding].
     *
     * @param lifecycleOwner is the viewLifecycleOwner of the Fragment.
     * @param inflater will inflate the view binding for the fragment view.
     */
    fun createView(lifecycleOwner: LifecycleOwner, inflater: () -> T): View {
        val newBinding = inflater()
        bindingRef = newBinding
        // Each call registers a new observer on the given owner. Passing the fragment's
        // viewLifecycleOwner means each view's own lifecycle clears the binding.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // We must set the ref to null on destroy to avoid zombie fragment views.
                bindingRef = null
            }
        })
        // The caller returns this root from onCreateView, so the framework manages the same view
        // the binding refers to.
        return newBinding.root
    }

    /**
     * Not null access of the [binding] reference.
     * This should be called in the Fragment after we return the view from [onCreateView].
     * Attempting to call this before [onCreateView] and you'll get an NPE.
     */
    val binding: T get() = bindingRef!!
}
