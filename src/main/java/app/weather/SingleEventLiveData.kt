/*
 * Delivers each value set on this LiveData at most once. setValue raises a pending flag, and the
 * first wrapped observer to see it clears the flag with compareAndSet and forwards the value.
 * Other observers, and an observer attached later, receive nothing until the next setValue.
 */
package app.weather

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleEventLiveData<T> : MutableLiveData<T?>() {

    companion object SingleEventCompanion

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T?>) {
        val function = { t: T? ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
        super.observe(owner, ObserverAdapter(function))
    }

    override fun setValue(value: T?) {
        this.pending.set(true)
        super.setValue(value)
    }

    private class ObserverAdapter<T>(private val function: (T?) -> Unit) : Observer<T?> {
        override fun onChanged(t: T?) {
            function.invoke(t)
        }

        /**
         * Equality goes by the wrapped function, and each observe call wraps a new lambda, so two
         * registrations never compare equal.
         */
        override fun equals(other: Any?): Boolean {
            return (other is ObserverAdapter<*>) && function == other.function
        }

        override fun hashCode(): Int {
            return function.hashCode()
        }
    }
}
