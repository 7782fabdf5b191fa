/*
 * Renders the companion's main menu: a header row with back arrow, title, optional connection
 * status and name, an optional reconnect prompt, and a grid of tiles built from
 * MenuTile.rows(settings). MainMenu lays out the rows and hands each tile to MenuTileCard or, for
 * SETTINGS, to SettingsTile. Every tile tap goes out through actions.onTile, while back and
 * reconnect use their own MainMenuActions callbacks. MenuHeader and StatusPill are public so other
 * screens can reuse the same title bar, and menuIcon gives each tile its icon.
 */
package ai.openclaw.companion.menu

import ai.openclaw.companion.state.CompanionSettings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hauptmenü: Header-Leiste (Titel + Name) und Kachel-Raster mit bis zu vier
 * Plätzen je Reihe. Alle Reihen teilen sich die verfügbare Höhe gleichmäßig.
 */
@Composable
fun MainMenu(
    companionName: String,
    actions: MainMenuActions,
    modifier: Modifier = Modifier,
    /** Live-Verbindungsstatus des Gateways. null → nicht angezeigt. */
    gatewayOnline: Boolean? = null,
    settings: CompanionSettings = CompanionSettings(),
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MenuColors.background)
            .padding(horizontal = 24.dp, vertical = 14.dp),
    ) {
        // Passing actions::onBack means the back arrow is always drawn here, because MenuHeader
        // draws it only for a non-null onBack.
        MenuHeader(
            title = Screen.MainMenu.title,
            companionName = companionName,
            gatewayOnline = gatewayOnline,
            onBack = actions::onBack,
        )
        // Nicht verbunden: Neuverbinden direkt anbieten (tippen genügt)
        if (gatewayOnline == false) {
            Text(
                text = "Nicht verbunden — tippen zum Neuverbinden",
                color = MenuColors.danger,
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clickable(role = Role.Button, onClick = { actions.onReconnect() })
                    .semantics { contentDescription = "Erneut verbinden" },
            )
        }
        Spacer(Modifier.height(12.dp))
        // Kacheln reihenweise; jede Reihe erhält denselben Anteil der Höhe.
        val rows = MenuTile.rows(settings)
        // weight(1f) gives the grid whatever height remains after the header, the optional prompt
        // and the 12dp spacer.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each Row with weight(1f) gets an equal share, so n rows each receive (grid height
            // minus 12dp times (n minus 1)) divided by n.
            rows.forEachIndexed { index, rowTiles ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (tile in rowTiles) {
                        // weight(1f) makes each tile one equal slot of the row width, and
                        // fillMaxHeight stretches it to the row's full height.
                        val tileModifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                        // The settings tile has its own horizontal layout but receives the same
                        // modifier, so it fills exactly one grid slot.
                        if (tile == MenuTile.SETTINGS) {
                            SettingsTile(
                                onClick = { actions.onTile(tile) },
                                modifier = tileModifier,
                            )
                        } else {
                            MenuTileCard(
                                tile = tile,
                                onClick = { actions.onTile(tile) },
                                modifier = tileModifier,
                            )
                        }
                    }
                    // Freie Plätze mit Platzhaltern auffüllen; die letzte Reihe erhält nur einen.
                    if (index == rows.lastIndex) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        // If a row held more tiles than COLUMNS, repeat would get a negative count
                        // and add no spacer.
                        repeat(MenuTile.COLUMNS - rowTiles.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MenuTileCard(tile: MenuTile, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var pressed by remember { mutableStateOf(false) }
    // pressed is remembered separately for each card and selects between the pressed and normal
    // surface colours.
    val bg = if (pressed) MenuColors.surfacePressed else MenuColors.surface
    // background and border come before clickable, and padding comes after it, so the touch target
    // covers the whole tile while the content is inset by 10dp. The contentDescription gives
    // screen readers the tile label.
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(16.dp))
            .border(1.dp, MenuColors.outline, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = tile.label }
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Icons in Textfarbe; der Wecker in Akzentfarbe.
            MenuIcon(
                icon = tile.menuIcon(),
                modifier = Modifier.size(40.dp),
                tint = if (tile == MenuTile.WAKE) MenuColors.accent else MenuColors.text,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                tile.label,
                color = MenuColors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Einstellungen-Kachel: Icon und Beschriftung nebeneinander. */
@Composable
private fun SettingsTile(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Uses the same frame as MenuTileCard but with a fixed surface colour and a 12dp inset. The
    // label is cut to one line with an ellipsis when the slot is narrow.
    Box(
        modifier = modifier
            .background(MenuColors.surface, RoundedCornerShape(16.dp))
            .border(1.dp, MenuColors.outline, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = MenuTile.SETTINGS.label }
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MenuIcon(MenuIcon.Settings, Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Text(
                MenuTile.SETTINGS.label,
                color = MenuColors.text,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** Icon je Menüpunkt (feste Zuordnung). */
fun MenuTile.menuIcon(): MenuIcon = when (this) {
    // Because this when is an expression with no else branch, adding a MenuTile entry stops
    // compilation until it is given an icon here.
    MenuTile.WAKE -> MenuIcon.Wake
    MenuTile.SLEEP -> MenuIcon.Sleep
    MenuTile.WEATHER -> MenuIcon.Weather
    MenuTile.CLOCK -> MenuIcon.Clock
    MenuTile.TODOS -> MenuIcon.Todos
    MenuTile.CAMERA -> MenuIcon.Camera
    MenuTile.QUICK_ACTIONS -> MenuIcon.QuickActions
    MenuTile.SETTINGS -> MenuIcon.Settings
}

/** Titelzeile für Hauptmenü und Unterseiten. */
@Composable
fun MenuHeader(
    title: String,
    modifier: Modifier = Modifier,
    companionName: String? = null,
    /** Wenn gesetzt (und ein Name vorhanden), wird der Verbindungsstatus vor dem Namen angezeigt. */
    gatewayOnline: Boolean? = null,
    onBack: (() -> Unit)? = null,
    /** Optionales Element rechts außen. */
    trailing: (@Composable () -> Unit)? = null,
) {
    // The fixed 36dp height keeps the title bar the same size whether or not the back button,
    // trailing element or status pill are present.
    Row(modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(40.dp, 36.dp)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Zurück" },
                contentAlignment = Alignment.Center,
            ) { Text("←", color = MenuColors.text, fontSize = 22.sp) }
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = title,
            color = MenuColors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weighted spacer takes all free width and pushes the trailing element, status pill
        // and name to the right edge.
        Spacer(Modifier.weight(1f))
        if (trailing != null) trailing()
        // The pill appears only when both a name and a status are given; a status without a name
        // draws nothing.
        if (companionName != null) {
            if (gatewayOnline != null) {
                StatusPill(gatewayOnline)
                Spacer(Modifier.width(12.dp))
            }
            Text(companionName, color = MenuColors.textDim, fontSize = 15.sp)
        }
    }
}

@Composable
fun StatusPill(online: Boolean) {
    // Draws a 7dp dot and a label, both in the success colour when online and in the danger colour
    // otherwise.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(7.dp)
                .background(
                    if (online) MenuColors.success else MenuColors.danger,
                    CircleShape,
                )
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (online) "Online" else "Offline",
            color = if (online) MenuColors.success else MenuColors.danger,
            fontSize = 12.sp,
        )
    }
}
