/*
 * Delivers each value set on this LiveData at most once per registered observer. setValue marks
 * every known observer key as pending. The wrapper installed in observe clears that flag before
 * forwarding, so a value that LiveData dispatches again is not passed on.
 */
package app.media

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.core.BuildConfig

class SingleEventLiveData<T> : MutableLiveData<T>() {

    private val pending = HashMap<String, Boolean>()

    companion object {

        private fun <T> notifyPendingObserver(
            observer: Observer<in T>,
            liveData: SingleEventLiveData<T>,
            o: T
        ) {
            val s = observer.toString()
            if (liveData.pending[s] ?: false) {
                // The flag is cleared before onChanged, so any later redispatch of the same value
                // finds it false.
                liveData.pending[s] = false
                observer.onChanged(o)
            }
        }

    }

    /**
     * Only one observer is meant to be registered; with debug checks on,
     * observing while an observer is already active throws.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers() && BuildConfig.DEBUG) {
            throw Error("Only one observer is allowed")
        }
        // Because the flag starts at false, a newly registered observer gets no value that was set
        // earlier, only values set afterwards.
        pending[observer.toString()] = false

        val liveData = this
        super.observe(owner, Observer { o -> notifyPendingObserver(observer, liveData, o) })
    }


    override fun setValue(t: T) {
        for (key in pending.keys) {
            pending[key] = true
        }
        super.setValue(t)
    }
}
