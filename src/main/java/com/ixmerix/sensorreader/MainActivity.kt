/*
 * The sensor screen. It lists a SensorCollector card for each sensor while visible and tells
 * PowerTier when the screen shows or hides. Its switches store the precise, auto-precise and noise
 * options; its buttons turn on step and power sharing, open notification-listener access, edit the
 * source whitelist, sync an ICS url, feed sample texts into ScheduleSync, list pending notices for
 * review and open the voice assistant or the default-assistant settings.
 */
package com.ixmerix.sensorreader

import android.Manifest
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixmerix.sensorreader.bg.ContinuousService
import com.ixmerix.sensorreader.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * cards is the list adapter shows; only adapter.upsert changes it, from collector readings.
     */
    private val cards = mutableListOf<SensorCard>()
    private val adapter = SensorAdapter(cards)
    /**
     * Created in onCreate, started in onStart and stopped in onStop, so sensors are read only
     * while the screen is visible.
     */
    private lateinit var collector: SensorCollector

    /** Any answer re-checks the permissions; sharing follows only a grant. */
    private val stepPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) enableSharing() else App.hub.refreshPermissions()
    }
    /**
     * The answer is ignored: the noise option stays stored either way, and ContinuousService
     * checks the grant again at every window.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with this theme.
        setTheme(R.style.Theme_SensorReader)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        // Each reading goes to adapter.upsert, which keeps one card per sensor.
        collector = SensorCollector(this) { adapter.upsert(it) }

        // Each stored value is applied before its listener is attached, so restoring a switch does
        // not write the value back.
        binding.switchPrecise.isChecked = App.tier.isPreciseManual()
        binding.switchPrecise.setOnCheckedChangeListener { _, on -> App.tier.setPreciseManual(on) }
        binding.switchAutoPrecise.isChecked = App.tier.isAutoPreciseOnCharge()
        binding.switchAutoPrecise.setOnCheckedChangeListener { _, on -> App.tier.setAutoPreciseOnCharge(on) }
        binding.switchNoise.isChecked = ContinuousService.isNoiseEnabled(this)
        binding.switchNoise.setOnCheckedChangeListener { _, on ->
            ContinuousService.setNoiseEnabled(this, on)
            // The option is stored first; the microphone is requested only when turning it on
            // without a grant, and turning it off asks nothing.
            if (on && !granted(Manifest.permission.RECORD_AUDIO)) micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }

        binding.btnEnableSteps.setOnClickListener {
            // ACTIVITY_RECOGNITION is a runtime permission from API 29; on older devices sharing
            // turns on directly.
            if (Build.VERSION.SDK_INT >= 29 && !granted(Manifest.permission.ACTIVITY_RECOGNITION)) {
                stepPermission.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            } else {
                enableSharing()
            }
        }
        binding.btnEnableListener.setOnClickListener {
            // A null message means a missing settings screen fails silently.
            open(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), null)
        }

        binding.btnWlAdd.setOnClickListener {
            // The field is cleared and the list redrawn only when addWhitelist returns true; a
            // rejected entry stays in the field.
            if (App.sync.addWhitelist(binding.etWhitelist.text.toString())) {
                binding.etWhitelist.text.clear()
                toast(R.string.toast_wl_added)
                showWhitelist()
            }
        }
        binding.btnWlClear.setOnClickListener {
            App.sync.clearWhitelist()
            toast(R.string.toast_wl_cleared)
            showWhitelist()
        }
        binding.btnIcsSync.setOnClickListener {
            val url = binding.etIcsUrl.text.toString().trim()
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                toast(R.string.toast_ics_bad)
            } else {
                // A negative count from the callback shows the same toast as a bad url; zero or
                // more shows success.
                App.sync.fetchIcs(url, "ics:$url") { count ->
                    toast(if (count >= 0) R.string.toast_ics_ok else R.string.toast_ics_bad)
                }
            }
        }
        binding.btnDemoNotif.setOnClickListener {
            // Feeds a fixed sample notification into the same path real notifications take.
            App.sync.onNotification("com.tencent.mm", "项目群", "明天下午3点在A栋101开会", "")
        }
        // A fixed sample sentence through the manual-text path.
        binding.btnDemoText.setOnClickListener { App.sync.onManualText("后天上午10点在3号会议室开会") }
        binding.btnPendingNotices.setOnClickListener { showPendingNotices() }
        binding.btnVoiceAssistant.setOnClickListener {
            startActivity(Intent(this, VoiceAssistantActivity::class.java))
        }
        binding.btnAssistantSettings.setOnClickListener { showAssistantSettings() }
        // Drawn once here; each add or clear redraws it.
        showWhitelist()
    }

    override fun onStart() {
        super.onStart()
        collector.start()
    }

    override fun onResume() {
        super.onResume()
        // Paired with setUiVisible(false) in onPause, so PowerTier sees the screen as visible only
        // between resume and pause.
        App.tier.setUiVisible(true)
        // Access may have changed in the system settings while the screen was hidden.
        App.hub.refreshPermissions()
        // Recomputed on every resume, so the label follows access granted or revoked in system
        // settings.
        binding.btnEnableListener.setText(
            if (packageName in NotificationManagerCompat.getEnabledListenerPackages(this)) R.string.btn_listener_on
            else R.string.btn_listener_off
        )
    }

    override fun onPause() {
        App.tier.setUiVisible(false)
        super.onPause()
    }

    override fun onStop() {
        // Stops what onStart started.
        collector.stop()
        super.onStop()
    }

    private fun enableSharing() {
        // Both flags are set together; refreshPhoneSharing runs after so the hub reads the new
        // flags.
        App.queue.setSharing(steps = true, power = true)
        App.hub.refreshPhoneSharing()
    }

    private fun showWhitelist() {
        val entries = App.sync.whitelist()
        // Entries are joined with "、" after the stored prefix text.
        binding.tvWhitelist.text = if (entries.isEmpty()) getString(R.string.wl_status_empty)
        else getString(R.string.wl_status_prefix) + entries.joinToString("、")
    }

    /** Shows the newest notices first, at most MAX_SHOWN; choosing one opens it for review. */
    private fun showPendingNotices() {
        // Sorted by postedAt descending, so shown holds the newest ones.
        val notices = App.sync.pendingNotices().sortedByDescending { it.postedAt }
        val dialog = AlertDialog.Builder(this)
        if (notices.isEmpty()) {
            dialog.setTitle(R.string.notice_pending_title).setMessage(R.string.notice_pending_empty)
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        val shown = notices.take(MAX_SHOWN)
        var title = getString(R.string.notice_pending_title) + " " + getString(R.string.notice_pending_count, notices.size)
        // 25 notices give the count 25 plus a note that 20 are shown; 12 notices give the count
        // alone.
        if (notices.size > shown.size) title += getString(R.string.notice_pending_truncated, shown.size)
        val labels = shown.map { getString(R.string.notice_pending_fields, it.source, it.preview) }
        // which indexes shown, so a row opens the notice it labels.
        dialog.setTitle(title)
            .setItems(labels.toTypedArray()) { _, which ->
                startActivity(
                    Intent(this, VoiceAssistantActivity::class.java)
                        .setAction(VoiceAssistantActivity.ACTION_REVIEW)
                        .putExtra(VoiceAssistantActivity.EXTRA_REVIEW_ID, shown[which].id)
                )
            }
            .setNeutralButton(R.string.notice_pending_clear) { _, _ ->
                AlertDialog.Builder(this).setMessage(R.string.notice_pending_clear_confirm)
                    .setPositiveButton(android.R.string.ok) { _, _ -> App.sync.clearPendingNotices() }
                    .setNegativeButton(android.R.string.cancel, null).show()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun showAssistantSettings() {
        // The role is checked only from API 29; older devices always see the explanation.
        val isDefault = Build.VERSION.SDK_INT >= 29 &&
            getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true
        AlertDialog.Builder(this).setTitle(R.string.assistant_settings)
            .setMessage(if (isDefault) R.string.assistant_is_default else R.string.assistant_settings_explanation)
            .setPositiveButton(R.string.assistant_settings_continue) { _, _ ->
                open(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), R.string.assistant_settings_unavailable)
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun open(intent: Intent, unavailable: Int?) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // A null message shows nothing when no activity handles the intent.
            unavailable?.let(::toast)
        }
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private companion object {
        // Caps the rows in the pending-notice dialog; the title still counts all notices.
        const val MAX_SHOWN = 20
    }
}
