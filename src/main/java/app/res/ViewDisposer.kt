/*
 * Finds each view that ViewKt.a or ViewGroupKt.a yields for the receiver, and disposes the
 * DisposableBag kept in that view's tag, last registered first.
 */
package app.res

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewGroupKt
import androidx.core.view.ViewKt

private val DISPOSABLE_BAG_TAG = PrimaryResourceIds.disposableBagTag
private val FLAG_TAG = PrimaryResourceIds.flagTag

internal fun View.disposeTree() {
    ViewKt.a(this).forEach { child ->
        getOrCreateDisposables(child).disposeAll()
    }
}

internal fun ViewGroup.disposeChildren() {
    ViewGroupKt.a(this).forEach { child ->
        getOrCreateDisposables(child).disposeAll()
    }
}

/**
 * A view with no bag gets an empty one stored under the tag, so after disposing, every visited
 * view holds a bag.
 */
private fun getOrCreateDisposables(view: View): DisposableBag {
    return view.getTag(DISPOSABLE_BAG_TAG) as DisposableBag?
        ?: DisposableBag().also {
            view.setTag(DISPOSABLE_BAG_TAG, it)
        }
}

internal fun View.setFlag(value: Boolean) = setTag(FLAG_TAG, value)
