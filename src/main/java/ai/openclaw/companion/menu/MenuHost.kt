/*
 * Draws a companion face and layers the current navigation screen over it, chosen from nav.current
 * with a short cross-fade. MenuHost sends the main menu, settings and onboarding screens to their
 * own composables and passes them the settings and status values it receives. Pairing, and any
 * screen without a widget from widgets.slotFor, goes to PlaceholderScreen. PlaceholderScreen
 * builds its icon and fallback text from the two Screen extensions at the end. Back presses on the
 * pairing, widget and placeholder routes all call settingsActions.onBack.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.CompanionSettings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composes the on-device menu or an onboarding screen on top of the
 * face renderer. This host only displays the current NavState screen
 * and the onboarding capability state it is given.
 *
 * The face renderer is drawn first, behind the active screen. Screens
 * without a wired widget slot are rendered as placeholders.
 */
@Composable
fun MenuHost(
  nav: NavState,
  settings: CompanionSettings,
  // Runtime
  modifier: Modifier = Modifier,
  face: @Composable () -> Unit,
  // Menu wiring
  menuActions: (backToMenu: () -> Unit) -> MainMenuActions,
  // Settings wiring
  settingsActions: SettingsActions,
  // Onboarding wiring
  onboardingActions: OnboardingActions,
  // Onboarding capability snapshot.
  onboardingProgress: OnboardingProgress = OnboardingProgress(OnboardingStep.SPLASH),
  gatewayOnline: Boolean? = null,
  gatewayStatus: String = "Nicht verbunden",
  micGranted: Boolean = false,
  cameraGranted: Boolean = false,
  notificationsGranted: Boolean = false,
  testHeard: Boolean = false,
  voiceListening: VoiceListenState = VoiceListenState.LISTENING,
  permissionEpoch: Int = 0,
  // Generic placeholder screen message.
  placeholder: (Screen) -> String = { it.defaultPlaceholder() },
  // Real-widget slots. Defaults to none.
  widgets: WidgetSlots = WidgetSlots.none,
) {
  // Box draws its children in order, so the face is drawn first and sits underneath whatever
  // AnimatedContent shows; the Face screen adds nothing, which leaves the face visible.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(MenuColors.background),
    contentAlignment = Alignment.TopStart,
  ) {
    // ── Face renderer behind everything ──────────────────────
    face()

    // ── Active screen on top ─────────────────────────────────
    AnimatedContent(
      targetState = nav.current,
      label = "screen",
      transitionSpec = {
        fadeIn(animationSpec = tween(durationMillis = 140)) togetherWith
          fadeOut(animationSpec = tween(durationMillis = 100))
      },
    ) { screen ->
      when (screen) {
        // Root face screen: real UI is the face renderer underneath.
        Screen.Face -> Unit
        // gatewayOnline is passed on as a nullable value, so the menu can tell an unknown gateway
        // state (null) apart from offline (false).
        Screen.MainMenu -> {
          MainMenu(
            companionName = settings.name,
            actions = menuActions {},
            gatewayOnline = gatewayOnline,
            settings = settings,
          )
        }

        // Settings gets the same gatewayStatus text that onboarding receives, so both screens show
        // one status string.
        Screen.Settings -> {
          SettingsScreen(
            settings = settings,
            actions = settingsActions,
            gatewayStatus = gatewayStatus,
          )
        }

        // gatewayConnected is true only when gatewayOnline is exactly true; both null and false
        // count as not connected. The permission flags and permissionEpoch are passed through
        // unchanged.
        Screen.Onboarding -> {
          OnboardingScreen(
            progress = onboardingProgress,
            name = settings.name,
            actions = onboardingActions,
            gatewayStatus = gatewayStatus,
            gatewayConnected = gatewayOnline == true,
            micGranted = micGranted,
            cameraGranted = cameraGranted,
            notificationsGranted = notificationsGranted,
            testHeard = testHeard,
            voiceListening = voiceListening,
            permissionEpoch = permissionEpoch,
          )
        }

        // Pairing never looks up a widget slot and ignores the placeholder callback; it always
        // shows this fixed message.
        Screen.Pairing -> {
          PlaceholderScreen(
            screen = screen,
            settings = settings,
            onBack = settingsActions::onBack,
            message = "Koppeln wird gestartet…",
          )
        }

        else -> {
          // Real widget for this screen, if wired.
          val widget: WidgetSlot? = widgets.slotFor(screen)
          // With a widget, this branch builds its own header and layout instead of using
          // PlaceholderScreen, so padding here (12 by 6 dp) is tighter than the placeholder's 24
          // by 14 dp.
          if (widget != null) {
            Column(
              modifier = Modifier
                .fillMaxSize()
                .background(MenuColors.background)
                .padding(horizontal = 12.dp, vertical = 6.dp),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
            ) {
              // The back handler is remembered with settingsActions as its key, so a new method
              // reference is made only when settingsActions changes, not on every recomposition.
              MenuHeader(
                title = screen.title,
                companionName = settings.name,
                onBack = remember(settingsActions) { settingsActions::onBack },
              )
              // The widget fills all the space left below the header, and it is given no alignment
              // or padding of its own.
              Box(modifier = Modifier.fillMaxSize()) {
                widget()
              }
            }
          } else {
            PlaceholderScreen(
              screen = screen,
              settings = settings,
              onBack = settingsActions::onBack,
              message = placeholder(screen),
            )
          }
        }
      }
    }
  }
}

/**
 * Shows the screen's header, then its icon and a message centred in the space below. A null
 * message falls back to defaultPlaceholder for that screen.
 */
@Composable
fun PlaceholderScreen(
  screen: Screen,
  settings: CompanionSettings,
  onBack: () -> Unit,
  message: String? = null,
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(MenuColors.background)
      .padding(horizontal = 24.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    MenuHeader(
      title = screen.title,
      companionName = settings.name,
      onBack = onBack,
    )
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center,
    ) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon and the text share the muted text colour, so the screen reads as inactive.
        MenuIcon(screen.menuIconOrDefault(), Modifier.size(44.dp), MenuColors.textMuted)
        Text(
          text = message ?: screen.defaultPlaceholder(),
          modifier = Modifier.padding(top = 12.dp),
          color = MenuColors.textMuted,
          fontSize = 13.sp,
        )
      }
    }
  }
}

/**
 * Chooses the placeholder icon for a screen. Any screen not listed, such as Pairing, gets the
 * Settings icon, the same one Settings itself uses.
 */
fun Screen.menuIconOrDefault(): MenuIcon = when (this) {
  Screen.Weather -> MenuIcon.Weather
  Screen.Clock -> MenuIcon.Clock
  Screen.Todos -> MenuIcon.Todos
  Screen.Camera -> MenuIcon.Camera
  Screen.Wake -> MenuIcon.Wake
  Screen.Sleep -> MenuIcon.Sleep
  Screen.Settings -> MenuIcon.Settings
  else -> MenuIcon.Settings
}

/**
 * Gives the fallback placeholder text for a screen. Any screen not listed yields an empty string,
 * so PlaceholderScreen then shows only the icon with no visible text.
 */
fun Screen.defaultPlaceholder(): String = when (this) {
  Screen.Weather -> "Wetter-Widget folgt."
  Screen.Clock -> "Uhr-Widget folgt."
  Screen.Todos -> "Todo-Widget folgt."
  Screen.Camera -> "Kamera-Widget folgt."
  Screen.Wake -> "Companion aufwecken."
  Screen.Sleep -> "Companion schlafen legen."
  else -> ""
}
