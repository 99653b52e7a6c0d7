/*
 * Models a membership tier by price, length in months and daily download cap, with five built-in
 * tiers in the companion list.
 */
package site.brirevex.app.data

/**
 * A membership tier; [catalog] holds the built-in list of tiers.
 */
data class Plan(
    val key: String,
    val name: String,
    val priceUsd: Double,
    val durationMonths: Int,
    val dailyDownloadLimit: Int,
    val supporter: Boolean = false,
) {
    /**
     * Only 1 and 12 months get special wording; for example 6 gives "6 months".
     */
    val durationLabel: String
        get() = when (durationMonths) {
            1 -> "1 month"
            12 -> "1 year"
            else -> "$durationMonths months"
        }

    companion object {
        /**
         * The supporter tier has the yearly tier's length and limit, differing only in price and
         * flag.
         */
        val catalog: List<Plan> = listOf(
            Plan("monthly", "Donate · 1 month", 1.0, 1, 10),
            Plan("quarterly", "Donate · 3 months", 2.0, 3, 15),
            Plan("half_year", "Donate · 6 months", 3.0, 6, 20),
            Plan("yearly", "Donate · 1 year", 5.0, 12, 30),
            Plan("supporter", "Donate · Supporter", 10.0, 12, 30, supporter = true),
        )
    }
}
