package ru.talvenor.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import ru.talvenor.app.R
import ru.talvenor.app.databinding.ActivityMainBinding
import ru.talvenor.app.tv.BrandGuess
import ru.talvenor.app.ui.advanced.AdvancedFragment
import ru.talvenor.app.ui.clean.CleanFragment
import ru.talvenor.app.ui.clean.CleanViewModel
import ru.talvenor.app.ui.help.HelpFragment
import ru.talvenor.app.ui.log.LogFragment

/** Три вкладки; все фрагменты живут параллельно (hide/show). */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding

    private val vm: CleanViewModel by lazy {
        ViewModelProvider(this).get(CleanViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Светлые или тёмные иконки системных баров задаёт ресурс light_system_bars.
        val light = resources.getBoolean(R.bool.light_system_bars)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }

        // Only on first creation. After recreation the FragmentManager restores all three
        // fragments and their hidden state, so adding them again would stack duplicates.
        if (savedInstanceState == null) {
            val clean = CleanFragment()
            val help = HelpFragment()
            val log = LogFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.container, clean, TAG_CLEAN)
                .add(R.id.container, help, TAG_HELP).hide(help)
                .add(R.id.container, log, TAG_LOG).hide(log)
                .commitNow()
        }

        b.nav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.tab_clean -> showTab(TAG_CLEAN)
                R.id.tab_help -> showTab(TAG_HELP)
                R.id.tab_log -> showTab(TAG_LOG)
            }
            true
        }
        // Повторное нажатие на уже активную вкладку ничего не делает.
        b.nav.setOnItemReselectedListener { }
        supportFragmentManager.addOnBackStackChangedListener { updateNav() }
        updateNav()

        handleLink(intent)

        // «Назад»: закрыть экран поверх вкладок, иначе вернуться на «Чистку», иначе выйти.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else if (b.nav.selectedItemId != R.id.tab_clean) {
                    b.nav.selectedItemId = R.id.tab_clean
                } else {
                    // Turn this callback off while re-dispatching, so the default handler closes
                    // the activity instead of calling back here; on again for when the system only
                    // moves the task to the background and the user comes back.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    // Диплинк tvclean://activated может прийти в уже открытую активность.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground re-checks the pending order; only the deep link passes
        // true.
        vm.checkPendingOrder()
    }

    /** Диплинк tvclean://activated открывает вкладку чистки и проверяет покупку. */
    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "tvclean" && uri.host == "activated") {
            b.nav.selectedItemId = R.id.tab_clean
            vm.checkPendingOrder(true)
            // onCreate passes the same retained intent after recreation, so clearing the data
            // keeps the link from being handled twice.
            intent.data = null // обработать только один раз
        }
    }

    /** Switch to Help and expand the given card. */
    fun openHelp(card: BrandGuess.Card? = null) {
        // Selecting the item triggers the listener above, which shows the Help fragment.
        b.nav.selectedItemId = R.id.tab_help
        (find(TAG_HELP) as? HelpFragment)?.expand(card)
    }

    fun openAdvanced() {
        // A repeated tap while the screen is open would otherwise add a second copy on top.
        if (supportFragmentManager.findFragmentByTag(TAG_ADVANCED) != null) return
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right,
            )
            .add(R.id.container, AdvancedFragment(), TAG_ADVANCED)
            .addToBackStack(TAG_ADVANCED)
            .commit()
    }

    private fun updateNav() {
        // Screens opened with addToBackStack cover the tabs, so the bottom bar is hidden while any
        // of them is open.
        b.nav.visibility = if (supportFragmentManager.backStackEntryCount > 0) View.GONE else View.VISIBLE
    }

    // Транзакция выборки вкладки.
    private fun showTab(tag: String) {
        val tx = supportFragmentManager.beginTransaction()
        // Exactly one tab fragment stays visible; the others are hidden, not removed, so they keep
        // their state.
        for (name in listOf(TAG_CLEAN, TAG_HELP, TAG_LOG)) {
            val f = find(name) ?: continue
            if (name == tag) tx.show(f) else tx.hide(f)
        }
        tx.commit()
    }

    private fun find(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    companion object {
        private const val TAG_CLEAN = "clean"
        private const val TAG_HELP = "help"
        private const val TAG_LOG = "log"
        private const val TAG_ADVANCED = "advanced"
    }
}
