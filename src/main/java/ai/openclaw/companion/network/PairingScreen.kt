/*
 * Runs a pairing screen that links this device to a Gateway using either a scanned QR code or a
 * pasted setup code. Both inputs lead to pair, which uses pairingInFlight to block overlapping
 * attempts and calls PairingManager.pairWithSetupCode in a coroutine. While the Gateway reports
 * AwaitingApproval, the call is repeated until the outcome changes or the attempts run out. The
 * final PairingOutcome becomes a status text, and the session goes to onPaired or the scanner is
 * reset. The camera preview is composed only when permission is granted and no pairing is running,
 * so each attempt tears it down and rebuilds it, binding the scanner again.
 */
package ai.openclaw.companion.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Checks the CAMERA runtime permission fresh on each call; nothing is cached here.
 */
private fun readCameraGrant(context: Context): Boolean =
  ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
    PackageManager.PERMISSION_GRANTED

/**
 * onPaired runs at most once per pair call. When a poll succeeds, retryAfterApproval calls it, and
 * the launch block returns before its own call.
 */
@Composable
fun PairingScreen(
  pairingManager: PairingManager,
  onPaired: (PairingSession) -> Unit,
  modifier: Modifier = Modifier,
  /**
   * Wenn gesetzt: die Geräte-Identität konnte nicht erzeugt werden. Der Text wird angezeigt und
   * bei [PairingOutcome.IdentityUnavailable] als Status verwendet.
   */
  identityError: String? = null,
  /**
   * Von außen vorgegebene Kamera-Erlaubnis. Bei null wird die Erlaubnis selbst gelesen und bei
   * ON_RESUME aktualisiert.
   */
  cameraPermissionGranted: Boolean? = null,
) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  // The scope belongs to this composition, so leaving the screen cancels a running pairing or
  // polling loop.
  val scope = rememberCoroutineScope()

  // A null status hides the status line at the bottom of the right column.
  var status by remember { mutableStateOf<String?>(null) }
  // Serves as the re-entry guard for pair and also swaps the camera preview for a spinner.
  var pairingInFlight by remember { mutableStateOf(false) }
  var manualCode by remember { mutableStateOf("") }
  var bindingGeneration by remember { mutableIntStateOf(0) }
  // Holds the grant as it was read at first composition; the ON_RESUME handler below refreshes it,
  // so a grant given while the screen was paused shows up when it returns.
  var localCameraGranted by remember { mutableStateOf(readCameraGrant(context)) }
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    localCameraGranted = readCameraGrant(context)
  }
  // A non-null caller value always overrides the locally read grant; this shadows the parameter
  // for the rest of the function.
  val cameraPermissionGranted = cameraPermissionGranted ?: localCameraGranted
  // Remembered, so recompositions reuse one scanner that is built from the application context.
  val qrScanner = remember { QrScanner(context.applicationContext) }

  // Polls every 5 seconds, up to 20 times, while the Gateway waits for approval.
  suspend fun retryAfterApproval(code: String): PairingSession? {
    // Up to 20 polls 5 seconds apart, so about 100 seconds in total. Polling stops early on any
    // outcome other than AwaitingApproval and returns that session; it returns null on timeout.
    repeat(20) { attempt ->
      delay(5_000)
      // The attempt index starts at 0, so the text counts 1/20 up to 20/20.
      status = "Waiting for approval (${attempt + 1}/20)…"
      val session = pairingManager.pairWithSetupCode(code)
      // A successful poll does its own reporting here: it clears the flag, sets the status and
      // calls onPaired.
      if (session.isPaired) {
        pairingInFlight = false
        status = "Paired. ${pairedMessage(session.access)}"
        onPaired(session)
        return session
      }
      // Any other outcome, such as Rejected or InvalidCode, ends polling early and goes back to
      // pair for the status mapping.
      if (session.outcome != PairingOutcome.AwaitingApproval) return session
    }
    // Null means all 20 polls still came back AwaitingApproval.
    return null
  }

  fun pair(code: String) {
    // Scans that arrive while an attempt is running, including repeated frames of the same QR
    // code, are ignored.
    if (pairingInFlight) return
    pairingInFlight = true
    status = "Connecting…"
    scope.launch {
      var session = pairingManager.pairWithSetupCode(code)
      // Approval is polled first, so a poll that ends rejected or expired is reported as such
      // below. A pairing is reported by retryAfterApproval itself, which skips the rest here.
      if (session.outcome == PairingOutcome.AwaitingApproval) {
        // If the poll result is paired, this returns at once. If it is Rejected, that result
        // replaces the session. If it is null (a timeout), the original AwaitingApproval session
        // is kept, and the approve hint below is shown.
        session = retryAfterApproval(code)?.also { if (it.isPaired) return@launch } ?: session
      }
      status = when (session.outcome) {
        PairingOutcome.Paired -> "Paired. ${pairedMessage(session.access)}"
        PairingOutcome.AwaitingApproval ->
          "Waiting for approval — run `openclaw devices approve` on the Gateway."
        PairingOutcome.InvalidCode -> "That is not a valid setup code."
        PairingOutcome.ExpiredOrInvalidToken -> "The setup code expired. Create a new one."
        // The caller's identityError text takes precedence over the built-in fallback.
        PairingOutcome.IdentityUnavailable ->
          identityError ?: "Geräte-Identität konnte nicht erzeugt werden."
        // A non-blank transport message is added to the text; a null or blank one falls back to
        // the WebSocket hint.
        PairingOutcome.ConnectionFailed ->
          session.message?.takeIf { it.isNotBlank() }?.let { "Could not reach the Gateway — $it" }
            ?: "Kein WebSocket zum Gateway (Transport). Prüfe, ob der Host WebSocket über HTTPS erlaubt."
        // errorCode is preferred; when both errorCode and message are null, the text ends in
        // "null".
        PairingOutcome.Rejected ->
          "Gateway rejected the pairing: ${session.errorCode ?: session.message}"
      }
      // Cleared only now, so neither the scanner nor Connect starts a second pairing while approval
      // is polled.
      pairingInFlight = false
      // Failed attempts reset the scanner so that scanning the same code again can start a new
      // pairing.
      if (session.isPaired) {
        onPaired(session)
      } else {
        qrScanner.reset()
      }
    }
  }

  // start returns a Result; only its failure is used here. Callbacks are posted to the view, so
  // pair and its state writes run on the main thread.
  fun bindScanner(view: PreviewView) {
    val error = qrScanner.start(lifecycleOwner, view) { raw ->
      view.post { pair(raw) }
    }.exceptionOrNull()
    // A start failure only shows a status message; the preview box stays in place.
    if (error != null) {
      status = "Kamera konnte nicht gestartet werden: ${error.message ?: error.javaClass.simpleName}"
    }
  }

  // Reset the scanner whenever the generation counter changes.
  LaunchedEffect(bindingGeneration) {
    // The key does not change within this code, so this reset runs once, when the screen enters
    // composition.
    qrScanner.reset()
  }

  // Release the scanner when the lifecycle owner changes or the screen leaves composition.
  DisposableEffect(lifecycleOwner) {
    // Stops the scanner on dispose, whether the screen leaves composition or a new lifecycle owner
    // restarts the effect.
    onDispose { qrScanner.stop() }
  }

  // Does nothing if the context is not a ComponentActivity. The result callback is not observed;
  // the new grant reaches the UI through the ON_RESUME re-read.
  fun requestCameraPermission() {
    (context as? ComponentActivity)?.requestPermissions(
      arrayOf(Manifest.permission.CAMERA),
      1001
    )
  }

  Row(
    modifier = modifier
      .fillMaxSize()
      .background(Color.Black)
      .padding(24.dp),
    horizontalArrangement = Arrangement.spacedBy(24.dp),
  ) {
    // Left: permission prompt, progress while pairing, or the live camera preview.
    Box(
      modifier = Modifier
        .weight(1f)
        .fillMaxHeight()
        .border(1.dp, Color(0xFF2A2A2A), RoundedCornerShape(16.dp)),
      contentAlignment = Alignment.Center,
    ) {
      // The order of priority is missing permission, then a pairing in progress, then the live
      // preview.
      if (!cameraPermissionGranted) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
          Text("Kamera wird benötigt", color = Color(0xFFF6F1E4), fontSize = 18.sp)
          Spacer(Modifier.height(12.dp))
          Text(
            "Um den QR-Code zu scannen, brauche ich Zugriff auf die Kamera.",
            color = Color(0xFF8A8A8A),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
          )
          Spacer(Modifier.height(20.dp))
          Button(
            onClick = { requestCameraPermission() },
            colors = ButtonDefaults.buttonColors(
              containerColor = Color(0xFFF6F1E4),
              contentColor = Color.Black,
            ),
          ) { Text("Kamera erlauben") }
        }
      } else if (pairingInFlight) {
        // While pairing, show a spinner instead of the preview.
        CircularProgressIndicator(color = Color(0xFFF6F1E4))
      } else {
        // The factory runs every time this branch enters composition, for example after the
        // spinner goes away. That gives a new PreviewView and a new bindScanner call.
        AndroidView(
          factory = { ctx ->
            PreviewView(ctx).apply {
              // FILL_CENTER fills the bordered box and crops the camera image instead of
              // letterboxing it.
              scaleType = PreviewView.ScaleType.FILL_CENTER
              bindScanner(this)
            }
          },
          modifier = Modifier.fillMaxSize(),
        )
      }
    }

    // Right: Instructions + manual paste fallback.
    Column(
      modifier = Modifier
        .weight(1f)
        .fillMaxHeight(),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        "Connect to your Gateway",
        color = Color(0xFFF6F1E4),
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        "Settings → Devices → Pair device, then scan the QR code.",
        color = Color(0xFF8A8A8A),
        fontSize = 14.sp,
      )
      Spacer(Modifier.height(20.dp))

      // The identity error stays on screen independent of status, which it may also fill when the
      // outcome is IdentityUnavailable.
      if (identityError != null) {
        Text(
          identityError,
          color = Color(0xFFE8806A),
          style = MaterialTheme.typography.bodyMedium,
          fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
      }
      // Manual setup code entry as a fallback to scanning.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .border(1.dp, Color(0xFF2A2A2A), RoundedCornerShape(12.dp))
          .padding(14.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        // The text is kept exactly as typed and passed to pair without trimming.
        BasicTextField(
          value = manualCode,
          onValueChange = { manualCode = it },
          modifier = Modifier.fillMaxWidth(),
          textStyle = TextStyle(
            color = Color(0xFFF6F1E4),
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
          ),
          decorationBox = { inner ->
            if (manualCode.isEmpty()) {
              Text(
                "…or paste the setup code",
                color = Color(0xFF5A5A5A),
                fontSize = 13.sp,
              )
            }
            inner()
          },
        )
      }
      Spacer(Modifier.height(12.dp))
      // Disabled while pairing or when the input is blank, matching the guard inside pair.
      Button(
        onClick = { pair(manualCode) },
        enabled = !pairingInFlight && manualCode.isNotBlank(),
        colors = ButtonDefaults.buttonColors(
          containerColor = Color(0xFFF6F1E4),
          contentColor = Color.Black,
        ),
      ) { Text("Connect") }

      // The status is copied to a local value because status is a delegated property and cannot be
      // smart-cast after the null check.
      val s = status
      if (s != null) {
        Spacer(Modifier.height(16.dp))
        Text(s, color = Color(0xFFB8B8B8), style = MaterialTheme.typography.bodyMedium, fontSize = 13.sp)
      }
    }
  }
}

private fun pairedMessage(access: PairingAccess): String = when (access) {
  PairingAccess.Full, PairingAccess.Limited -> "Connecting…"
  PairingAccess.Node, PairingAccess.Unknown ->
    "Verbunden als Node — für Wetter, Todos und Sprache wird ein Setup-Code mit Vollzugriff benötigt."
}
