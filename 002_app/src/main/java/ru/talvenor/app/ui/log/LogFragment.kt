/*
 * Shows the app's diagnostic log screen: the current TV, phone and snapshot info, a summary of the
 * log, and buttons to share, copy or clear the log. Shared and copied text both start with the
 * same header(), built from the view model's TV, the saved snapshots and DebugLog summary lines.
 * The view model's screen flow redraws the TV section while the view is STARTED. The DebugLog
 * listener is attached only between onStart and onStop and redraws the summary whenever a summary
 * line is logged.
 */
package ru.talvenor.app.ui.log

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import ru.talvenor.app.BuildConfig
import ru.talvenor.app.DebugLog
import ru.talvenor.app.R
import ru.talvenor.app.databinding.FragmentLogBinding
import ru.talvenor.app.license.LicenseStore
import ru.talvenor.app.tv.Snapshot
import ru.talvenor.app.ui.clean.CleanViewModel

/**
 * Экран «Диагностика»: лог самого приложения + кнопка «Отправить
 * разработчику» (системный share-sheet) + «Скопировать». Лог копируется
 * и отправляется всегда вместе с header'ом.
 */
class LogFragment : Fragment() {

    private var binding: FragmentLogBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so it is used only in view
     * callbacks and click handlers.
     */
    private val requireBinding get() = binding!!
    /**
     * Scoped to the activity, so this fragment reads the same instance as the activity's other
     * fragments using activityViewModels.
     */
    private val vm: CleanViewModel by activityViewModels()

    /**
     * Held in a field so that removeListener in onStop gets the same lambda instance that
     * addListener got in onStart.
     */
    private val listener: (String) -> Unit = { line ->
        // Каждая строка « [итог] » обновляет сводку.
        if (line.contains(" [итог] ")) {
            // post queues renderSummary on the view's UI thread, whatever thread delivered the
            // line; if the view is already gone, binding is null and nothing is posted.
            binding?.root?.post {
                renderSummary()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        binding = FragmentLogBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireBinding.logIntro.text = getString(R.string.log_intro, "help@mail.example")

        // «Отправить разработчику»: лог + телефон + модель ТВ + список отключённых.
        requireBinding.btnSend.setOnClickListener {
            startActivity(Intent.createChooser(DebugLog.shareIntent(requireContext(), header()),
                getString(R.string.log_share_subject)))
        }

        requireBinding.btnCopy.setOnClickListener {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Хедер + хвост лога, усечённый до COPY_MAX_CHARS символов.
            val full = header() + "\n\n" + DebugLog.text().takeLast(COPY_MAX_CHARS)
            // A failing clipboard write is logged instead of crashing, and no toast is shown.
            runCatching { cm.setPrimaryClip(ClipData.newPlainText("clean-tv.log", full)) }
                .onSuccess { Toast.makeText(requireContext(), R.string.log_copied, Toast.LENGTH_SHORT).show() }
                .onFailure { DebugLog.e("log", it) }
        }

        requireBinding.btnClear.setOnClickListener {
            DebugLog.clear()
            // After clear the summary is empty, so the empty-log hint becomes visible.
            renderSummary()
            Toast.makeText(requireContext(), R.string.log_cleared, Toast.LENGTH_SHORT).show()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emission only triggers a full redraw from vm.tv; the emitted value is
                // unused. Collection stops when the view drops below STARTED.
                vm.screen.collect { renderTv() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        DebugLog.addListener(listener)
        // The listener reacts only to new lines, so the current state is drawn here once on each
        // start.
        renderTv()
        renderSummary()
    }

    override fun onStop() {
        DebugLog.removeListener(listener)
        super.onStop()
    }

    /** Шапка лога: телефон + ТВ + snapshot'ы + сводка. */
    private fun header(): String = buildString {
        append(phoneLine()).append('\n')
        val tv = vm.tv
        if (tv == null) {
            append(getString(R.string.log_tv_none)).append('\n')
        } else {
            // An empty brand falls back to the manufacturer, and a null homePackage is shown as
            // "?".
            append(getString(R.string.log_tv,
                tv.brand.ifEmpty { tv.manufacturer }, tv.model, tv.release, tv.sdk,
                tv.homePackage ?: "?"))
            append('\n')
            append(getString(R.string.log_tv_ids, tv.model, tv.device, tv.product, tv.maskedSerial))
            append('\n')
        }
        append(snapshotsLine()).append('\n')
        append("\n").append(getString(R.string.log_summary_title)).append(":\n")
        for (line in DebugLog.summaryLines()) append(line).append('\n')
    }.trimEnd()

    private fun phoneLine(): String =
        getString(R.string.log_phone,
            "${Build.MANUFACTURER} ${Build.MODEL}", Build.VERSION.RELEASE, "0.5.0")

    private fun snapshotsLine(): String {
        val snaps = Snapshot.list(requireContext())
        if (snaps.isEmpty()) return getString(R.string.log_snapshots_none)
        return getString(R.string.log_snapshots,
            snaps.joinToString("; ") { s ->
                val name = s.model.ifEmpty { s.serial }
                "$name: отключено ${s.disabledByUs.size}"
            })
    }

    private fun renderSummary() {
        // Returns without work when the view is gone, for example a posted call that runs after
        // onDestroyView.
        val v = binding ?: return
        val lines = DebugLog.summaryLines()
        v.summaryText.text = lines.joinToString("\n")
        // Exactly one of summaryText and logEmpty is visible at a time.
        v.summaryText.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
        v.logEmpty.visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun renderTv() {
        val v = binding ?: return
        val tv = vm.tv
        // Same TV line as in header(), without the ids line.
        val tvText = if (tv == null) getString(R.string.log_tv_none) else {
            getString(R.string.log_tv,
                tv.brand.ifEmpty { tv.manufacturer }, tv.model, tv.release, tv.sdk,
                tv.homePackage ?: "?")
        }
        v.tvText.text = tvText
        v.phoneText.text = phoneLine()
        v.snapshotsText.text = snapshotsLine()
        // Только в debug-сборке: адрес сервера лицензий, проверенные лицензии,
        // ожидающий заказ и кнопка сброса лицензии.
        if (BuildConfig.DEBUG) {
            // A new store is made on each redraw, and the reset button's listener captures that
            // instance.
            val store = LicenseStore(requireContext())
            val lic = store.verified()
            v.licenseInfo.text = getString(R.string.log_license,
                BuildConfig.SERVER_URL, lic.size,
                lic.joinToString { "${it.code}→${it.tvSerial ?: "любой"}" }.ifEmpty { "-" },
                store.pendingOrder?.id?.toString() ?: "-",
            )
            v.licenseInfo.visibility = View.VISIBLE
            v.btnResetLicense.visibility = View.VISIBLE
            // Each redraw replaces the previous click listener rather than adding another.
            v.btnResetLicense.setOnClickListener {
                store.clear()
                v.licenseInfo.text = getString(R.string.log_license_reset)
            }
        }
    }

    override fun onDestroyView() {
        // Dropping the binding lets the old view be collected while the fragment itself stays
        // alive.
        binding = null
        super.onDestroyView()
    }

    companion object {
        /** Потолок символов в копируемом логе. */
        private const val COPY_MAX_CHARS = 200_000
    }
}
