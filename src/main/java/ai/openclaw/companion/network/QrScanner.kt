/*
 * Drives the back camera through CameraX with a live preview and passes frames to an ML Kit QR
 * reader, reporting the first code that QrPayload accepts. start checks the camera permission,
 * then binds preview and analysis once the camera provider future completes on the main thread.
 * Frames are analysed on one background thread, and a shared flag stops further reports after a
 * hit until reset clears it. stop unbinds the camera, closes the reader and shuts the executor
 * down, and nothing here recreates it.
 */
package ai.openclaw.companion.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class QrScanner(private val context: Context) {

    fun interface Listener {
        fun onSetupCodeFound(rawValue: String)
    }

    /**
     * Set once a matching code has been reported, after which frames are closed unread.
     * compareAndSet keeps the callback to a single call even when two pending scans both find a
     * code.
     */
    private val analyzed = AtomicBoolean(false)

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )

    private var provider: ProcessCameraProvider? = null

    fun start(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        listener: Listener,
    ): Result<Unit> {
        // Without camera permission the call fails at once and nothing is bound.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            return Result.failure(SecurityException("CAMERA permission not granted"))
        }
        // Success here covers only requesting the provider. Getting it and binding happen later in
        // the listener, whose runCatching result is not passed back.
        return runCatching {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                runCatching {
                    val cp = future.get()
                    provider = cp
                    bind(cp, lifecycleOwner, previewView, listener)
                }
            }, ContextCompat.getMainExecutor(context))
        }
    }

    private fun bind(
        cameraProvider: ProcessCameraProvider,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        listener: Listener,
    ) {
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // Keep-only-latest drops frames that arrive while one is still held, so analysis works on
        // the newest frame instead of a queue.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(1280, 720))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(executor, analyzer(listener))
        // Clears any use cases bound earlier, such as by a previous start, before binding this
        // preview and analysis pair.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            analysis,
        )
    }

    private fun analyzer(listener: Listener): ImageAnalysis.Analyzer =
        ImageAnalysis.Analyzer { imageProxy -> process(imageProxy, listener) }

    private fun process(imageProxy: ImageProxy, listener: Listener) {
        // Every path must close imageProxy or CameraX stops delivering frames; this exit skips the
        // reader once a code was already reported.
        if (analyzed.get()) {
            imageProxy.close()
            return
        }
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        val input = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees,
        )
        // The proxy stays open until ML Kit finishes, whether it succeeds or not, because its
        // media image backs the input.
        scanner.process(input)
            .addOnSuccessListener { barcodes ->
                val raw = barcodes.asSequence()
                    .mapNotNull { it.rawValue }
                    .firstOrNull { QrPayload.extract(it) != null }
                if (raw != null && analyzed.compareAndSet(false, true)) {
                    listener.onSetupCodeFound(raw)
                }
            }
            .addOnCompleteListener {
                imageProxy.close()
            }
    }

    /**
     * Re-arms detection so the next accepted code is reported again; the camera stays bound.
     */
    fun reset() {
        analyzed.set(false)
    }

    fun stop() {
        // Each release step is wrapped so that a failure in one does not stop the rest.
        runCatching { provider?.unbindAll() }
        provider = null
        runCatching { scanner.close() }
        executor.shutdown()
    }
}
