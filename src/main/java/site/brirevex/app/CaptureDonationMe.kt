/*
 * Captures a donation order through the model's api, returning the updated Me.
 */
package site.brirevex.app

import site.brirevex.app.data.Me

internal suspend fun captureDonationMe(model: AppViewModel, orderId: String): Me = model.api.captureDonation(orderId)
