/*
 * Runs a screen where a spoken or shared calendar request is turned into text, checked as the user
 * edits, previewed and submitted through VoiceAssistantModel. Text arrives from the speech
 * recognizer, from share, create-reminder or review intents, or from saved state. Each source ends
 * in the editable field, and every edit re-parses it with CalEvent.extractVoice against
 * referenceMillis, the clock that relative times resolve from. Drafts that arrive while the screen
 * is busy are parked in incoming and offered once the activity is resumed, idle and has no dialog
 * showing. A draftIssue string resource blocks the preview until the user edits the text.
 */
package com.ixmerix.sensorreader

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.BadParcelableException
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.ixmerix.sensorreader.databinding.ActivityVoiceAssistantBinding
import com.ixmerix.sensorreader.sync.CalEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Collects a spoken calendar request, previews it and submits it. */
class VoiceAssistantActivity : AppCompatActivity() {
    /**
     * The model is resolved lazily through ViewModelProvider, so its status and submitting state
     * outlive configuration changes while the fields below are restored from the Bundle.
     */
    private val model: VoiceAssistantModel by lazy {
        ViewModelProvider(this)[VoiceAssistantModel::class.java]
    }
    private lateinit var binding: ActivityVoiceAssistantBinding
    /**
     * Instant that relative times in the draft resolve against; it is kept with each draft so the
     * same text parses the same way after a restore.
     */
    private var referenceMillis = 0L
    private var preview: CalEvent? = null
    private var awaitingSpeech = false
    /**
     * String resource id of a problem found when the draft was imported; 0 means none, matching
     * the status convention where 0 shows no text.
     */
    private var draftIssue = 0
    private var reviewId: String? = null
    private var reviewSource: String? = null
    private var incoming: IncomingDraft? = null
    private var replaceDialog: AlertDialog? = null

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * result API requires.
     */
    private val requestSpeech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        awaitingSpeech = false
        // Each candidate is trimmed and bounded, and the first non-blank one is kept, so a blank
        // top result falls through to later ones.
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.asSequence()
            ?.map { it.boundedText() }
            ?.firstOrNull { it.isNotBlank() }
        if (result.resultCode != RESULT_OK) {
            model.status.value = R.string.voice_status_cancelled
        } else if (spoken.isNullOrBlank()) {
            model.status.value = R.string.voice_status_empty_result
        } else {
            // A draft under review keeps the notice's posting time as its clock; other speech
            // resolves relative times from now.
            if (reviewId == null) referenceMillis = System.currentTimeMillis()
            binding.voiceText.setText(spoken)
            binding.voiceText.setSelection(binding.voiceText.length())
            model.status.value = R.string.voice_status_review
        }
        updateButtons()
        // Speech has finished, so a draft parked while waiting for the recognizer can now be
        // offered.
        offerIncomingDraft()
    }

    /** Draft text arriving from an intent or saved state, with its validation issue and review origin. */
    private data class IncomingDraft(
        val text: String,
        val issue: Int = 0,
        val reference: Long = System.currentTimeMillis(),
        val reviewId: String? = null,
        val reviewSource: String? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVoiceAssistantBinding.inflate(layoutInflater)
        setContentView(binding.root)
        referenceMillis =
            savedInstanceState?.getLong(KEY_REFERENCE) ?: System.currentTimeMillis()
        awaitingSpeech = savedInstanceState?.getBoolean(KEY_AWAITING) == true
        if (savedInstanceState == null) {
            // A fresh launch takes its draft from the starting intent; the text is set before the
            // watcher is added, so the imported issue survives.
            applyDraft(intent.readIncomingDraft())
        } else {
            reviewId = savedInstanceState.getString(KEY_REVIEW_ID)
            reviewSource = savedInstanceState.getString(KEY_REVIEW_SOURCE)
            incoming = savedInstanceState.getBundle(KEY_INCOMING)?.let {
                IncomingDraft(
                    it.getString(KEY_DRAFT).orEmpty(),
                    it.getInt(KEY_DRAFT_ISSUE),
                    it.getLong(KEY_REFERENCE),
                    it.getString(KEY_REVIEW_ID),
                    it.getString(KEY_REVIEW_SOURCE)
                )
            }
            // A restored issue is shown only if the model has no status of its own, since the
            // retained model's status takes precedence.
            draftIssue = savedInstanceState.getInt(KEY_DRAFT_ISSUE)
            if (draftIssue != 0 && model.status.value == 0) model.status.value = draftIssue
            // Restored before the watcher at the next step exists; attaching the watcher first
            // would reset draftIssue to 0 and clear the status.
            binding.voiceText.setText(savedInstanceState.getString(KEY_DRAFT).orEmpty())
        }
        binding.voiceText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                draftIssue = 0
                // Any edit discards the import issue and clears the status, except during
                // submission, whose status must stay visible.
                if (!model.submitting) model.status.value = 0
                updatePreview()
            }
        })
        binding.voiceRecognize.setOnClickListener { launchSpeech() }
        binding.voiceConfirm.setOnClickListener {
            // Without a parsed preview, the draft's own issue is shown, falling back to a generic
            // invalid message.
            preview?.let { model.submit(it, reviewId) }
                ?: run { model.status.value = draftIssue.takeIf { it != 0 } ?: R.string.voice_status_invalid }
        }
        binding.voiceBack.setOnClickListener { finish() }
        /**
         * Each status change refreshes the buttons and is also a chance to apply a parked draft.
         */
        model.status.observe(this) { status ->
            binding.voiceStatus.text =
                if (status != 0) getString(status) else ""
            updateButtons()
            offerIncomingDraft()
        }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Drafts are only applied while resumed, so resuming retries one that was parked
            // earlier.
            override fun onResume(owner: LifecycleOwner) = offerIncomingDraft()
        })
        updatePreview()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_DRAFT, binding.voiceText.text.toString())
        outState.putLong(KEY_REFERENCE, referenceMillis)
        outState.putBoolean(KEY_AWAITING, awaitingSpeech)
        outState.putInt(KEY_DRAFT_ISSUE, draftIssue)
        outState.putString(KEY_REVIEW_ID, reviewId)
        outState.putString(KEY_REVIEW_SOURCE, reviewSource)
        // The pending draft is saved as a nested Bundle only when present; onCreate reads it back
        // under the same keys.
        incoming?.let {
            outState.putBundle(KEY_INCOMING, Bundle().apply {
                putString(KEY_DRAFT, it.text)
                putInt(KEY_DRAFT_ISSUE, it.issue)
                putLong(KEY_REFERENCE, it.reference)
                putString(KEY_REVIEW_ID, it.reviewId)
                putString(KEY_REVIEW_SOURCE, it.reviewSource)
            })
        }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val value = intent.readIncomingDraft()
        // A blank draft with no issue, such as a share of a non-text type, changes nothing.
        if (value.text.isBlank() && value.issue == 0) return
        // A repeated review intent for the notice already on screen is ignored.
        if (value.reviewId?.equals(reviewId) == true) return
        incoming = value
        offerIncomingDraft()
    }

    override fun onDestroy() {
        replaceDialog?.dismiss()
        super.onDestroy()
    }

    /** Applies a pending incoming draft, asking first when it would replace non-empty text. */
    private fun offerIncomingDraft() {
        // If any condition fails, incoming stays set and a later status change or resume retries.
        val draft = incoming?.takeIf { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !isFinishing && !awaitingSpeech && !model.submitting && replaceDialog?.isShowing != true }
            ?: return
        val current = model.status.value
        // Blank text, or text already queued or reported as a duplicate, is replaced without
        // asking.
        val replaceable = binding.voiceText.text.isBlank() || current == R.string.voice_status_queued ||
            current == R.string.voice_status_duplicate
        if (replaceable) {
            incoming = null
            applyDraft(draft)
            return
        }
        replaceDialog = AlertDialog.Builder(this)
            .setTitle(R.string.draft_replace_title)
            .setMessage(R.string.draft_replace_message)
            .setNegativeButton(R.string.draft_keep_existing) { _, _ -> incoming = null }
            .setPositiveButton(R.string.draft_use_incoming) { _, _ ->
                val pending = incoming
                // Cleared before applying so the status change inside applyDraft does not offer
                // the same draft again.
                incoming = null
                pending?.let(::applyDraft)
            }
            .setOnCancelListener { incoming = null }
            .show()
    }

    /** Replaces editable speech text and preserves its absolute resolution clock. */
    private fun applyDraft(draft: IncomingDraft) {
        referenceMillis = draft.reference
        reviewId = draft.reviewId
        reviewSource = draft.reviewSource
        binding.voiceText.setText(draft.text)
        binding.voiceText.setSelection(binding.voiceText.length())
        draftIssue = draft.issue
        // The status shows the draft's issue, or clears when the issue is 0.
        model.status.value = draft.issue
        updatePreview()
    }

    /** Imports caller-supplied draft text; the user still reviews the time before saving. */
    private fun Intent.readIncomingDraft(): IncomingDraft = try { when (action) {
        // Only plain text is read from a share; any other type yields empty text.
        Intent.ACTION_SEND -> IncomingDraft(if (type == "text/plain") {
            getCharSequenceExtra(Intent.EXTRA_TEXT).boundedText()
        } else ""
        )
        Intent.ACTION_CREATE_REMINDER -> readReminderDraft(System.currentTimeMillis())
        // When no pending notice is found for the id, the user sees a missing-notice message with
        // empty text.
        ACTION_REVIEW -> App.sync.pendingNotice(getStringExtra(EXTRA_REVIEW_ID))?.let {
            IncomingDraft(it.preview, reference = it.postedAt, reviewId = it.id,
                reviewSource = it.source)
        } ?: IncomingDraft("", R.string.notice_pending_missing)
        else -> IncomingDraft("")
    } } catch (_: BadParcelableException) {
        // Malformed extras degrade to a visible rejection instead of a crash.
        IncomingDraft("", R.string.voice_status_bad_reminder_fields)
    }

    private fun Intent.readReminderDraft(referenceMillis: Long): IncomingDraft {
        val title = getCharSequenceExtra(Intent.EXTRA_TITLE)
            .boundedText(MAX_REMINDER_TITLE_CHARS)
        // One more character is kept free for the line break joining title and details.
        val details = getCharSequenceExtra(Intent.EXTRA_TEXT)
            .boundedText(MAX_DRAFT_CHARS - REMINDER_TIME_PREFIX_CHARS - 1 - title.length)
        // distinct drops details identical to the title; if both are empty, the reminder is
        // rejected.
        val body = listOf(title, details).filter { it.isNotEmpty() }.distinct().joinToString("\n")
            .ifEmpty { return IncomingDraft("", R.string.voice_status_bad_reminder_fields) }
        // Absence of a time is accepted; a present but invalid value is not.
        if (!hasExtra(Intent.EXTRA_TIME)) return IncomingDraft(body)
        val startMillis = getLongExtra(Intent.EXTRA_TIME, -1L)
        // Accepts 1 through LAST_FOUR_DIGIT_YEAR_MS inclusive; the default of −1 and 0 are
        // rejected.
        if (startMillis !in 1L until LAST_FOUR_DIGIT_YEAR_MS + 1) {
            return IncomingDraft(body, R.string.voice_status_bad_reminder_time)
        }
        // Truncates to the minute, e.g. 12:34:56.789 becomes 12:34:00.000, matching the minute
        // precision of the prefix.
        val alarm = startMillis - startMillis % 60_000L
        val alarmDate = Date(alarm)
        // Formatted in the default time zone; a four-digit year gives exactly 16 characters, and
        // anything else is rejected.
        val prefix = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(alarmDate)
        if (prefix.length != 16) {
            return IncomingDraft(body, R.string.voice_status_bad_reminder_time)
        }
        val text = "$prefix\n$body"
        // An expired trigger is reported instead of being moved into the future.
        if (alarm <= referenceMillis) return IncomingDraft(text, R.string.voice_status_expired_reminder_time)
        // The start string a matching parse must produce, compared textually with
        // CalEvent.startAt.
        val expectedStartAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(alarmDate)
        return if (CalEvent.mentionsVoiceTime(body)) {
            // A time named in the body itself must resolve to exactly the given instant.
            val event = CalEvent.extractVoice(body, referenceMillis)
            // When the body's own time matches, the body is used without the prefix, so it does
            // not name the time twice.
            if (event?.startAt == expectedStartAt) IncomingDraft(body)
            else IncomingDraft(text, R.string.voice_status_conflicting_reminder_time)
        } else {
            val event = CalEvent.extractVoice(text, referenceMillis)
            // Only a parse that yields a different start is a conflict; a null parse keeps the
            // draft with no issue and leaves the preview empty.
            if (event != null && event.startAt != expectedStartAt) {
                IncomingDraft(text, R.string.voice_status_conflicting_reminder_time)
            } else IncomingDraft(text)
        }
    }

    /**
     * The limit applies before trimming, so leading whitespace counts toward it and the result can
     * be shorter.
     */
    private fun CharSequence?.boundedText(limit: Int = MAX_DRAFT_CHARS): String =
        this?.take(limit)?.toString().orEmpty().trim()

    private fun launchSpeech() {
        val request = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_example))
        // Set before launching so editing and buttons lock and incoming drafts wait until the
        // result arrives.
        awaitingSpeech = true
        model.status.value = 0
        updateButtons()
        try {
            requestSpeech.launch(request)
        } catch (_: ActivityNotFoundException) {
            // A missing recognizer or a denied launch unlocks the screen and shows an unavailable
            // status.
            showUnavailable()
        } catch (_: SecurityException) {
            showUnavailable()
        }
    }

    private fun showUnavailable() {
        awaitingSpeech = false
        model.status.value = R.string.voice_status_unavailable
        updateButtons()
    }

    private fun updatePreview() {
        // While an import issue stands, no parse is tried, so confirm reports that issue instead.
        val accepted = if (draftIssue == 0) {
            CalEvent.extractVoice(binding.voiceText.text.toString(), referenceMillis,
                reviewSource ?: "voice_assistant")
        } else null
        preview = accepted
        binding.voicePreview.text = accepted?.let {
            // The 'T' separator of startAt is shown as a space.
            getString(R.string.voice_preview_event, it.title, it.startAt.replace('T', ' '))
        } ?: getString(R.string.voice_preview_empty)
        updateButtons()
    }

    private fun updateButtons() {
        val available = !awaitingSpeech && !model.submitting
        binding.voiceRecognize.isEnabled = available
        // Confirm also needs non-blank text; the field itself is locked while speech or submission
        // is pending.
        binding.voiceConfirm.isEnabled = available && binding.voiceText.text.isNotBlank()
        binding.voiceText.isEnabled = available
    }

    companion object {
        const val ACTION_REVIEW = "com.ixmerix.sensorreader.REVIEW_NOTICE"
        const val EXTRA_REVIEW_ID = "review_id"
        const val KEY_AWAITING = "voice.awaiting"
        const val KEY_DRAFT = "voice.draft"
        const val KEY_DRAFT_ISSUE = "voice.draftIssue"
        private const val KEY_INCOMING = "voice.incoming"
        const val KEY_REFERENCE = "voice.reference"
        private const val KEY_REVIEW_ID = "voice.reviewId"
        private const val KEY_REVIEW_SOURCE = "voice.reviewSource"
        const val LAST_FOUR_DIGIT_YEAR_MS = 253402300799999L
        const val MAX_DRAFT_CHARS = 2000
        const val MAX_REMINDER_TITLE_CHARS = 400
        /**
         * Length of the "yyyy-MM-dd HH:mm" prefix plus the line break after it.
         */
        const val REMINDER_TIME_PREFIX_CHARS = 16 + 1
    }
}
