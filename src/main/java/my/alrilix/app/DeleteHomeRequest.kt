/*
 * Passes token to the api's home deletion and returns its integer result unchanged.
 */
package my.alrilix.app

internal suspend fun deleteHomeRequest(activity: MainActivity, token: String): Int {
    return activity.api.deleteHome(token)
}
