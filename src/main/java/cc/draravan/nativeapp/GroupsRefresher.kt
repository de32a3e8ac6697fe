/*
 * Exposes the repository's group listing as a suspend function value that callers can invoke on
 * demand.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import org.json.JSONObject

private class GroupsRefresher(
    private val repo: ChatRepository,
) : suspend () -> List<JSONObject> {
    override suspend fun invoke(): List<JSONObject> = repo.groups()
}
