/*
 * Shows a live camera preview in a TextureView through camera2 and grabs the current frame as a
 * base64 JPEG data URI. start sets the enabled flag and opens the camera either at once or when
 * the view's surface texture becomes available. open picks a lens and preview size, opens the
 * device, then builds a capture session that streams a repeating preview request into the view.
 * Camera callbacks run on a main-looper handler and are checked against a generation counter, so
 * results from a released session close themselves. stop clears the flag and releases everything;
 * jpeg needs a started camera and an available view.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Surface
import android.view.TextureView

import androidx.core.content.ContextCompat

import cc.draravan.nativeapp.domain.InteractiveAIPolicy

import java.io.ByteArrayOutputStream

/**
 * Every failure reported after the permission check calls stop before onFailure receives its
 * message.
 */
class InteractiveCamera(
    private val context: Context,
    private val onFailure: (String) -> Unit
) {
    /**
     * Records that the caller wants the camera on; releaseCamera leaves it set, so a destroyed and
     * recreated surface texture reopens the camera through the listener.
     */
    private var enabled = false
    // Bumped on every open and release so callbacks from an older camera session are ignored.
    private var generation = 0

    private val handler = Handler(Looper.getMainLooper())
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null
    val view = TextureView(context).apply {
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
                if (enabled) open()
            }
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) = Unit
            // Returning true lets the TextureView release the SurfaceTexture itself; only the
            // camera objects are released here.
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean { releaseCamera(); return true }
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) = Unit
        }
    }

    /**
     * If the view is not available yet, onSurfaceTextureAvailable calls open later.
     */
    fun start() { enabled = true; if (view.isAvailable && camera == null) open() }

    @SuppressLint("MissingPermission")
    private fun open() {
        if (!enabled || camera != null || !view.isAvailable) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) { onFailure("请允许相机权限"); return }
        // Example: start called twice before onOpened gives generations 1 and 2; the first
        // onOpened sees 1 != 2 and closes its device.
        val current = ++generation
        try {
            val manager = context.getSystemService(CameraManager::class.java)
            // Prefers the first back-facing lens, falls back to any camera, and throws into the
            // catch below when there is none.
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull() ?: error("本设备没有可用相机")
            val chars = manager.getCameraCharacteristics(cameraId)
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val sizes = map?.getOutputSizes(SurfaceTexture::class.java)
            // Largest size with both sides at most 1280, else the smallest; sizes 1920x1080,
            // 1280x720 and 640x480 give 1280x720, while only 1920x1080 and 3840x2160 give
            // 1920x1080.
            val preview = sizes?.filter { it.width <= 1280 && it.height <= 1280 }
                ?.maxByOrNull { it.width * it.height } ?: sizes?.minByOrNull { it.width * it.height }
            preview?.let { view.surfaceTexture?.setDefaultBufferSize(it.width, it.height) }
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(opened: CameraDevice) {
                    // A device that opens after a stop, a newer open or loss of the surface is
                    // closed instead of kept.
                    if (!enabled || generation != current || !view.isAvailable) { opened.close(); return }
                    this@InteractiveCamera.camera = opened
                    // Kept in a field so releaseCamera can release it.
                    val output = Surface(view.surfaceTexture); surface = output
                    opened.createCaptureSession(listOf(output), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(created: CameraCaptureSession) {
                            if (!enabled || current != generation) { created.close(); return }
                            session = created
                            runCatching {
                                // The result callback is null because no per-frame results are
                                // read.
                                created.setRepeatingRequest(
                                    opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                        addTarget(output)
                                        set(
                                            CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                        )
                                    }.build(), null, handler
                                )
                            }.onFailure {
                                stop()
                                onFailure("相机预览中断，请重新开始")
                            }
                        }
                        override fun onConfigureFailed(created: CameraCaptureSession) {
                            created.close()
                            // Only the current generation reports failure; stale sessions close
                            // silently.
                            if (current == generation) {
                                stop()
                                onFailure("相机预览无法启动")
                            }
                        }
                    }, handler)
                }
                override fun onDisconnected(opened: CameraDevice) { opened.close(); if (current == generation) { stop(); onFailure("相机连接中断") } }
                override fun onError(opened: CameraDevice, code: Int) { opened.close(); if (current == generation) { stop(); onFailure("相机暂不可用，请重试") } }
            }, handler)
        } catch (e: Exception) {
            stop()
            onFailure("无法开启相机，请检查权限后重试")
        }
    }

    fun jpeg(): String {
        if (!enabled || !view.isAvailable) error("相机尚未准备好")
        // Dimensions are taken once from the view to request the bitmap and again from the bitmap
        // returned; scaling happens only when the second result differs from that bitmap's size.
        val (captureWidth, captureHeight) = InteractiveAIPolicy.captureDimensions(
            view.width,
            view.height
        )
        val full = view.getBitmap(captureWidth, captureHeight) ?: error("相机画面尚未准备好")
        return try {
            val (uploadWidth, uploadHeight) = InteractiveAIPolicy.captureDimensions(
                full.width,
                full.height
            )
            val bitmap = if (uploadWidth == full.width && uploadHeight == full.height) {
                full
            } else {
                Bitmap.createScaledBitmap(full, uploadWidth, uploadHeight, true)
            }
            try {
                val bytes = ByteArrayOutputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it)
                    it.toByteArray()
                }
                // The limit applies to raw JPEG bytes; base64 grows them by about 4/3, so the
                // string can reach about 2.67 million characters.
                check(bytes.size <= 2_000_000) { "画面过大，请重试" }
                "data:image/jpeg;base64," +
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
            } finally {
                // Only a scaled copy is recycled here; full is recycled by the outer finally, even
                // when compression or the size check throws.
                if (bitmap !== full) bitmap.recycle()
            }
        } finally {
            full.recycle()
        }
    }

    private fun releaseCamera() {
        // Bumping first makes any callback still pending for this session see a stale generation.
        generation++
        runCatching { session?.stopRepeating() }
        // The session is closed before the camera device it belongs to.
        session?.close(); session = null
        camera?.close(); camera = null
        surface?.release(); surface = null
    }

    /**
     * Clearing enabled stops the surface listener from reopening the camera.
     */
    fun stop() {
        enabled = false
        releaseCamera()
    }
}
