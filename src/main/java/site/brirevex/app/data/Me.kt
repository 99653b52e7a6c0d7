package site.brirevex.app.data

/**
 * Snapshot of the signed-in user's account.
 */
data class Me(
    val name: String = "",
    val email: String = "",
    val premium: Boolean = false,
    val plan: String? = null,
    val expiresAt: String? = null,
    val downloadsLeft: Int = 0,
    val downloadLimit: Int = 0,
    val singLeft: Int? = null,
    val singUnlimited: Boolean = false,
    val sermonAccess: Boolean = false,
    val guest: Boolean = true,
    val accountUrl: String = "",
    val donationsVisible: Boolean = true,
    val paypalReady: Boolean = true,
    val verified: Boolean = false,
    val plans: List<Plan> = emptyList(),
)
