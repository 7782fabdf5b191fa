package ai.openclaw.companion.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the CameraX pipeline: analysis (face and motion detection), preview attachment and
 * on-demand snapshot capture.
 */
class CameraService(
    context: Context,
    private val faceEngine: FaceEngine = MlKitFaceEngine(),
    private val snapshotSender: SnapshotSender? = null,                  // OpenClaw egress (optional)
    /** Height of the analysis/preview/capture resolution tier. */
    private val previewHeight: Int = DEFAULT_PREVIEW_HEIGHT,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    companion object {
        const val TARGET_ANALYSIS_FPS = 30

        /** 16:9 resolution (width to height) requested for the given height. */
        fun requiredResolution(height: Int): Pair<Int, Int> = (height * 16 / 9) to height

        /** Whether the device has a front camera. */
        fun supportsFrontCamera(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
        /** Provider wait limit: on a device without camera hardware the provider future shouldn't hang forever. */
        const val PROVIDER_TIMEOUT_MS = 4_000L
        /** If shutter hasn't fired within this time, return null — don't hang forever. */
        const val SNAPSHOT_TIMEOUT_MS = 5_000L
        const val DEFAULT_PREVIEW_HEIGHT = 720
    }

    /**
     * The application context is kept so the service never holds on to an Activity passed in.
     */
    private val appContext = context.applicationContext

    // Face detection
    val detector = FaceDetector(faceEngine, true)
    val motionDetector = MotionDetector()
    private val wakeArbiter = WakeArbiter()
    /**
     * A single thread means analyze() and snapshot callbacks never run concurrently, so detector
     * state is touched from one thread.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "companion-camera-analysis").apply { priority = Thread.NORM_PRIORITY }
    }
    // CameraX handles
    private var cameraProvider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    private var surfaceProvider: Preview.SurfaceProvider? = null
    private val running = AtomicBoolean(false)
    /** Held by each frame's analysis and by stop()'s detector reset, so the two never overlap. */
    private val analysisLock = Any()

    // State
    private val _state = MutableStateFlow<CameraState>(CameraState.Stopped)
    val state: StateFlow<CameraState> = _state.asStateFlow()

    /**
     * Written only on the analysis thread and read from others. The += on analyzedFrames relies on
     * that single writer.
     */
    @Volatile var lastFrameAtMs: Long = 0L
        private set
    @Volatile var analyzedFrames: Long = 0L
        private set

    /** CameraX sensorRotationDegrees of the bound camera, or -1 if unknown. */
    @Volatile var sensorOrientation: Int = -1
        private set

    /**
     * EMITS every analyzed frame's faces (including empty). MUST NOT be StateFlow:
     * MutableStateFlow.emit dedups equal values — with no faces the empty list stops
     * flowing, last non-empty stays conflated, looks like stuck face-tracking.
     */
    private val _faces = MutableSharedFlow<FaceDetectionResult>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val faces = _faces.asSharedFlow()

    /**
     * Coarse [MotionResult] of EVERY analyzed frame, independent of face count.
     * MUST NOT be StateFlow: equality dedup would swallow repeated identical results
     * (same problem as [faces] above).
     */
    private val _motion = MutableSharedFlow<MotionResult>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val motion = _motion.asSharedFlow()

    /**
     * Wake events decided by [WakeArbiter]: a face appeared ([WakeReason.FACE_APPEARED]) or
     * motion ([WakeReason.MOTION]).
     *
     * No replay: a stale wake is worse than a missed one. MUST stay a SharedFlow (NEVER
     * StateFlow) — StateFlow equality dedup would swallow recurrent identical wakes.
     */
    private val _wakes = MutableSharedFlow<WakeEvent>(extraBufferCapacity = 4)
    val wakes = _wakes.asSharedFlow()

    // Legacy callback-listeners for consumers that don't want Flow
    private val faceDetectedListeners = mutableListOf<(List<DetectedFace>) -> Unit>()

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** Starts passive analysis (preview optional). Falls back to the application context as lifecycle owner. */
    suspend fun startPassive(lifecycleOwner: LifecycleOwner? = null): CameraState {
        // A second start returns the current state without rebinding.
        if (running.get()) return _state.value
        if (!hasPermission()) { _state.value = CameraState.PermissionDenied; return _state.value }

        _state.value = CameraState.Starting
        return try {
            // The return inside run exits startPassive with Unavailable without touching the
            // provider.
            val owner = lifecycleOwner ?: (appContext as? LifecycleOwner)
                ?: run { _state.value = CameraState.Unavailable("No LifecycleOwner for the camera"); return _state.value }
            val provider = awaitProvider()
            cameraProvider = provider
            bind(provider, owner)
            // Set only after bind succeeded. Frames arriving between bindToLifecycle and this line
            // are dropped by analyze.
            running.set(true)
            _state.value = CameraState.Running()
            _state.value
        } catch (e: Exception) {
            running.set(false)
            // Falls back to the exception class name when there is no message.
            _state.value = CameraState.Failed(e.message ?: e::class.java.simpleName, true)
            _state.value
        }
    }

    /**
     * Stops the camera immediately: unbinds all use cases and resets the detectors.
     */
    fun stop() {
        // Cleared first so that in-flight analysis frames bail out before the detectors are reset
        // below.
        running.set(false)
        runCatching { cameraProvider?.unbindAll() }
        analysis = null
        imageCapture = null
        preview = null
        camera = null
        // Taken with the analysis lock, so a frame already past the running check finishes first.
        synchronized(analysisLock) {
            detector.reset()
            motionDetector.reset()
            wakeArbiter.reset()
        }
        _state.value = CameraState.Stopped
    }

    /** Full release: stops, closes the detector, shuts down the analysis executor and cancels the scope. */
    fun close() {
        // stop() runs first so use cases are unbound before the executor they deliver to is shut
        // down.
        stop()
        detector.close()
        analysisExecutor.shutdownNow()
        // This also cancels a caller-supplied scope, and with it any pending flow emissions.
        scope.cancel()
    }

    /**
     * Binds preview to the given surface provider (kept for later binds). Pass null to detach.
     */
    fun attachPreview(surfaceProvider: Preview.SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
        // With no preview yet, only the stored provider changes, and it takes effect at the next
        // bind.
        preview?.setSurfaceProvider(surfaceProvider)
    }

    fun detachPreview() = attachPreview(null)

    /** Current [Preview] use case. Null if camera wasn't started. */
    fun previewUseCase(): Preview? = preview

    /** Callback on every analyzed frame (legacy), called on the analysis thread. Returns an unregister function. */
    fun onFaceDetected(callback: (List<DetectedFace>) -> Unit): () -> Unit {
        synchronized(faceDetectedListeners) { faceDetectedListeners.add(callback) }
        return {
            synchronized(faceDetectedListeners) { faceDetectedListeners.remove(callback) }
        }
    }

    /**
     * Captures a single JPEG snapshot of the current frame (selected reason).
     * Returns [Snapshot], or null if camera isn't running, capture fails or times out.
     */
    suspend fun takeSnapshot(reason: String = "", timeoutMs: Long = SNAPSHOT_TIMEOUT_MS): Snapshot? {
        val capture = imageCapture ?: return null
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Snapshot?> { cont ->
                val faceCount = detector.latest.count
                // The callback runs on the single analysis thread, so no frame is analyzed while
                // the JPEG is encoded.
                capture.takePicture(analysisExecutor, object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        val result = try {
                            val jpeg = encodeJpeg(image)
                            if (jpeg != null) {
                                Snapshot(jpeg, image.width, image.height, System.currentTimeMillis(), true, reason, faceCount)
                            } else {
                                null
                            }
                        } finally { image.close() }
                        // The timeout may already have cancelled the continuation. The check skips
                        // resuming it in that case.
                        if (cont.isActive) cont.resume(result)
                    }
                    override fun onError(exception: ImageCaptureException) {
                        if (cont.isActive) cont.resume(null)
                    }
                })
            }
        }
    }

    /** Snapshot + push to OpenClaw gateway if sender is enabled. Returns the sender's result, or null on failure. */
    suspend fun takeSnapshotAndSend(reason: String = "", sender: SnapshotSender? = snapshotSender): String? {
        // Without a sender, no capture is attempted.
        if (sender == null) return null
        val snap = takeSnapshot(reason) ?: return null
        // Exceptions thrown by send are reported as null, like a failed capture.
        return runCatching { sender.send(snap.toJson()) }.getOrNull()
    }

    // --- internal ---

    /**
     * Takes provider with deadline: on device without hardware cameraProvider future never
     * completes; coroutine would hang, state stuck on Starting.
     */
    private suspend fun awaitProvider(timeoutMs: Long = PROVIDER_TIMEOUT_MS): ProcessCameraProvider {
        val future = ProcessCameraProvider.getInstance(appContext)
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                future.addListener({
                    // The listener runs after the future completes, so get() returns without
                    // blocking.
                    try { cont.resumeWith(Result.success(future.get())) }
                    catch (e: Exception) { cont.resumeWith(Result.failure(e)) }
                }, ContextCompat.getMainExecutor(appContext))
            }
        } ?: throw IllegalStateException("Camera provider not available after ${timeoutMs}ms")
    }

    private fun bind(provider: ProcessCameraProvider, owner: LifecycleOwner) {
        // Single resolution tier: analysis + preview + shutter.
        val selector = resolutionSelector(previewHeight)

        // Analysis: lowest latency frames, KEEP_ONLY_LATEST.
        val imageAnalysis = ImageAnalysis.Builder()
            .setResolutionSelector(selector)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .build()
        imageAnalysis.setAnalyzer(analysisExecutor) { image -> analyze(image) }

        // Preview (surfaceProvider arrives from owner).
        val previewUseCase = Preview.Builder().setResolutionSelector(selector).build()
        // A surface provider attached before start is applied here. attachPreview only reaches an
        // already-built preview.
        surfaceProvider?.let { previewUseCase.setSurfaceProvider(it) }

        // ImageCapture: same resolution tier as analysis and preview.
        val imageCaptureUseCase = ImageCapture.Builder()
            .setResolutionSelector(selector)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setFlashMode(ImageCapture.FLASH_MODE_OFF)
            .build()

        val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
        // Clears any previous binding so repeated starts don't stack use cases.
        provider.unbindAll()
        // All three use cases are bound in one call so they share the same camera and resolution
        // tier.
        camera = provider.bindToLifecycle(owner, cameraSelector, previewUseCase, imageAnalysis, imageCaptureUseCase)
        // This is -1 when the camera or its info is null.
        sensorOrientation = camera?.cameraInfo?.sensorRotationDegrees ?: -1
        preview = previewUseCase
        analysis = imageAnalysis
        imageCapture = imageCaptureUseCase
    }

    private var camera: Camera? = null

    private fun resolutionSelector(height: Int): ResolutionSelector {
        return ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(height * 16 / 9, height),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                ),
            )
            .build()
    }

    /** Each analysis frame: extract luma plane → FaceDetector → motion → Flow update. */
    private fun analyze(image: ImageProxy) {
        try {
            // stop() clears running before unbinding. A frame already queued on the analysis
            // thread is dropped here instead of feeding detectors that were just reset.
            synchronized(analysisLock) {
                if (!running.get()) return
                analyze(readLuma(image), image.imageInfo.rotationDegrees)
            }
        } catch (_: Exception) {
            // a failing frame is skipped
        } finally {
            // The image must be closed on every path, including early return and exceptions. With
            // KEEP_ONLY_LATEST, CameraX delivers no further frame until this one is closed.
            image.close()
        }
    }

    /** One camera frame, as the camera's analysis hands it over, through detection and the flows. */
    internal fun analyze(frame: LumaFrame, rotation: Int) {
        // Upright frame size after applying the sensor rotation.
        val (fw, fh) = ImageTransform.rotatedSize(frame.width, frame.height, rotation)
        val result = detector.detect(frame, rotation, fw, fh)            // SINGLE detector — Flow/UX same result
        val motion = motionDetector.update(frame)   // SINGLE source of motion+illumination for wake
        lastFrameAtMs = frame.timestampMs
        analyzedFrames += 1
        // Flows emit EVERY frame (even empty facelist): signal "cleared" is not a StateFlow dedup.
        scope.launch { _faces.emit(result) }
        scope.launch { _motion.emit(motion) }
        // Refresh the face count of the Running state only when it changed.
        if (_state.value.isRunning) {
            val cur = _state.value as CameraState.Running
            // A new Running state is written only when the count changes, not once per frame.
            if (cur.faceCount != result.count) _state.value = CameraState.Running(result.count)
        }
        synchronized(faceDetectedListeners) {
            // Each listener is isolated, so a throwing callback neither stops the others nor
            // skips the wake evaluation below.
            faceDetectedListeners.forEach { runCatching { it(result.faces) } }
        }
        // Wake verdict only — no frame is kept.
        if (wakeArbiter.evaluate(motion, result.count, frame.timestampMs)) {
            scope.launch {
                _wakes.emit(
                    WakeEvent(
                        frame.timestampMs,
                        if (result.hasFaces) WakeReason.FACE_APPEARED else WakeReason.MOTION,
                        motion.changedFraction,
                    ),
                )
            }
        }
    }

    /**
     * Luma frame: reads Y plane as-is (pixel stride may be >1) into fresh array.
     * Copies exactly the bytes the plane spans; if the buffer is shorter, copies what remains.
     */
    private fun readLuma(image: ImageProxy): LumaFrame {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = image.width
        val height = image.height
        // Covers exactly the bytes the last pixel needs. The last row is often not padded out to
        // rowStride, so height * rowStride could run past the buffer. Example: 1280x720 with
        // rowStride 1344 and pixelStride 1 gives 719*1344 + 1279 + 1 = 967616 bytes, not 967680.
        val span = (height - 1) * rowStride + (width - 1) * pixelStride + 1
        val data = if (buffer.remaining() >= span) {
            // Reading from position 0 makes the copy independent of any earlier reads that moved
            // the buffer position.
            ByteArray(span).also { buffer.position(0); buffer.get(it, 0, span) }
        } else {
            ByteArray(buffer.remaining()).also { buffer.position(0); buffer.get(it) }
        }
        return LumaFrame(
            width = width, height = height,
            timestampMs = image.imageInfo.timestamp / 1_000_000L,
            data = data, rowStride = rowStride, pixelStride = pixelStride,
        )
    }

    /**
     * Encodes the captured image as JPEG, stepping down [SnapshotEncoder]'s quality ladder
     * until the size is acceptable; otherwise returns the last attempt.
     */
    internal fun encodeJpeg(image: ImageProxy): ByteArray? {
        // Fast path: source is already JPEG.
        if (image.format == ImageFormat.JPEG) {
            val buf = image.planes[0].buffer
            // The whole encoded buffer is copied from position 0, since JPEG data is a single
            // plane.
            return ByteArray(buf.remaining()).also { buf.position(0); buf.get(it) }
        }
        var last: ByteArray? = null
        repeat(SnapshotEncoder.qualityLadder.size) { attempt ->
            val quality = SnapshotEncoder.qualityFor(attempt)
            val stream = ByteArrayOutputStream()
            val yuv = YuvImage(yuvPacked(image, image.planes[0], image.planes[1], image.planes[2]),
                ImageFormat.NV21, image.width, image.height, null)
            // If compression fails, the previous attempt is returned. On the first attempt that is
            // null.
            if (!yuv.compressToJpeg(Rect(0, 0, image.width, image.height), quality, stream)) return last
            last = stream.toByteArray()
            if (SnapshotEncoder.isAcceptable(last!!.size)) return last
        }
        // This is the smallest-quality attempt. It is null only when the ladder is empty.
        return last // floor of ladder
    }

    /** Any YUV420 (NV12/NV21) → NV21: Y plane as-is + U/V interleave (V first) respecting rowStride/pixelStride. */
    private fun yuvPacked(
        image: ImageProxy,
        y: ImageProxy.PlaneProxy,
        u: ImageProxy.PlaneProxy,
        v: ImageProxy.PlaneProxy,
    ): ByteArray {
        val w = image.width; val h = image.height
        // Capacity is the NV21 size: full-res Y plus quarter-res V and U. For 1280x720 that is
        // 921600 + 460800 = 1382400 bytes.
        val out = ByteArrayOutputStream(w * h * 3 / 2)
        // Duplicates give independent position and limit, so the plane buffers themselves are left
        // untouched.
        val yBuf = y.buffer.duplicate()
        for (row in 0 until h) {
            val base = row * y.rowStride
            // The mask maps a signed byte to 0..255 for write(Int).
            for (col in 0 until w) out.write(yBuf.get(base + col * y.pixelStride).toInt() and 0xFF)
        }
        // Chroma is subsampled by 2 in each direction. 1280x720 yields 640x360 VU pairs, and an
        // odd width or height drops its last column or row.
        val uvW = w / 2; val uvH = h / 2
        val uBuf = u.buffer.duplicate(); val vBuf = v.buffer.duplicate()
        for (row in 0 until uvH) for (col in 0 until uvW) {
            // YuvImage with NV21 expects interleaved V, U order after the Y plane.
            out.write(vBuf.get(row * v.rowStride + col * v.pixelStride).toInt() and 0xFF) // V first — that's NV21
            out.write(uBuf.get(row * u.rowStride + col * u.pixelStride).toInt() and 0xFF)
        }
        return out.toByteArray()
    }

    /** Flips the bitmap horizontally (front camera images are mirrored). */
    internal fun mirror(bmp: Bitmap): Bitmap {
        // A negative x-scale mirrors around the left edge. createBitmap applies the matrix and
        // returns a new bitmap, leaving bmp unchanged.
        val m = Matrix().apply { postScale(-1f, 1f) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, false)
    }

    /** Helper: decode camera JPEG into a Bitmap. */
    internal fun decode(jpeg: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
}
