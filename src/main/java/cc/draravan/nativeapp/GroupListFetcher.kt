/*
 * A callable wrapper that fetches the repository's group list as JSON objects on each invocation.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import org.json.JSONObject

internal class GroupListFetcher(private val repo: ChatRepository) {
    suspend operator fun invoke(): List<JSONObject> = repo.groups()
}
