/*
 * Declines an incoming call from its notification: the broadcast's record is verified, then a
 * background coroutine checks the session, fetches the call, re-verifies, sends a "reject"
 * transition, clears the notification and requests a foreground sync.
 */
package cc.draravan.nativeapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.CallRepository
import cc.draravan.nativeapp.domain.ForegroundSyncSignal
import cc.draravan.nativeapp.domain.IncomingCallHint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class DeclineCallReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // A record that fails verification or throws ends handling here, before goAsync, so nothing is
    // left pending.
    val record = runCatching { IncomingCallNotifications.verifiedRecord(context, intent) }.getOrNull() ?: return
    // The pending result keeps the broadcast alive past onReceive, and the finally block finishes
    // it on every path.
    val pending = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      try {
        withTimeout(7_000) {
          val store = PrivateStore(context)
          val session = store.get("session").orEmpty()
          if (!IncomingCallHint.sameSession(record.str("session"), session)) return@withTimeout
          val repository = CallRepository(incomingCallApi(store.server()), session)
          val hint = IncomingCallHint(record.str("callId"), record.optLong("expiresAt"))
          val current = repository.incoming(hint) ?: return@withTimeout
          // Session and record are checked again after the network lookup, so a logout or a
          // changed notification in the meantime stops the reject.
          if (store.get("session") != session) return@withTimeout
          if (IncomingCallNotifications.verifiedRecord(context, intent) == null) return@withTimeout
          repository.transition(current, "reject")
          IncomingCallNotifications.clear(context, hint.callId)
          ForegroundSyncSignal.request()
        }
      } catch (e: Exception) {
        // Declining is best effort; failures and timeouts are ignored.
      } finally {
        pending.finish()
      }
    }
  }
}
