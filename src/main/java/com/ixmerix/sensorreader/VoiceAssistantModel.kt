/*
 * Holds a draft submission's status as a string resource id, starting at 0 before any submit, and
 * maps the sync result to a message.
 */
package com.ixmerix.sensorreader

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixmerix.sensorreader.sync.CalEvent
import com.ixmerix.sensorreader.sync.ScheduleSync

class VoiceAssistantModel : ViewModel() {
    val status = MutableLiveData(0)
    val submitting get() = status.value == R.string.voice_status_submitting

    fun submit(event: CalEvent, reviewId: String?) {
        // A second submit while one is pending is dropped until a result arrives.
        if (submitting) return
        status.value = R.string.voice_status_submitting
        // postValue lets the callback report from any thread; the set above needs the main thread.
        App.sync.submitDraft(event, reviewId) { result ->
            status.postValue(when (result) {
                ScheduleSync.Submission.QUEUED -> R.string.voice_status_queued
                ScheduleSync.Submission.DUPLICATE -> R.string.voice_status_duplicate
                ScheduleSync.Submission.INVALID -> R.string.voice_status_invalid
                ScheduleSync.Submission.STORAGE_FAILED -> R.string.voice_status_storage_failed
            })
        }
    }
}
