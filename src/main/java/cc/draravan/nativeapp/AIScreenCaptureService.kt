/*
 * Runs screen sharing for the current assistance grant as a foreground service. onCreate posts the
 * ongoing notification before any projection exists. onStartCommand checks the start intent
 * against ScreenAssistance.grant, then opens a MediaProjection from the passed result and mirrors
 * the screen through a virtual display into an ImageReader. It then starts a loop on the
 * main-thread scope that posts JPEG frames. The loop reads and updates the shared
 * ScreenAssistance.state. It stops when the grant changes or lapses, a send fails, or the
 * coroutine is cancelled. release() runs before each new start and in onDestroy.
 */
package cc.draravan.nativeapp

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Base64
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.InteractiveAIPolicy
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service for screen assistance: captures the screen through the granted
 * MediaProjection and sends one frame per allowed interval to the screen session, authorised by
 * the grant's capability, until the grant's frames or time run out. A frame that cannot be read
 * (no screen content yet) is skipped, not counted.
 */
internal class AIScreenCaptureService : Service() {
    /**
     * START is the only action onStartCommand accepts; an intent with any other action stops the
     * service.
     */
    companion object {
        private const val CHANNEL = "ai-screen"
        private const val NOTIFICATION_ID = 407
        private const val START = "cc.draravan.ai.screen.START"
    }

    /**
     * The loop and its state writes run on the main thread; onDestroy cancels this whole scope
     * after release().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * onStartCommand sets each of these fields and release() clears it; null means nothing of that
     * kind is open.
     */
    private var capture: Job? = null
    private var projection: MediaProjection? = null
    private var stopped: MediaProjection.Callback? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "AI 屏幕协助", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("AI 屏幕协助正在共享屏幕")
            .setContentText("返回应用可随时停止共享")
            .setOngoing(true)
            .build()
        // From API 29 startForeground takes a service type, and the media-projection type is
        // passed; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("id").orEmpty()
        val grant = ScreenAssistance.grant
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("projectionData")
        // stopSelf(startId) stops the service only if no later start request has arrived. This
        // path returns before release(), so a mismatching intent leaves a running capture alone.
        if (intent?.action != START || grant == null || grant.id != id || data == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Any earlier loop and projection are torn down first, so a second valid start replaces
        // the capture instead of running two side by side.
        release()
        // A throw from getMediaProjection and a null result both end the session with a message to
        // re-authorise.
        val next = runCatching {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(intent.getIntExtra("resultCode", Activity.RESULT_CANCELED), data)
        }.getOrNull()
        if (next == null) {
            ScreenAssistance.finish(this, id, "无法开始屏幕共享，请重新授权")
            return START_NOT_STICKY
        }
        projection = next
        // The system (or its stop button) ending the projection ends the session.
        stopped = object : MediaProjection.Callback() {
            override fun onStop() { ScreenAssistance.finish(this@AIScreenCaptureService, id) }
        }.also { next.registerCallback(it, null) }
        val metrics = resources.displayMetrics
        // Both dimensions are raised to at least 1 before captureDimensions sees them, so
        // zero-sized metrics cannot reach it.
        val (width, height) = InteractiveAIPolicy.captureDimensions(metrics.widthPixels.coerceAtLeast(1), metrics.heightPixels.coerceAtLeast(1))
        // With room for 2 images, acquireLatestImage can skip to the newest frame. The virtual
        // display renders the mirrored screen into the reader's surface at the computed size.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).also { images ->
            display = next.createVirtualDisplay("draravan-ai-screen", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, images.surface, null, null)
        }
        ScreenAssistance.state.value = ScreenAssistance.state.value.copy(capturing = true, message = "正在共享屏幕，AI 将按间隔查看画面")
        val api = DraravanApi(PrivateStore(this).server())
        capture = scope.launch {
            while (isActive) {
                // The grant is re-read on every pass, so replacing or clearing it elsewhere ends
                // the loop at its next iteration.
                val current = ScreenAssistance.grant ?: break
                if (current.id != id || !current.valid(System.currentTimeMillis(), ScreenAssistance.state.value.frames)) break
                val frame = frame()
                if (frame != null) {
                    try {
                        // The grant's capability is passed in the place where other requests pass
                        // a session token.
                        val response = api.request("/api/ai/screen-capture/frames", current.capability, "POST", obj("image" to "data:image/jpeg;base64,$frame"))
                        // Counts change only while the state still belongs to this session, so a
                        // reply arriving after a new session began is not added to it. distinct()
                        // keeps a repeated job id from being listed twice.
                        if (ScreenAssistance.state.value.sessionId == id) ScreenAssistance.state.value = ScreenAssistance.state.value.copy(
                            frames = ScreenAssistance.state.value.frames + 1,
                            jobs = (ScreenAssistance.state.value.jobs + response.map("job").str("id")).distinct(),
                        )
                    } catch (error: Exception) {
                        ScreenAssistance.finish(this@AIScreenCaptureService, id, error.message ?: "屏幕画面发送失败")
                        break
                    }
                }
                // With no frame the loop retries after 1 s; otherwise it waits the grant's
                // interval, e.g. 5000 ms gives at most one frame per 5 s plus the send time.
                delay(if (frame == null) 1_000 else current.intervalMillis)
            }
        }
        return START_NOT_STICKY
    }

    // The newest frame as base64 JPEG, or null when the display has produced none.
    private fun frame(): String? {
        // Both a throw and a null from the reader mean no frame; use closes the image on every
        // path.
        val image = runCatching { reader?.acquireLatestImage() }.getOrNull() ?: return null
        return image.use {
            val plane = it.planes.firstOrNull() ?: return null
            // Rows can be padded. For example, a rowStride of 2944 bytes at 4 bytes per pixel
            // gives 736 columns for a 720-pixel-wide image, so the buffer is copied at that width.
            val rowWidth = plane.rowStride / plane.pixelStride
            val bitmap = Bitmap.createBitmap(rowWidth, it.height, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(plane.buffer)
            // The padding columns are cut away, leaving exactly width by height pixels.
            val cropped = Bitmap.createBitmap(bitmap, 0, 0, it.width, it.height)
            val out = ByteArrayOutputStream()
            // Quality 80. NO_WRAP keeps line breaks out of the base64 text, which goes into a data
            // URL.
            cropped.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }

    private fun release() {
        // Every close is wrapped in runCatching, so one failing step does not leave the later
        // resources open.
        capture?.cancel()
        capture = null
        runCatching { display?.release() }
        display = null
        runCatching { reader?.close() }
        reader = null
        // The callback is removed before stop(), so stopping the projection here does not run
        // onStop and finish the session.
        stopped?.let { callback -> runCatching { projection?.unregisterCallback(callback) } }
        stopped = null
        runCatching { projection?.stop() }
        projection = null
    }

    override fun onDestroy() {
        release()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
