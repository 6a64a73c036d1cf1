package livedata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A MutableLiveData that also takes plain function observers, without a lifecycle owner: each
 * stays registered until removeObserver is called with the same function.
 */
class ValueLiveData<T> : MutableLiveData<T>() {
    private val observers = HashMap<(T?) -> Unit, Observer<T>>()

    fun observe(observer: (T?) -> Unit) {
        val wrapper = Observer<T> { observer(it) }
        observers[observer] = wrapper
        observeForever(wrapper)
    }

    fun removeObserver(observer: (T?) -> Unit) {
        observers.remove(observer)?.let { removeObserver(it) }
    }
}
