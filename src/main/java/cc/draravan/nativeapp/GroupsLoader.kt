/*
 * Fetches the groups from the repository, suspending until they are returned.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository

private class GroupsLoader(
    private val repo: ChatRepository,
) {
    suspend operator fun invoke() = repo.groups()
}
