/*
 * Shows an app list from an activity-scoped view model, lets the user filter it by name or note
 * and toggle each app. The view model's load state drives the progress, error and retry widgets.
 * Both state changes and apps-version changes end in refresh, which rebuilds the filtered list and
 * summary from vm.apps. The binding exists only between onCreateView and onDestroyView.
 */
package ru.talvenor.app.ui.advanced

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import ru.talvenor.app.R
import ru.talvenor.app.databinding.FragmentAdvancedBinding
import ru.talvenor.app.ui.clean.CleanViewModel

/**
 * Список приложений с переключателями — «expert mode».
 *
 * Приложения подгружаются через [CleanViewModel.loadApps], список можно фильтровать
 * по имени и примечанию. Пользователь сам решает, что оставить, а что спрятать.
 */
class AdvancedFragment : Fragment() {

    /**
     * Nullable so it can be cleared when the view is destroyed; b throws if read outside that
     * window.
     */
    private var _b: FragmentAdvancedBinding? = null
    private val b get() = _b!!

    /**
     * Scoped to the activity, so the loaded app list and load state outlive this fragment's view.
     */
    private val vm: CleanViewModel by activityViewModels()
    private lateinit var adapter: AppAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _b = FragmentAdvancedBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter forwards each toggle with the row and its new enabled flag to the view
        // model.
        adapter = AppAdapter { row, enable -> vm.setAppEnabled(row, enable) }
        b.list.layoutManager = LinearLayoutManager(requireContext())
        b.list.adapter = adapter

        b.btnBack.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        b.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Refilters on every edit of the search field.
            override fun afterTextChanged(s: Editable?) = refresh()
        })
        b.btnRetry.setOnClickListener { vm.loadApps(true) }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors run only while the view is at least STARTED and are cancelled on stop, so
            // render and refresh never see a cleared binding.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { vm.appsState.collect { render(it) } }
                launch { vm.appsVersion.collect { refresh() } }
            }
        }
        // Загрузка списка приложений без принудительного обновления.
        vm.loadApps()
    }

    private fun render(state: CleanViewModel.AppsState) {
        when (state) {
            is CleanViewModel.AppsState.Loading -> {
                b.progress.visibility = View.VISIBLE
                b.progressText.visibility = View.VISIBLE
                b.progressText.text = state.text
                b.btnRetry.visibility = View.GONE
            }
            is CleanViewModel.AppsState.Ready -> {
                b.progress.visibility = View.GONE
                b.progressText.visibility = View.GONE
                b.btnRetry.visibility = View.GONE
            }
            is CleanViewModel.AppsState.Error -> {
                b.progress.visibility = View.GONE
                // With nothing loaded, the error shows inline with a retry button; otherwise a
                // snackbar keeps the existing list visible.
                if (vm.apps.isEmpty()) {
                    b.progressText.visibility = View.VISIBLE
                    b.progressText.text = state.text
                    b.btnRetry.visibility = View.VISIBLE
                } else {
                    Snackbar.make(b.root, state.text, Snackbar.LENGTH_LONG).show()
                }
                // Tells the view model the error has been displayed.
                vm.appsErrorShown()
            }
            is CleanViewModel.AppsState.Idle -> {
                b.progress.visibility = View.GONE
                b.progressText.visibility = View.GONE
                b.btnRetry.visibility = View.GONE
            }
        }
        // Every state ends with a refresh so the list matches vm.apps.
        refresh()
    }

    /** Перечитывает [vm.apps], применяет фильтр из поля поиска и обновляет сводку. */
    private fun refresh() {
        // A query of "  Maps " becomes "maps" and matches any app whose name or note contains it;
        // an empty query shows a copy of the full list.
        val q = b.search.text?.toString().orEmpty().trim().lowercase()
        val filtered = if (q.isEmpty()) vm.apps.toList()
        else vm.apps.filter { it.name.lowercase().contains(q) || it.note.lowercase().contains(q) }
        adapter.submit(filtered)
        // With 10 apps of which 3 are disabled, advanced_count gets 10 and 3; an empty list blanks
        // the summary.
        b.summary.text = if (vm.apps.isEmpty()) "" else {
            val total = vm.apps.size
            val disabled = vm.apps.count { !it.enabled }
            getString(R.string.advanced_count, total, disabled)
        }
    }

    override fun onDestroyView() { _b = null; super.onDestroyView() }
}
