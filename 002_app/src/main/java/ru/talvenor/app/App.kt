package ru.talvenor.app

import android.app.Application
import java.security.Provider
import java.security.Security

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Лог — первым делом
        DebugLog.init(this)
        // Ставим Conscrypt первым TLS-провайдером. Если библиотека недоступна — продолжаем на системном TLS.
        try {
            val clazz = Class.forName("org.conscrypt.OpenSSLProvider")
            val provider = clazz.getDeclaredConstructor().newInstance() as Provider
            // Position 1 gives the highest priority, so this provider is tried before the system
            // ones.
            Security.insertProviderAt(provider, 1)
        } catch (_: Throwable) {
        }
    }
}
