package app.res

internal class DisposableBag {
    private val disposables = ArrayList<Disposable>()

    // Disposes in reverse order of registration
    fun disposeAll() {
        // An empty bag does nothing. Entries stay in the list after they are disposed.
        for (idx in disposables.lastIndex downTo 0) {
            disposables[idx].dispose()
        }
    }
}
