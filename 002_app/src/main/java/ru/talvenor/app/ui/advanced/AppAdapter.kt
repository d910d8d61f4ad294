/*
 * Shows a tab's list of AppRow values, one row each, with the name, status tags, an optional
 * badge, and either a switch or a lock with the safety reason. submit replaces the whole list and
 * redraws every row. onBindViewHolder fills each row and passes switch changes to onToggle with
 * that row and the new checked state.
 */
package ru.talvenor.app.ui.advanced

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.talvenor.app.R
import ru.talvenor.app.databinding.ItemAppBinding
import ru.talvenor.app.tv.Safety
import ru.talvenor.app.ui.AppRow

/**
 * The app list for one tab.
 *
 * A protected app shows the safety reason and a lock icon instead of a switch.
 */
class AppAdapter(
    private val onToggle: (AppRow, Boolean) -> Unit
) : RecyclerView.Adapter<AppAdapter.Holder>() {

    private var shown: List<AppRow> = emptyList()

    /**
     * Stores the list as given and rebinds all rows, with no diffing.
     */
    fun submit(rows: List<AppRow>) { shown = rows; notifyDataSetChanged() }

    override fun getItemCount(): Int = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = shown[position]
        val b = holder.b
        val ctx = b.root.context

        b.name.text = row.name

        // Tags are enabled or disabled, then system or user, then the caution text or, failing
        // that, a non-empty note, joined by " · ". A caution hides the note.
        val tags = buildList {
            add(if (row.enabled) ctx.getString(R.string.app_enabled) else ctx.getString(R.string.app_disabled))
            add(if (row.system) ctx.getString(R.string.app_system) else ctx.getString(R.string.app_user))
            if (row.caution != null) add(ctx.getString(R.string.app_caution, row.caution))
            else if (row.note.isNotEmpty()) add(row.note)
        }
        b.detail.text = tags.joinToString(" · ")

        // The badge shows only for recommended rows that are not blocked.
        b.badge.visibility = if (row.recommended && row.blocked == null) View.VISIBLE else View.GONE

        val blocked = row.blocked
        if (blocked != null) {
            b.blockedText.visibility = View.VISIBLE
            b.blockedText.text = ctx.getString(R.string.not_touch, reasonText(ctx, blocked, row.name))
            // INVISIBLE keeps the switch's space, so blocked and unblocked rows stay aligned.
            b.toggle.visibility = View.INVISIBLE
            b.lock.visibility = View.VISIBLE
        } else {
            b.blockedText.visibility = View.GONE
            b.toggle.visibility = View.VISIBLE
            b.lock.visibility = View.GONE
        }

        // The old listener is cleared before isChecked is set, so rebinding a recycled holder does
        // not call onToggle with the previous row.
        b.toggle.setOnCheckedChangeListener(null)
        b.toggle.isChecked = row.enabled
        // The switch is locked while the row is blocked or while row.working is set.
        b.toggle.isEnabled = blocked == null && !row.working
        b.root.alpha = if (!row.enabled && blocked == null) 0.7f else 1f

        b.toggle.setOnCheckedChangeListener { _, checked -> onToggle(row, checked) }
        // toggle() fires the listener above, so a row tap reaches onToggle the same way as a
        // switch tap.
        b.root.setOnClickListener { if (b.toggle.isEnabled) b.toggle.toggle() }
    }

    private fun reasonText(ctx: Context, reason: Safety.Reason, name: String): String = when (reason) {
        Safety.Reason.CORE -> ctx.getString(R.string.blocked_core)
        Safety.Reason.HOME -> ctx.getString(R.string.blocked_home)
        Safety.Reason.SETUP_WIFI -> ctx.getString(R.string.blocked_setup)
        Safety.Reason.TV_INPUT -> ctx.getString(R.string.blocked_tvinput)
        Safety.Reason.KEEP_LIST -> ctx.getString(R.string.blocked_keep)
        // A null from Safety.breaksReason leaves the reason text empty.
        Safety.Reason.BREAKS -> Safety.breaksReason(name) ?: ""
    }

    class Holder(val b: ItemAppBinding) : RecyclerView.ViewHolder(b.root)
}
