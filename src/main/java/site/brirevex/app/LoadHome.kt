/*
 * Fetches the home feed from the model's api with no local caching.
 */
package site.brirevex.app

import site.brirevex.app.data.HomeFeed

internal suspend fun loadHome(model: AppViewModel): HomeFeed = model.api.home()
