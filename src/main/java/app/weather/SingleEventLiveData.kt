package app.weather

import androidx.lifecycle.q_2
import androidx.lifecycle.x_2
import androidx.lifecycle.y_2

import java.util.concurrent.atomic.AtomicBoolean

class SingleEventLiveData<T> : x_2<T?>() {

    companion object SingleEventCompanion

    private val pending = AtomicBoolean(false)

    override fun e(owner: q_2, observer: y_2<in T?>) {
        val function = { t: T? ->
            if (pending.compareAndSet(true, false)) {
                observer.b(t)
            }
        }
        super.e(owner, ObserverAdapter(function))
    }

    override fun l(value: T?) {
        this.pending.set(true)
        super.l(value)
    }

    private class ObserverAdapter<T>(private val function: (T?) -> Unit) : y_2<T?> {
        override fun b(t: T?) {
            function.invoke(t)
        }

        override fun equals(other: Any?): Boolean {
            return (other is ObserverAdapter<*>) && function == other.function
        }

        override fun hashCode(): Int {
            return function.hashCode()
        }
    }
}
