/*
 * Base fragment for coordinated screens, where subclasses supply the layout, the config and the
 * view model setup, and a coordinator injects its delegate. onCreate passes initViewModel the
 * arguments bundle when present and the saved state otherwise, then creates a fresh onReturn
 * subject. onCreateView inflates layoutID without attaching it to the container.
 */
package com.zalmeno.access.coordinators

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import io.reactivex.subjects.PublishSubject

abstract class ModellableFragment<V: CoordinatedInitiable> : Fragment(), ControllerModellable,
    Coordinatable {
    @get:LayoutRes
    abstract var layoutID: Int
    abstract var config: ScreenConfig

    override var coordinateDelegate: CoordinatorDelegate? = null

    lateinit var viewModel: ViewModel

    override lateinit var coordinatedModel: CoordinatedInitiable

    var onReturn: PublishSubject<Any> =  PublishSubject.create<Any>()
        private set

    var onFragmentCancel: (() -> Unit)? = null

    abstract fun initViewModel(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(layoutID, container, false)

        // Keeps touches from reaching fragments underneath, because ViewCoordinator.coordinate
        // adds screens on top of earlier ones by default.
        view.isClickable = true
        view.isFocusable = true

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewModel(arguments ?: savedInstanceState)
        onReturn = PublishSubject.create<Any>()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
