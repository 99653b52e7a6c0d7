/*
 * Forwards the plan key to the view model's api and returns whatever startDonation returns.
 */
package site.brirevex.app

internal suspend fun AppViewModel.requestDonation(planKey: String) = api.startDonation(planKey)
