/*
 * Runs the TV cleaning screen: button taps become calls on a CleanViewModel shared with the
 * activity, and each Screen value it emits redraws one of five step panels. While the view is at
 * least STARTED, two coroutines collect the screen flow into render and the openUrl flow into
 * openPayment. The binding exists only between onCreateView and onDestroyView. The clean button
 * and the two main launcher buttons go through confirmIfOpen. Its openConfirmed flag is cleared by
 * the "other TV" link and whenever a Done screen is drawn. Licence purchase, code entry and
 * opening the payment page are handled here too.
 */
package ru.talvenor.app.ui.clean

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import ru.talvenor.app.BuildConfig
import ru.talvenor.app.R
import ru.talvenor.app.databinding.FragmentCleanBinding
import ru.talvenor.app.databinding.ItemDeviceBinding
import ru.talvenor.app.tv.BrandGuess
import ru.talvenor.app.ui.Device
import ru.talvenor.app.ui.MainActivity

class CleanFragment : Fragment() {
    private var _b: FragmentCleanBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _b; listeners and collectors here only run
     * while the view exists.
     */
    private val b get() = _b!!
    /**
     * activityViewModels scopes the view model to the hosting activity, so its state outlives this
     * fragment's view and is shared with other fragments of that activity.
     */
    private val vm: CleanViewModel by activityViewModels()

    // Set once the user confirms that a TV with open ADB is theirs; not asked again until done or
    // another TV is picked.
    private var openConfirmed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentCleanBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.btnFind.setOnClickListener { vm.findTv() }
        // The IP field is focused only when this tap has just made the manual box visible.
        b.linkManual.setOnClickListener { toggle(b.manualBox); if (b.manualBox.visible) b.ipInput.requestFocus() }
        // The raw field text is passed on, or an empty string if the text is null.
        b.btnConnect.setOnClickListener { vm.connectManual(b.ipInput.text?.toString().orEmpty()) }
        // Open help for the card guessed on the start screen, if any.
        b.linkHelp.setOnClickListener {
            // The card is read from the current screen value; on any screen other than Start it is
            // null, and openHelp receives null.
            val card = (vm.screen.value as? CleanViewModel.Screen.Start)?.helpCard
            (activity as? MainActivity)?.openHelp(card)
        }
        b.btnPair.setOnClickListener { vm.pair(b.pairPort.text?.toString().orEmpty(), b.pairCode.text?.toString().orEmpty()) }
        b.linkPairCancel.setOnClickListener { vm.cancelPairing() }

        // Only clean and the two main launcher buttons ask for confirmation; restore, reboot and
        // the launcher button on the Done screen call the view model directly.
        b.btnClean.setOnClickListener { confirmIfOpen { vm.clean() } }
        b.btnRestore.setOnClickListener { vm.restore() }
        b.btnRestoreDone.setOnClickListener { vm.restore() }
        b.btnReboot.setOnClickListener { vm.reboot() }
        b.btnLauncher.setOnClickListener { confirmIfOpen { vm.installLauncher() } }
        b.btnLauncherMain.setOnClickListener { confirmIfOpen { vm.installLauncher() } }
        b.btnLauncherDone.setOnClickListener { vm.installLauncher() }

        // linkFinish leaves the flag untouched and relies on render clearing it when a Done screen
        // is drawn.
        b.linkOther.setOnClickListener { openConfirmed = false; vm.reset() }
        b.linkFinish.setOnClickListener { vm.reset() }
        b.linkAdvanced.setOnClickListener { (activity as? MainActivity)?.openAdvanced() }
        b.linkAdbOff.setOnClickListener { vm.disableAdbOnTv() }

        b.hintStart.setOnClickListener { hint(R.string.hint_start_title, getString(R.string.hint_start_text)) }
        b.hintSafe.setOnClickListener { hint(R.string.hint_safe_title, getString(R.string.hint_safe_text)) }
        b.hintLoad.setOnClickListener { hint(R.string.hint_load_title, getString(R.string.hint_load_text)) }
        b.hintLicense.setOnClickListener { hint(R.string.hint_license_title, getString(R.string.license_offer_more)) }
        b.hintLauncher.setOnClickListener { hint(R.string.hint_launcher_title, getString(R.string.launcher_note_more)) }

        b.btnBuy.setOnClickListener { vm.buy() }
        b.linkHaveCode.setOnClickListener { askCode() }
        b.linkCheckPayment.setOnClickListener { vm.checkPendingOrder(true) }

        // repeatOnLifecycle cancels both collectors when the view drops below STARTED and restarts
        // them when it returns.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { vm.screen.collect { render(it) } }
                launch { vm.openUrl.collect { url -> openPayment(url) } }
            }
        }
    }

    // Opens a payment page only for https robokassa.ru hosts or our own server:
    // a Chrome Custom Tab first, a plain VIEW intent as a fallback.
    private fun openPayment(url: String) {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty().lowercase()
        val ours = Uri.parse(BuildConfig.SERVER_URL).host.orEmpty().lowercase()
        // The leading dot in the suffix check accepts only real subdomains, so a host that merely
        // ends in the same letters without the dot is rejected.
        val secure = uri.scheme == "https" &&
            (host == "robokassa.ru" || host.endsWith(".robokassa.ru") || host == ours)
        // In a debug build our own server is accepted without https too.
        val allowed = secure || (BuildConfig.DEBUG && host == ours)
        // A rejected URL is never launched, and the user sees the same message as when no browser
        // could open it.
        if (!allowed) {
            Snackbar.make(b.root, R.string.license_no_browser, Snackbar.LENGTH_LONG).show()
            return
        }
        // runCatching absorbs launch failures such as having no matching activity, and the ||
        // short-circuits, so the plain VIEW intent is tried only when the Custom Tab launch threw.
        val ok = runCatching {
            CustomTabsIntent.Builder().setShowTitle(true).build()
                .launchUrl(requireContext(), uri)
        }.isSuccess ||
            // Fall back to a plain VIEW intent; if that fails too, say so.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess
        if (!ok) Snackbar.make(b.root, R.string.license_no_browser, Snackbar.LENGTH_LONG).show()
    }

    // Asks for a licence code, prefilled with the last one entered.
    private fun askCode() {
        val edit = EditText(requireContext()).apply {
            hint = getString(R.string.code_dialog_hint)
            // CAP_CHARACTERS only asks the keyboard for capitals; pasted text keeps its case.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine()
            setPadding(48, 32, 48, 32)
            vm.licenses.lastCode?.let { setText(it) }
        }
        // The positive button hands the raw text, empty if null, to activate; cancel only
        // dismisses the dialog.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.code_dialog_title)
            .setView(edit)
            .setPositiveButton(R.string.btn_activate) { _, _ -> vm.activate(edit.text?.toString().orEmpty()) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /**
     * _b is cleared before super, so from here on any use of b throws.
     */
    override fun onDestroyView() { _b = null; super.onDestroyView() }

    /**
     * Asks only on a Ready screen whose TV has ADB open. After one "yes", later wrapped actions
     * run without asking until the Done screen or a reset clears the flag.
     */
    private fun confirmIfOpen(action: () -> Unit) {
        // On any screen other than Ready the cast gives null, and the action runs at once without
        // a dialog.
        val ready = vm.screen.value as? CleanViewModel.Screen.Ready
        if (ready != null && ready.adbOpen && !openConfirmed) {
            // The message puts the TV title and the connected host into the string. "Cancel" runs
            // nothing and leaves the flag false, so the next tap asks again.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.adb_open_confirm_title)
                .setMessage(getString(R.string.adb_open_confirm, ready.title, vm.connectedHost()))
                .setPositiveButton(R.string.btn_yes_mine) { _, _ -> openConfirmed = true; action() }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        } else {
            action()
        }
    }

    private fun hint(@androidx.annotation.StringRes title: Int, text: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.btn_close, null)
            .show()
    }

    /**
     * INVISIBLE counts as hidden here, so toggling an INVISIBLE view makes it VISIBLE.
     */
    private fun toggle(v: View) { v.visibility = if (v.visible) View.GONE else View.VISIBLE }

    // ── states ───────────────────────────────────────────────────────────────

    private fun show(step: View) {
        // Panels are compared by identity, so exactly one of the five ends up VISIBLE when step is
        // one of them.
        listOf(b.stepStart, b.stepPairing, b.stepBusy, b.stepReady, b.stepDone).forEach {
            it.visibility = if (it === step) View.VISIBLE else View.GONE
        }
    }

    /**
     * For example, steps(1) gives pill1 done, pill2 active and pill3 idle; steps(3) is past the
     * last index, so all three are done.
     */
    private fun steps(active: Int) {
        // Pills before [active] are done, the one at [active] is current, the rest are idle.
        val pills = listOf(b.pill1, b.pill2, b.pill3)
        pills.forEachIndexed { index, pill ->
            val state = when {
                index < active -> "done"
                index == active -> "active"
                else -> "idle"
            }
            when (state) {
                "done" -> { pill.setBackgroundResource(R.drawable.bg_pill_done); pill.setTextColor(requireContext().getColor(R.color.on_primary)) }
                "active" -> { pill.setBackgroundResource(R.drawable.bg_pill_active); pill.setTextColor(requireContext().getColor(R.color.on_primary_container)) }
                else -> { pill.setBackgroundResource(R.drawable.bg_pill); pill.setTextColor(requireContext().getColor(R.color.muted)) }
            }
        }
    }

    private fun render(s: CleanViewModel.Screen) {
        when (s) {
            is CleanViewModel.Screen.Start -> {
                steps(0)
                b.startMessage.text = s.message.orEmpty()
                // The card is hidden both for a null message and for an empty one.
                b.startMessageCard.visibility = if (s.message.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Errors get the danger colours, other messages the ordinary ones.
                b.startMessageCard.setCardBackgroundColor(
                    requireContext().getColor(if (s.error) R.color.danger_container else R.color.surface_tint))
                b.startMessage.setTextColor(
                    requireContext().getColor(if (s.error) R.color.on_danger_container else R.color.on_surface))
                b.startMessageIcon.setImageResource(if (s.error) R.drawable.ic_warning else R.drawable.ic_info)
                b.startMessageIcon.imageTintList = ColorStateList.valueOf(
                    requireContext().getColor(if (s.error) R.color.danger else R.color.primary))
                b.linkHelp.visibility = if (s.showHelp) View.VISIBLE else View.GONE
                // Name the brand of the first device matching the help card, when there is one.
                val card = s.helpCard
                // For example, with helpCard X and devices whose brand cards are Y and then X, the
                // label comes from the second device.
                val brand = s.devices.firstOrNull { it.brand?.card == card }?.brand
                // The generic text is used when there is no card, no device brand matches it, or
                // the card is NOT_ANDROID.
                b.linkHelp.text = if (card != null && brand != null && card != BrandGuess.Card.NOT_ANDROID)
                    getString(R.string.link_help_brand, brand.label) else getString(R.string.link_help)
                renderDevices(s.devices)
                show(b.stepStart)
            }
            is CleanViewModel.Screen.Pairing -> {
                steps(0)
                b.pairingMessage.text = s.message.orEmpty()
                b.pairingMessage.visibility = if (s.message.isNullOrEmpty()) View.GONE else View.VISIBLE
                // The port is filled in only while the field is empty, so later Pairing emissions
                // don't overwrite what the user typed.
                s.port?.let { if (b.pairPort.text.isNullOrEmpty()) b.pairPort.setText(it.toString()) }
                show(b.stepPairing)
            }
            is CleanViewModel.Screen.Busy -> {
                // Busy does not call steps, so the pills keep whatever the previous screen set.
                b.busyText.text = s.text
                b.busyHint.text = s.hint.orEmpty()
                b.busyHint.visibility = if (s.hint.isNullOrEmpty()) View.GONE else View.VISIBLE
                show(b.stepBusy)
            }
            is CleanViewModel.Screen.Ready -> {
                steps(1)
                b.tvTitle.text = s.title
                b.tvSubtitle.text = s.subtitle
                b.foundText.text = s.text
                b.loadBox.visibility = if (s.loadPercent != null) View.VISIBLE else View.GONE
                // For example, a loadPercent of 42 shows "42%"; null shows nothing, and the box is
                // hidden above.
                b.loadPercent.text = s.loadPercent?.let { "$it%" }.orEmpty()
                b.loadText.text = s.loadText.orEmpty()
                b.loadRow.visibility = if (s.loadText.isNullOrEmpty()) View.GONE else View.VISIBLE
                b.warningCard.visibility = if (s.warning.isNullOrEmpty()) View.GONE else View.VISIBLE
                b.warningText.text = s.warning.orEmpty()
                // Clean needs at least one found item and a licence; with launcherFirst it is
                // hidden and btnLauncherMain takes its place.
                b.btnClean.isEnabled = s.count > 0 && s.licensed
                b.btnClean.visibility = if (s.launcherFirst) View.GONE else View.VISIBLE
                b.btnLauncherMain.visibility = if (s.launcherFirst) View.VISIBLE else View.GONE
                b.btnLauncherMain.isEnabled = s.licensed
                // With the launcher first the count block is hidden.
                b.countBox.visibility = if (s.launcherFirst) View.GONE else View.VISIBLE
                b.foundCount.text = s.count.toString()
                // The plural form is chosen from the count according to the current locale's
                // rules.
                b.foundLabel.text = resources.getQuantityString(R.plurals.found_label, s.count)
                // The load block keeps a 12dp start margin only next to the count block.
                val lp = b.loadBox.layoutParams as LinearLayout.LayoutParams
                // 12dp is converted to pixels and truncated; at a density of 2.75 that gives 33px.
                lp.marginStart = if (s.launcherFirst) 0 else (12 * resources.displayMetrics.density).toInt()
                b.loadBox.layoutParams = lp
                // The row is hidden only when the count block is hidden and there is also no load
                // percentage to show.
                b.metricsRow.visibility = if (s.launcherFirst && s.loadPercent == null) View.GONE else View.VISIBLE
                b.licenseText.text = s.licenseText.orEmpty()
                b.licenseIcon.setImageResource(if (s.licensed) R.drawable.ic_check_circle else R.drawable.ic_lock)
                // Buy needs both no licence and a sellable state; the code links show whenever
                // there is no licence.
                b.btnBuy.visibility = if (!s.licensed && s.sellable) View.VISIBLE else View.GONE
                b.licenseLinks.visibility = if (s.licensed) View.GONE else View.VISIBLE
                // "I've paid" is needed only while there's an order to come back to.
                b.linkCheckPayment.visibility =
                    if (!s.licensed && vm.licenses.pendingOrder != null) View.VISIBLE else View.GONE
                b.noticeCard.visibility = if (s.notice.isNullOrEmpty()) View.GONE else View.VISIBLE
                b.noticeText.text = s.notice.orEmpty()
                b.btnLauncher.isEnabled = s.licensed
                b.btnRestore.visibility = if (s.hasSnapshot) View.VISIBLE else View.GONE
                b.launcherBox.visibility = if (s.canInstallLauncher) View.VISIBLE else View.GONE
                show(b.stepReady)
            }
            is CleanViewModel.Screen.Done -> {
                steps(3)
                // Clearing the flag here means the next Ready screen with open ADB asks for
                // confirmation again.
                openConfirmed = false
                b.doneTitle.text = s.title
                b.doneText.text = s.text
                b.btnRestoreDone.visibility = if (s.canRestore) View.VISIBLE else View.GONE
                b.btnLauncherDone.visibility = if (s.canInstallLauncher) View.VISIBLE else View.GONE
                show(b.stepDone)
            }
        }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both read as not visible.
     */
    private val View.visible get() = visibility == View.VISIBLE

    private fun renderDevices(devices: List<Device>) {
        // The list is rebuilt from scratch on every Start render, and the old item views are
        // dropped.
        b.devices.removeAllViews()
        devices.forEach { device ->
            val item = ItemDeviceBinding.inflate(layoutInflater, b.devices, false)
            // An empty title falls back to the vendor guess in the "maybe" string, or else to the
            // unknown-device name.
            val title = device.title.ifEmpty {
                device.vendorGuess?.let { getString(R.string.device_maybe, it) } ?: getString(R.string.device_unknown_name)
            }
            item.deviceTitle.text = title
            item.deviceHost.text = device.subtitle
            item.deviceStatus.text = getString(
                when {
                    // NOT_ANDROID is checked first, so it wins even when ADB is open; TLS is
                    // checked only for devices with ADB.
                    device.brand?.card == BrandGuess.Card.NOT_ANDROID -> R.string.device_not_android
                    !device.adb -> R.string.device_no_adb
                    device.tls -> R.string.device_adb_tls
                    else -> R.string.device_adb_ready
                }
            )
            // Colour and icon depend only on adb, so a NOT_ANDROID device with ADB still gets the
            // primary colour and TV icon.
            item.deviceStatus.setTextColor(requireContext().getColor(
                when { device.adb -> R.color.primary; else -> R.color.warning }))
            item.deviceIcon.setImageResource(
                if (device.adb) R.drawable.ic_tv else R.drawable.ic_wifi_off)
            item.root.setOnClickListener {
                // Only devices with ADB connect; the help card passed below may be null when the
                // brand is unknown.
                if (device.adb) vm.connect(device)
                // No ADB on this device: open help for its brand instead.
                else (activity as? MainActivity)?.openHelp(device.brand?.card)
            }
            b.devices.addView(item.root)
        }
    }
}
