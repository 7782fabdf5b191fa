/*
 * Builds the companion's settings menu: settingsActions turns a SettingsRepository and a
 * CoroutineScope into a SettingsActions object, and SettingsScreen draws a CompanionSettings
 * snapshot using those actions. Each setting setter starts a coroutine that writes one value to
 * the repository and returns at once. The navigation and maintenance entries call the lambdas
 * given to settingsActions directly. The screen keeps no state of its own apart from scroll
 * positions. Every control reads its value from the settings argument, so an edit only becomes
 * visible after the caller recomposes with a newer CompanionSettings.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.BrightnessMode
import ai.openclaw.companion.state.CameraResolution
import ai.openclaw.companion.state.CompanionSettings
import ai.openclaw.companion.state.ReconnectMode
import ai.openclaw.companion.state.ScreenTimeout
import ai.openclaw.companion.state.SettingsRepository
import ai.openclaw.companion.state.SettingsValidation
import ai.openclaw.companion.state.VoiceType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every setter returns before its repository write has finished, so a caller cannot tell when a
 * value is stored. A write that was started may never run if the scope is cancelled. The five menu
 * callbacks default to no-ops, so callers only pass the ones they support.
 */
fun settingsActions(
    repository: SettingsRepository,
    scope: CoroutineScope,
    onBack: () -> Unit,
    openLogs: () -> Unit = {},
    backup: () -> Unit = {},
    reset: () -> Unit = {},
    about: () -> Unit = {},
    onSyncWakePhrase: () -> Unit = {},
): SettingsActions = object : SettingsActions {
    // The name is stored exactly as typed, even when SettingsValidation rejects it; the screen
    // only marks such a name as an error.
    override fun name(value: String) = scope.launchSettingsAction {
        repository.setName(value)
    }

    override fun voice(value: VoiceType) = scope.launchSettingsAction {
        repository.setVoice(value)
    }

    override fun moods(enabled: Boolean) = scope.launchSettingsAction {
        repository.setMoodsEnabled(enabled)
    }

    override fun autonomy(enabled: Boolean) = scope.launchSettingsAction {
        repository.setAutonomyEnabled(enabled)
    }

    override fun wakeWord(enabled: Boolean) = scope.launchSettingsAction {
        repository.setWakeWordEnabled(enabled)
    }

    override fun wakePhrase(value: String) = scope.launchSettingsAction {
        repository.setWakePhrase(value)
    }

    // Unlike the setters, this goes straight to the callback without touching the repository or
    // launching a coroutine.
    override fun syncWakePhrase() = onSyncWakePhrase()

    override fun autoStart(enabled: Boolean) = scope.launchSettingsAction {
        repository.setAutoStart(enabled)
    }

    override fun interrupt(enabled: Boolean) = scope.launchSettingsAction {
        repository.setInterruptEnabled(enabled)
    }

    override fun reactions(enabled: Boolean) = scope.launchSettingsAction {
        repository.setReactionsEnabled(enabled)
    }

    override fun cameraPassive(enabled: Boolean) = scope.launchSettingsAction {
        repository.setCameraPassive(enabled)
    }

    override fun cameraActive(enabled: Boolean) = scope.launchSettingsAction {
        repository.setCameraActive(enabled)
    }

    override fun cameraPatternLearning(enabled: Boolean) = scope.launchSettingsAction {
        repository.setCameraPatternLearning(enabled)
    }

    override fun cameraResolution(value: CameraResolution) = scope.launchSettingsAction {
        repository.setCameraResolution(value)
    }

    override fun brightness(value: BrightnessMode) = scope.launchSettingsAction {
        repository.setBrightness(value)
    }

    override fun nightMode(enabled: Boolean) = scope.launchSettingsAction {
        repository.setNightMode(enabled)
    }

    // Both bounds are written in one call. The screen always supplies the unchanged bound from the
    // current settings together with the edited one.
    override fun nightRange(startMinute: Int, endMinute: Int) = scope.launchSettingsAction {
        repository.setNightRange(startMinute, endMinute)
    }

    override fun alwaysOn(enabled: Boolean) = scope.launchSettingsAction {
        repository.setAlwaysOn(enabled)
    }

    override fun screenTimeout(value: ScreenTimeout) = scope.launchSettingsAction {
        repository.setScreenTimeout(value)
    }

    override fun gatewayUrl(value: String) = scope.launchSettingsAction {
        repository.setGatewayUrl(value)
    }

    override fun reconnect(value: ReconnectMode) = scope.launchSettingsAction {
        repository.setReconnect(value)
    }

    override fun reconnectInterval(seconds: Int) = scope.launchSettingsAction {
        repository.setReconnectIntervalSeconds(seconds)
    }

    override fun verboseLogging(enabled: Boolean) = scope.launchSettingsAction {
        repository.setVerboseLogging(enabled)
    }

    override fun weatherWidget(enabled: Boolean) = scope.launchSettingsAction {
        repository.setWeatherWidget(enabled)
    }

    override fun clockWidget(enabled: Boolean) = scope.launchSettingsAction {
        repository.setClockWidget(enabled)
    }

    override fun todoWidget(enabled: Boolean) = scope.launchSettingsAction {
        repository.setTodoWidget(enabled)
    }

    override fun cameraWidget(enabled: Boolean) = scope.launchSettingsAction {
        repository.setCameraWidget(enabled)
    }

    // Inside the object these names refer to the captured lambda parameters, not to the member
    // functions, because a function cannot be called through invoke like a value.
    override fun openLogs() = openLogs.invoke()

    override fun backup() = backup.invoke()

    override fun reset() = reset.invoke()

    override fun about() = about.invoke()

    override fun onBack() = onBack.invoke()
}

/**
 * When gatewayStatus is null, no status text appears next to the connection heading.
 */
@Composable
fun SettingsScreen(
    settings: CompanionSettings,
    actions: SettingsActions,
    modifier: Modifier = Modifier,
    gatewayStatus: String? = null,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MenuColors.background)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        MenuHeader(
            title = Screen.Settings.title,
            companionName = settings.name,
            onBack = actions::onBack,
        )

        Spacer(Modifier.height(8.dp))
        // The weights 1, 1 and 0.78 split the width left after two 22 dp gaps. For example, the
        // third column gets 0.78 / 2.78, about 28 percent of that width, and the first two get
        // about 36 percent each.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SettingsColumn(Modifier.weight(1f)) {
                PersonalitySection(settings, actions)
                ColumnSpacer()
                BehaviorSection(settings, actions)
                ColumnSpacer()
                CameraSection(settings, actions)
            }
            SettingsColumn(Modifier.weight(1f)) {
                DisplaySection(settings, actions)
                ColumnSpacer()
                ConnectionSection(settings, actions, gatewayStatus)
                ColumnSpacer()
                WidgetsSection(settings, actions)
            }
            SettingsColumn(Modifier.weight(0.78f)) {
                AdvancedSection(settings, actions)
            }
        }
    }
}

/**
 * fillMaxHeight limits each column to the row's height, which gives verticalScroll a bounded
 * viewport. Each call gets its own remembered scroll state, so the three columns scroll
 * independently.
 */
@Composable
private fun SettingsColumn(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        content()
    }
}

@Composable
private fun ColumnSpacer() {
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun PersonalitySection(settings: CompanionSettings, actions: SettingsActions) {
    SettingSection("Persönlichkeit")
    // The error flag is computed from the value already saved, so it refreshes only after the
    // write and the next recomposition.
    SettingTextField(
        label = "Name",
        value = settings.name,
        onChange = actions::name,
        isError = !SettingsValidation.isNameValid(settings.name),
    )
    SettingToggle("Launen", settings.moodsEnabled, actions::moods)
    SettingToggle("Autonomie", settings.autonomyEnabled, actions::autonomy)
}

@Composable
private fun BehaviorSection(settings: CompanionSettings, actions: SettingsActions) {
    SettingSection("Verhalten")
    SettingToggle("Wake Word", settings.wakeWordEnabled, actions::wakeWord)
    // The field is disabled while the wake word toggle is off. Its hint shows the settings'
    // effectiveWakePhrase rather than the raw stored text.
    SettingTextField(
        label = "Wake-Wort",
        value = settings.wakePhrase,
        onChange = actions::wakePhrase,
        hint = settings.effectiveWakePhrase,
        enabled = settings.wakeWordEnabled,
    )
    SettingActionRow(label = "Wake-Wort ans Gateway senden", onClick = actions::syncWakePhrase)
    SettingToggle("Auto-Start", settings.autoStart, actions::autoStart)
    SettingToggle("Interrupt", settings.interruptEnabled, actions::interrupt)
    SettingToggle("Reaktionen", settings.reactionsEnabled, actions::reactions)
}

@Composable
private fun CameraSection(settings: CompanionSettings, actions: SettingsActions) {
    SettingSection("Kamera")
    SettingToggle("Passiv", settings.cameraPassive, actions::cameraPassive)
}

@Composable
private fun DisplaySection(settings: CompanionSettings, actions: SettingsActions) {
    SettingSection("Display")
    SettingToggle("Nachtmodus", settings.nightModeEnabled, actions::nightMode)
    // Each time field changes only its own bound and takes the other one from the current
    // snapshot. For example, choosing 1320 as the start while the end is 420 sends
    // nightRange(1320, 420). Both fields are disabled unless night mode is on.
    SettingTimeField(
        label = "Nacht von",
        minuteOfDay = settings.nightStartMinute,
        onChange = { actions.nightRange(it, settings.nightEndMinute) },
        enabled = settings.nightModeEnabled,
    )
    SettingTimeField(
        label = "Nacht bis",
        minuteOfDay = settings.nightEndMinute,
        onChange = { actions.nightRange(settings.nightStartMinute, it) },
        enabled = settings.nightModeEnabled,
    )
    SettingToggle("Always-On", settings.alwaysOn, actions::alwaysOn)
    // The dropdown offers every ScreenTimeout entry in declaration order and labels each one with
    // its label property.
    SettingDropdown(
        label = "Timeout",
        value = settings.screenTimeout,
        options = ScreenTimeout.entries,
        optionLabel = ScreenTimeout::label,
        onChange = actions::screenTimeout,
    )
}

@Composable
private fun ConnectionSection(
    settings: CompanionSettings,
    actions: SettingsActions,
    gatewayStatus: String?,
) {
    // The heading takes all the width left over, so the optional status text sits at the right
    // edge of the same row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        SettingSection("Verbindung", modifier = Modifier.weight(1f))
        if (gatewayStatus != null) {
            Text(
                text = gatewayStatus,
                color = MenuColors.textDim,
                fontSize = 10.sp,
            )
        }
    }
    // The gateway address is only set through pairing, so the field is display-only.
    SettingTextField(
        label = "Gateway",
        value = settings.gatewayUrl,
        onChange = {},
        enabled = false,
        hint = "über Koppeln",
    )
    // Every ReconnectMode entry is offered, and choosing one writes it through the reconnect
    // setter.
    SettingDropdown(
        label = "Reconnect",
        value = settings.reconnect,
        options = ReconnectMode.entries,
        optionLabel = ReconnectMode::label,
        onChange = actions::reconnect,
    )
    // The stepper receives a step of 15 and bounds of 5 and 600 seconds. It is disabled unless
    // reconnect is AUTO. Switching to another mode does not change the stored interval.
    SettingNumberStepper(
        label = "Intervall",
        value = settings.reconnectIntervalSeconds,
        step = 15,
        min = 5,
        max = 600,
        suffix = "s",
        onChange = actions::reconnectInterval,
        enabled = settings.reconnect == ReconnectMode.AUTO,
    )
}

@Composable
private fun WidgetsSection(settings: CompanionSettings, actions: SettingsActions) {
    SettingSection("Widgets")
    SettingToggle("Wetter", settings.weatherWidget, actions::weatherWidget)
    SettingToggle("Uhr", settings.clockWidget, actions::clockWidget)
    SettingToggle("Todos", settings.todoWidget, actions::todoWidget)
    SettingToggle("Kamera", settings.cameraWidget, actions::cameraWidget)
}

@Composable
private fun AdvancedSection(settings: CompanionSettings, actions: SettingsActions) {
    SettingSection("Erweitert")
    // The trailing version text is a literal in this file and is not read from the build.
    SettingActionRow("Über", actions::about, trailing = "1.0.0-debug")
    ColumnSpacer()
    SettingSection("Gerät")
    Text(
        "Pairing über QR im Onboarding.\nEinstellungen werden lokal gespeichert.",
        color = MenuColors.textMuted,
        fontSize = 11.sp,
        lineHeight = 15.sp,
    )
    ColumnSpacer()
    // Pressing this only calls the reset callback handed to settingsActions; the screen itself
    // clears nothing. The note below it is plain text.
    SettingActionRow("Zurücksetzen", actions::reset, tint = MenuColors.danger)
    Text(
        "Löscht alle Einstellungen — nicht die Gateway-Kopplung.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 3.dp),
        color = MenuColors.textMuted,
        fontSize = 10.sp,
    )
}

/**
 * The Job returned by launch is discarded, so no caller can await or cancel an individual write.
 * An exception thrown by the block propagates to the scope's job and exception handling.
 */
private fun CoroutineScope.launchSettingsAction(block: suspend () -> Unit) {
    launch { block() }
}
