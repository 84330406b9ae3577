package de.jalnonor.app.ui.theme

// Lower-case names the screens import; kept apart from Theme.kt so the JVM getters do not clash.
val ink = Ink
val panel = Panel
val panel2 = Panel2
val foreground = Foreground
val muted = Muted
val cyan = Cyan
val line = Line
val rose = Rose
val card = Panel
val coral = Rose
