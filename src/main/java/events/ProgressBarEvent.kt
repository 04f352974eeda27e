package events

/** EventBus event: show or hide the main progress bar. */
class ProgressBarEvent(private val show: Boolean) {
    fun isShow(): Boolean = show
}
