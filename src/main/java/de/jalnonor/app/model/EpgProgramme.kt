package de.jalnonor.app.model

/** Ein Programm-Eintrag (EPG). Zeiten als Epoch-Millisekunden. */
data class EpgProgramme(
    val channelId: String,
    val channelName: String,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val description: String?,
)
