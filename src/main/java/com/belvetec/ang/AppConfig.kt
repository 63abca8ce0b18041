package com.belvetec.ang

/**
 * Addresses the app reads. The backend ones all start from [MOBILE_API_BASE_URL], which the system
 * property `ang.backend.url` overrides (a run or test points it at a backend on this machine).
 */
object AppConfig {
    /** Backend base URL without a trailing slash; paths like `/api/mobile/...` are appended to it. */
    val MOBILE_API_BASE_URL: String =
        (System.getProperty("ang.backend.url") ?: "https://service.example").trimEnd('/')

    val MOBILE_LOGIN_URL = "$MOBILE_API_BASE_URL/login"
    val MOBILE_TELEGRAM_AUTH_URL = "$MOBILE_API_BASE_URL/telegram/auth"
    val MOBILE_SITE_SUBSCRIBE_URL = "$MOBILE_API_BASE_URL/subscribe"
    val MOBILE_SITE_LINK_TELEGRAM_URL = "$MOBILE_API_BASE_URL/link-telegram"
    val MOBILE_SITE_PROFILE_URL = "$MOBILE_API_BASE_URL/profile"
    val MOBILE_BONUS_STATE_URL = "$MOBILE_API_BASE_URL/api/mobile/bonus/state"
    val MOBILE_BONUS_SPEND_URL = "$MOBILE_API_BASE_URL/api/mobile/bonus/spend"
    val MOBILE_PUSH_CONFIG_URL = "$MOBILE_API_BASE_URL/api/mobile/push/config"
    val MOBILE_PUSH_REGISTER_URL = "$MOBILE_API_BASE_URL/api/mobile/push/register"
    val MOBILE_PUSH_UNREGISTER_URL = "$MOBILE_API_BASE_URL/api/mobile/push/unregister"
    val MOBILE_CLIENT_CRASH_URL = "$MOBILE_API_BASE_URL/api/mobile/client-crash"
    val MOBILE_INSTALL_ATTRIBUTION_RESOLVE_URL = "$MOBILE_API_BASE_URL/api/mobile/install-attribution/resolve"
    val MOBILE_AUTO_BYPASS_PACKAGES_URL = "$MOBILE_API_BASE_URL/api/mobile/auto-bypass-packages"

    /** The Telegram mini-app (its page and its `/api/...` calls). */
    val MOBILE_MINIAPP_URL = "$MOBILE_API_BASE_URL/miniapp"

    val APP_ISSUES_URL = "$MOBILE_API_BASE_URL/support"
    val APP_PRIVACY_POLICY = "$MOBILE_API_BASE_URL/privacy"
    val APP_TERMS_OF_USE = "$MOBILE_API_BASE_URL/terms"
}
