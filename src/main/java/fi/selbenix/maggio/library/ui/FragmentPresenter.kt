/*
 * Shows fragments in a single container through a `FragmentManager` in three ways. It can replace
 * the current fragment with a back stack entry, add one on top with an entry, or replace without
 * an entry for modal pages. It also implements `CmpPresentationHelper` by adding and removing
 * plain views in the same container. A back stack listener tells the visible `TabVisibility`
 * fragments when the stack becomes empty. After `invalidate`, the manager is dropped and every
 * fragment operation returns without doing anything.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.commit
import androidx.fragment.app.commitNow
import fi.selbenix.common.Assertions
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

class FragmentPresenter(
	private val containerViewId: Int,
	private val containerView: ViewGroup,
	fragmentManager: FragmentManager
) : CmpPresentationHelper {
	/**
	 * This can be set to receive a callback once a modal page is closed.
	 */
	var closeCallback: (() -> Unit)? = null

	/**
	 * Nullable so that `invalidate` can detach it. Each operation checks it first.
	 */
	override var fragmentManager: FragmentManager? = fragmentManager
		private set

	private val onBackStackChangedListener: FragmentManager.OnBackStackChangedListener

	init {
		// Captures the constructor's manager, not the property, so it keeps firing after
		// `invalidate` nulls the property until it is removed there.
		this.onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
			// Runs only when the last entry is gone. For example, popping the only entry leaves
			// the root fragments visible again, and each of them is told it is on top.
			if (fragmentManager.backStackEntryCount == 0) {
				// We may have fragments shown behind this one, notify those that it's become the top one
				val list = fragmentManager
					.fragments
					.filter { it.isVisible }

				for (fragment in list) {
					(fragment as? TabVisibility)?.onTabVisibilityChanged(true)
				}
			}
		}
		fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
	}

	/**
	 * Also generates a two-argument overload for Java callers, in which `animate` is false.
	 */
	@JvmOverloads
	fun presentFragment(fragment: Fragment, tag: String, animate: Boolean = false) {
		Assertions.assertMainThread()
		val fragmentManager = fragmentManager ?: return

		fragmentManager.commit {
			setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

			if (animate) {
				// The order is enter, exit, pop-enter, pop-exit: the new page slides up on open
				// and slides down when popped.
				setCustomAnimations(
					R.anim.m_slide_fade_in_up,
					R.anim.m_fade_out,
					R.anim.m_fade_in,
					R.anim.m_slide_out_down,
				)
			}

			replace(containerViewId, fragment, tag)
			// The entry is named by the tag, so `popFragment` undoes this replace and restores the
			// previous fragment.
			addToBackStack(tag)
		}
	}

	fun closeFragment(fragment: Fragment) {
		Assertions.assertMainThread()
		val fragmentManager = fragmentManager ?: return
		// Runs synchronously, so the fragment is already removed when `closeCallback` runs.
		fragmentManager.commitNow {
			setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
			remove(fragment)
		}
		closeCallback?.invoke()
		// One-shot: a callback fires for a single close only, so each modal page must set it
		// again.
		closeCallback = null
	}

	fun invalidate() {
		val fragmentManager = fragmentManager
		if (fragmentManager != null) {
			fragmentManager.removeOnBackStackChangedListener(onBackStackChangedListener)
		}
		this.fragmentManager = null
	}

	/**
	 * Counts every child, including plain views added by `showView`, not just fragment views.
	 */
	val isPresentingFragment: Boolean
		get() = containerView.childCount != 0

	fun popFragment() {
		Assertions.assertMainThread()
		fragmentManager?.popBackStack()
	}

	fun popToRoot() {
		Assertions.assertMainThread()
		// A null name with the inclusive flag pops every entry, leaving only fragments committed
		// without a back stack entry.
		fragmentManager?.popBackStack(
			null,
			FragmentManager.POP_BACK_STACK_INCLUSIVE,
		)
	}

	/** Present `fragment` on top of the currently-shown stack.
	 * @param fragment Fragment to show.
	 * @param tag Tag for the fragment. */
	fun presentFragmentAsOverlay(fragment: Fragment, tag: String) {
		Assertions.assertMainThread()
		val fragmentManager = fragmentManager ?: return

		fragmentManager.commit {
			setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			setCustomAnimations(
				R.anim.m_slide_fade_in_up,
				R.anim.m_fade_out,
				R.anim.m_fade_in,
				R.anim.m_slide_out_down,
			)
			// `add` rather than `replace`, so the current fragment stays in the container beneath
			// the new one.
			add(containerViewId, fragment, tag)
			addToBackStack(tag)
		}
	}

	fun presentModalFragment(fragment: Fragment, tag: String) {
		Assertions.assertMainThread()
		val fragmentManager = fragmentManager ?: return

		fragmentManager.commit {
			setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			// No back stack entry, so `popFragment` does not undo this. The page is closed through
			// `closeFragment`.
			replace(containerViewId, fragment, tag)
		}
	}

	override fun removeView(view: View) {
		Assertions.assertMainThread()
		if (view.parent != null) {
			containerView.removeView(view)
		}
	}

	override fun showView(view: View) {
		Assertions.assertMainThread()
		if (view.parent == null) {
			// Fresh params filling the container. The view is appended as the last child, so it is
			// drawn above the fragments.
			view.layoutParams = ViewGroup.LayoutParams(0, 0)
			view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
			view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
			view.bringToFront()
			view.requestLayout()
			containerView.addView(view)
		}
	}
}
