/*
 * Tracks bitmaps by identity and defers recycling while workers run: a worker calls begin, hands
 * each bitmap to own, then calls end; close and releaseExcept free bitmaps only when no worker is
 * active.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import java.util.Collections
import java.util.IdentityHashMap

/** 持有大图 Bitmap：close 后且无进行中的 worker 时统一 recycle；releaseExcept 在空闲时回收未显式保留的项。 */
class ChatPhotoBitmaps {
    private val owned = Collections.newSetFromMap(IdentityHashMap<Bitmap, Boolean>())
    private var workers = 0
    private var closed = false

    /**
     * Returns false after close without counting a worker, so end must only follow a true result
     * or check fails.
     */
    @Synchronized fun begin(): Boolean = !closed.also { if (!it) workers++ }

    @Synchronized fun own(bitmap: Bitmap): Bitmap {
        if (closed && workers == 0) bitmap.recycle() else owned.add(bitmap)
        return bitmap
    }

    @Synchronized fun end() {
        check(workers > 0); workers--; if (closed && workers == 0) recycleAll()
    }

    @Synchronized fun releaseExcept(keep: List<Bitmap>) {
        if (workers > 0) return
        val keepSet = Collections.newSetFromMap(IdentityHashMap<Bitmap, Boolean>()); keepSet.addAll(keep)
        // filter copies the set first, so removing from owned inside forEach is allowed.
        owned.filter { it !in keepSet }.forEach { owned.remove(it); if (!it.isRecycled) it.recycle() }
    }

    @Synchronized fun close() { closed = true; if (workers == 0) recycleAll() }

    private fun recycleAll() { owned.forEach { if (!it.isRecycled) it.recycle() }; owned.clear() }
}
