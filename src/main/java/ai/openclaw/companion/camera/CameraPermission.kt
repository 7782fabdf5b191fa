package ai.openclaw.companion.camera

import ai.openclaw.companion.PermissionSet
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * CAMERA-Runtime-Permission. Das Erteilen liegt beim User und wird nie
 * vorausgesetzt.
 */
@Suppress("TooManyFunctions")
object CameraPermission {

    /** Runtime-Gruppe — CAMERA ist "dangerous". */
    val runtimePermissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

    /** Unter API 23 werden Runtime-Permissions beim Install erteilt. */
    val minRuntimeApi: Int = Build.VERSION_CODES.M

    /** Ist die Kamera-Permission erteilt? */
    fun isGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Hardware-Check: hat dieses Gerät eine Frontkamera? */
    fun isAvailable(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_CAMERA_FRONT,
        )
    }

    /** Soll eine Begründung angezeigt werden? Ohne Activity immer false. */
    fun shouldShowRationale(context: Context): Boolean {
        // Only an Activity can answer the rationale question; any other Context gives false.
        val activity = context as? Activity ?: return false
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
    }

    /** Permanent gesperrt: nicht erteilt, schon einmal gefragt und keine Begründung mehr möglich. */
    fun isPermanentlyDenied(context: Context): Boolean =
        !isGranted(context) && PermissionSet.wasRequested(context, Manifest.permission.CAMERA) &&
            !shouldShowRationale(context)

    /** Führt in die App-Systemeinstellungen — der einzige Ausweg nach "Nie erlauben". */
    fun openAppSettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context such as an
        // Application.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Die Antwort des Companions zur Kamera, je nach Verfügbarkeit und
     * Permission-Zustand.
     */
    fun guidance(context: Context): String = when {
        // Hardware is checked before permission, so a device without a front camera gets this
        // answer even when CAMERA is also denied.
        !isAvailable(context) ->
            "Dieses Gerät hat keine Frontkamera — ich kann nicht sehen."
        isGranted(context) ->
            "Kamera bereit"
        shouldShowRationale(context) ->
            "Ich brauche die Kamera, um dich zu sehen. " +
                "Bilder bleiben lokal — nur auf ausdrücklichen Wunsch sende ich einen Schnappschuss an OpenClaw."
        isPermanentlyDenied(context) ->
            "Kamera ist gesperrt. Öffne die App-Einstellungen → Berechtigungen → Kamera."
        else ->
            "Kamera ist nicht erlaubt."
    }

    /**
     * Der Grund der Blindheit.
     * `null` = Kamera ist vorhanden und erlaubt.
     */
    fun blindReason(context: Context): BlindReason? = when {
        // Same order as guidance: missing hardware wins over missing permission.
        !isAvailable(context) -> BlindReason.NO_CAMERA
        !isGranted(context) -> BlindReason.PERMISSION_DENIED
        else -> null
    }

    /**
     * Fordert die Permission an, wenn sie noch fehlt.
     * @return true, wenn sie bereits erteilt war und kein Dialog nötig ist.
     */
    fun request(activity: Activity, requestCode: Int): Boolean {
        if (isGranted(activity)) return true
        // The user's answer arrives later in onRequestPermissionsResult with this requestCode;
        // false means a dialog was asked for, not refused.
        activity.requestPermissions(runtimePermissions, requestCode)
        return false
    }
}
