package app.recording

open class RecordingState {
    @JvmField
    var controller: RecordingController? = null

    /**
     * Must run before perform, because subclasses dereference controller with !!.
     */
    fun attach(receiver: RecordingController) {
        controller = receiver
    }

    // Each concrete state overrides this to act on the attached controller.
    open fun perform(){
        throw NullPointerException()
    }
}
