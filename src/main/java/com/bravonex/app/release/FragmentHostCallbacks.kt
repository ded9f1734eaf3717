package com.bravonex.app.release

/**
 * What a panel over the editor and its host tell each other (a missing class: written from its
 * callers). A started panel hands itself to its host as a StateCheck, a stopped one hands null;
 * the host asks the panel it holds whether it is done (the panel closes itself then).
 */
class FragmentHostCallbacks {

    interface StateCheck {
        fun isDone(): Boolean
    }

    interface ResultListener {
        fun onResult(check: StateCheck?)
    }
}
