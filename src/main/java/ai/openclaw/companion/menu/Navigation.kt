package ai.openclaw.companion.menu

/** Whether this is one of the four widget screens. */
fun Screen.isWidget(): Boolean =
  this == Screen.Weather || this == Screen.Clock || this == Screen.Todos || this == Screen.Camera
