/*
 * Logs in through the api, returning its pair of a String and Me.
 */
package site.brirevex.app

import site.brirevex.app.data.Me

internal suspend fun loginWithCredentials(model: AppViewModel, email: String, password: String): Pair<String, Me> =
    model.api.login(email, password)
