/*
 * Shows a back-camera preview on an attached SurfaceView and decodes throttled frames on one
 * background thread, posting found text to the main thread. attach must come first so open has a
 * holder; open runs from start or surfaceCreated and waits for a valid surface. stop releases the
 * camera and can be undone by start, while close is final.
 */
package cc.draravan.nativeapp.ui

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.PlanarYUVLuminanceSource
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class FriendCameraScanner(
    private val result: (String) -> Unit,
    private val failure: (String) -> Unit,
) : SurfaceHolder.Callback {
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by the preview callback and cleared by the worker, so at most one frame decodes at a
     * time.
     */
    private val decoding = AtomicBoolean(false)
    private var holder: SurfaceHolder? = null
    private var camera: Camera? = null
    private var running = true
    private var closed = false
    private var lastFrame = 0L

    fun attach(view: SurfaceView) {
        holder = view.holder
        view.holder.addCallback(this)
    }

    fun start() { running = true; open() }

    fun stop() { running = false; release() }

    fun close() {
        closed = true
        stop()
        holder?.removeCallback(this)
        executor.shutdownNow()
        main.removeCallbacksAndMessages(null)
    }

    private fun open() {
        val current = holder ?: return
        // Both start and surfaceCreated call this; a second call while a camera is held does
        // nothing.
        if (closed || !running || camera != null || current.surface?.isValid != true) return
        try {
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull { candidate ->
                Camera.CameraInfo().also { Camera.getCameraInfo(candidate, it) }.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            } ?: error("没有可用后置相机")
            camera = Camera.open(id)
            // For example 1280x720 gives 921,600 and qualifies, while 1920x1080 gives 2,073,600
            // and is dropped; with no fitting size the default stays.
            camera?.parameters = camera!!.parameters.also { parameters ->
                // Largest preview size of at most 1280x720 pixels
                parameters.supportedPreviewSizes
                    ?.filter { size -> size.width * size.height <= 921_600 }
                    ?.maxByOrNull { size -> size.width * size.height }
                    ?.let { size -> parameters.setPreviewSize(size.width, size.height) }
                if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                    parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                }
            }
            camera?.setDisplayOrientation(90)
            camera?.setPreviewDisplay(current)
            camera?.setPreviewCallback { data, cam ->
                val now = SystemClock.elapsedRealtime()
                // Decode at most one frame every 350 ms, never two at once
                if (closed || !running || now - lastFrame < 350 || data == null || !decoding.compareAndSet(false, true)) return@setPreviewCallback
                // Set only for frames that pass every check, so skipped frames do not extend the
                // 350 ms wait.
                lastFrame = now
                val size = cam.parameters.previewSize
                // The worker decodes its own copy, not the camera's array.
                val copy = data.copyOf()
                executor.execute {
                    try {
                        val text = decodeFriendQR(PlanarYUVLuminanceSource(copy, size.width, size.height, 0, 0, size.width, size.height, false))
                        // Rechecked because stop or close may run while decoding.
                        if (text != null) main.post { if (!closed && running) result(text) }
                    } finally {
                        // Cleared even if decoding throws, else no later frame would decode.
                        decoding.set(false)
                    }
                }
            }
            camera?.startPreview()
        } catch (_: Exception) {
            // Any failure, including no back camera, releases the camera and clears running, so
            // only start retries.
            stop()
            failure("相机暂不可用，可从相册识别或手动输入好友UID")
        }
    }

    private fun release() {
        camera?.setPreviewCallback(null)
        runCatching { camera?.stopPreview() }
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) = open()
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    /**
     * running stays set, so a new surface reopens the camera.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) = release()
}
