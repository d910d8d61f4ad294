/*
 * Builds the help screen: an accordion of per-brand TV cards from a fixed list, an about text, a
 * licenses dialog and an update section. Callers can ask for a specific card with expand() at any
 * time; if the view does not exist yet, the request is held in pending and applied at the end of
 * onViewCreated. The update section follows the activity-wide UpdateViewModel state while the
 * screen is started. The action button reads the current state to decide whether to download, open
 * the installer or open settings.
 */
package ru.talvenor.app.ui.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import ru.talvenor.app.R
import ru.talvenor.app.databinding.FragmentHelpBinding
import ru.talvenor.app.databinding.ItemHelpBrandBinding
import ru.talvenor.app.tv.BrandGuess

/**
 * Справка: аккордеон по телевизорам (можно раскрыть карточку конкретной приставки),
 * «о приложении», обновления и лицензии.
 */
class HelpFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; code that can run outside that window
     * reads this field directly instead of binding.
     */
    private var _binding: FragmentHelpBinding? = null
    /**
     * Throws IllegalStateException when the view is gone, so use it only where the view is known
     * to exist.
     */
    private val binding get() = checkNotNull(_binding)

    /** Обновления — общая на активити модель с состоянием проверки и установки. */
    internal val updates: UpdateViewModel by activityViewModels()

    /**
     * A plain class, so equality is by identity. The two cards with a null key are separate map
     * entries, and expand() can never target them.
     */
    private class Card(val key: BrandGuess.Card?, val title: Int, val text: Int)

    // Первая карточка раскрыта по умолчанию.
    private val cards = listOf(
        Card(BrandGuess.Card.GENERIC, R.string.brand_generic_title, R.string.brand_generic_text),
        Card(BrandGuess.Card.TCL, R.string.brand_tcl_title, R.string.brand_tcl_text),
        Card(BrandGuess.Card.TCL_OLD, R.string.brand_tcl_old_title, R.string.brand_tcl_old_text),
        Card(BrandGuess.Card.XIAOMI, R.string.brand_xiaomi_title, R.string.brand_xiaomi_text),
        Card(BrandGuess.Card.XIAOMI_CN, R.string.brand_xiaomi_cn_title, R.string.brand_xiaomi_cn_text),
        Card(BrandGuess.Card.CAST, R.string.brand_cast_title, R.string.brand_cast_text),
        Card(BrandGuess.Card.YANDEX, R.string.brand_yandex_title, R.string.brand_yandex_text),
        Card(BrandGuess.Card.CVTE, R.string.brand_cvte_title, R.string.brand_cvte_text),
        Card(BrandGuess.Card.SBER, R.string.brand_sber_title, R.string.brand_sber_text),
        Card(BrandGuess.Card.NOT_ANDROID, R.string.brand_not_android_title, R.string.brand_not_android_text),
        Card(null, R.string.brand_after_title, R.string.brand_after_text),
        Card(null, R.string.brand_broken_title, R.string.brand_broken_text),
    )

    /**
     * Maps each card to its inflated row; filled in onViewCreated and emptied in onDestroyView so
     * rows from an old view are not reached.
     */
    private val items = mutableMapOf<Card, ItemHelpBrandBinding>()

    // Просьба раскрыть конкретный пункт может прийти раньше, чем создана вью, —
    // запоминаем и раскрываем, когда вью готова.
    private var pending: BrandGuess.Card? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHelpBinding.inflate(inflater, container, false); return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // При пересоздании вью карточки собираются заново, старые биндинги не храним.
        items.clear()
        // Index 0 is the GENERIC card, so it starts open and all other cards start closed.
        cards.forEachIndexed { index, card ->
            val item = ItemHelpBrandBinding.inflate(layoutInflater, binding.brands, false)
            item.brandTitle.setText(card.title)
            item.brandText.setText(card.text)
            setExpanded(item, expanded = index == 0, animate = false)
            // The open/closed state is not stored separately; a tap flips whatever the text
            // visibility currently is.
            item.brandHeader.setOnClickListener { setExpanded(item, item.brandText.visibility != View.VISIBLE, animate = true) }
            binding.brands.addView(item.root)
            items[card] = item
        }
        binding.aboutText.text = getString(R.string.help_about_text, "0.5.0", "support@helpdesk.example")

        binding.btnLicenses.setOnClickListener { showLicenses() }

        // Обновления: проверка по кнопке + действие (скачать / установить / настройки).
        binding.btnUpdate.setOnClickListener { updates.check() }
        binding.btnUpdateAction.setOnClickListener { onUpdateAction() }
        // repeatOnLifecycle stops collecting on STOPPED and restarts on STARTED. Because state
        // exposes .value, the latest state is drawn again on each restart.
        viewLifecycleOwner.lifecycleScope.launch {
            // Состояние обновления рисуем, пока экран виден.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                updates.state.collect { renderUpdate(it) }
            }
        }

        // pending is cleared before the call so expand(), now seeing a live binding, applies it
        // instead of storing it again.
        pending?.let { pending = null; expand(it) }
    }

    /** Раскрываем карточку нужного пункта и прокручиваем к ней. */
    fun expand(card: BrandGuess.Card?) {
        // A null request is ignored; a second request before the view exists replaces the first.
        card ?: return
        if (_binding == null) { pending = card; return }
        // If no card has this key, nothing changes.
        val (_, item) = items.entries.firstOrNull { it.key.key == card } ?: return
        // Opens only the matching card and closes every other one, including both null-key cards.
        items.forEach { (other, otherItem) -> setExpanded(otherItem, expanded = other.key == card, animate = false) }
        // Posted so the scroll runs after layout and the row's top is final. The target is the
        // row's offset inside brands plus brands' offset inside the root.
        binding.root.post { binding.root.smoothScrollTo(0, item.root.top + binding.brands.top) }
    }

    /**
     * The arrow points down at 0° when closed and is turned 180° when open; with animate it
     * rotates over 150 ms.
     */
    private fun setExpanded(item: ItemHelpBrandBinding, expanded: Boolean, animate: Boolean) {
        item.brandText.isVisible = expanded
        if (animate) {
            item.brandArrow.animate().rotation(if (expanded) 180f else 0f).setDuration(150).start()
        } else {
            item.brandArrow.rotation = if (expanded) 180f else 0f
        }
    }

    // ===== Обновления =====

    /** При возврате на экран даём модели обновлений перечитать своё состояние. */
    override fun onResume() {
        super.onResume()
        updates.onResume()
    }

    private fun onUpdateAction() {
        // Uses the state at click time, not the last drawn one; any state without an action does
        // nothing.
        when (updates.state.value) {
            is UpdateViewModel.State.Available -> updates.download()
            // Ready → открываем установщик. Если открыть не удалось — сообщаем модели сразу.
            is UpdateViewModel.State.Ready ->
                updates.installIntent()?.let {
                    // A null installIntent does nothing. If the launch throws, for example when no
                    // activity handles the intent, the model is told at once.
                    try {
                        startActivity(it)
                    } catch (e: Throwable) {
                        updates.installerMissing()
                    }
                }
            // NeedPermission → открываем экран настроек.
            is UpdateViewModel.State.NeedPermission ->
                try {
                    // A failure to open settings is reported through the same installerMissing
                    // call as a failed installer launch.
                    startActivity(updates.settingsIntent())
                } catch (e: Throwable) {
                    updates.installerMissing()
                }
            else -> {}
        }
    }

    /** Рисуем состояние проверки/установки из [UpdateViewModel]. */
    internal fun renderUpdate(s: UpdateViewModel.State) {
        // Returns quietly if the view has already been destroyed.
        val v = _binding ?: return
        val busy = s is UpdateViewModel.State.Checking || s is UpdateViewModel.State.Downloading || s is UpdateViewModel.State.Verifying
        v.btnUpdate.isEnabled = !busy
        // Progress is determinate only while downloading. Checking and verifying show an
        // indeterminate spinner; the indicator switches to it only while hidden.
        val indeterminate = s !is UpdateViewModel.State.Downloading
        // For example, Downloading to Verifying switches from determinate to indeterminate, so the
        // bar is hidden, switched, then shown again because Verifying is busy.
        if (indeterminate != v.updateProgress.isIndeterminate) v.updateProgress.isVisible = false
        v.updateProgress.isIndeterminate = indeterminate
        v.updateProgress.isVisible = busy
        (s as? UpdateViewModel.State.Downloading)?.let { v.updateProgress.setProgressCompat(it.percent, true) }

        // The Available size is rounded to the nearest MiB by adding half a MiB before dividing:
        // 1,572,864 bytes gives 2 and 1,300,000 gives 1.
        val text = when (s) {
            UpdateViewModel.State.Idle -> null   // ещё не проверяли — показываем только кнопку
            UpdateViewModel.State.Checking -> getString(R.string.update_checking)
            is UpdateViewModel.State.Latest -> getString(R.string.update_latest, s.name)
            is UpdateViewModel.State.Available -> getString(R.string.update_available, s.info.versionName, ((s.info.sizeBytes + 512 * 1024) / (1024 * 1024)).toInt())
            is UpdateViewModel.State.Downloading -> getString(R.string.update_downloading, s.percent)
            UpdateViewModel.State.Verifying -> getString(R.string.update_verifying)
            is UpdateViewModel.State.Ready -> getString(R.string.update_ready, s.info.versionName)
            is UpdateViewModel.State.NeedPermission -> getString(R.string.update_need_permission)
            is UpdateViewModel.State.Error -> s.text
        }
        // A null text clears the label and hides it.
        v.updateText.text = text.orEmpty()
        v.updateText.isVisible = text != null
        v.updateText.setTextColor(requireContext().getColor(
            if (s is UpdateViewModel.State.Error) R.color.danger else R.color.muted))

        // Shown first; the else branch hides it and returns from renderUpdate, skipping setText
        // for states that have no action.
        v.btnUpdateAction.isVisible = true
        v.btnUpdateAction.setText(when (s) {
            is UpdateViewModel.State.Available -> R.string.btn_update_download
            is UpdateViewModel.State.Ready -> R.string.btn_update_install
            is UpdateViewModel.State.NeedPermission -> R.string.btn_update_settings
            else -> { v.btnUpdateAction.isVisible = false; return }
        })
    }

    private fun showLicenses() {
        // Any error reading the asset leaves the text empty, and the dialog still opens.
        val text = try {
            requireContext().assets.open("licenses.txt").bufferedReader().use { it.readText() }
        } catch (e: Throwable) { "" }
        // Inflated without a parent because the dialog supplies its own container.
        val view = layoutInflater.inflate(R.layout.dialog_text, null)
        view.findViewById<TextView>(R.id.dialogText).text = text
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.licenses_title)
            .setView(view)
            .setPositiveButton(R.string.btn_close, null)
            .show()
    }

    /**
     * Drops the binding and the row map so the old view is not kept alive; pending is left
     * untouched.
     */
    override fun onDestroyView() { _binding = null; items.clear(); super.onDestroyView() }
}
