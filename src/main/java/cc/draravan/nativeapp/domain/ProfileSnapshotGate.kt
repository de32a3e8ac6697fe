/*
 * Tells whether a profile read is still current: beginning or ending a write bumps the revision,
 * and snapshots taken during a write never pass.
 */
package cc.draravan.nativeapp.domain

class ProfileSnapshotGate {
    private var revision = 0L
    private var writes = 0

    fun snapshot(): Read = Read(revision, writes == 0)

    fun accepts(read: Read): Boolean = read.eligible && read.revision == revision && writes == 0

    fun beginWrite() {
        revision++
        writes++
    }

    fun endWrite() {
        check(writes > 0)
        revision++
        writes--
    }

    data class Read(internal val revision: Long, internal val eligible: Boolean)
}
