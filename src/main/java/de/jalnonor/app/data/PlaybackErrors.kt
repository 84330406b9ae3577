package de.jalnonor.app.data

/**
 * Turns a player error code into a plain-German, actionable message for the
 * "couldn't play" dialog. Kept free of any Android/Media3 dependency.
 */
object PlaybackErrors {

    /**
     * A 200-character detail becomes its first 139 characters plus "…", 140 characters in total.
     */
    private const val MAX_DETAIL = 140

    /**
     * Public so other screens can show the same closing line.
     */
    const val BACK_HINT = "Mit „Zurück“ geht es zur Senderliste."

    /**
     * Builds the dialog body: a specific, jargon-free reason first, then a hint for
     * unencrypted ("http") playlist entries, then the back hint.
     */
    fun describe(errorCode: Int, detail: String?, hasDrm: Boolean, insecure: Boolean): String =
        buildList {
            // The order is fixed: the reason comes first, the http hint is optional, and the back
            // hint is always the last line.
            add(reason(errorCode, detail, hasDrm))
            if (insecure) add("Die Adresse ist unverschlüsselt (http).")
            add(BACK_HINT)
        }.joinToString("\n")

    /** A specific, actionable label for the error in plain German. */
    private fun reason(errorCode: Int, detail: String?, hasDrm: Boolean): String {
        // Codes not listed get the generic sentence. Codes listed together share one message.
        val base = when (errorCode) {
            2001,
            2002 ->
                "Der Sender ist nicht erreichbar. Prüfe deine Internetverbindung."
            2004 ->
                "Der Server hat die Wiedergabe abgelehnt. Prüfe die Adresse des Senders."
            2005 ->
                "Die Adresse des Senders gibt es nicht mehr. Lade die Playlist neu."
            3001,
            3003,
            3004,
            4005 ->
                "Das Format des Senders wird nicht unterstützt."
            4001 ->
                "Der Decoder für diesen Sender konnte nicht gestartet werden."
            6008 ->
                "Die DRM-Lizenz ist abgelaufen. Lade die Playlist neu und starte den Sender erneut."
            // Generic DRM failures: the message depends on whether the entry carries DRM data.
            6000,
            6006 ->
                if (hasDrm) "Die DRM-Wiedergabe ist fehlgeschlagen. Prüfe die DRM-Angaben der Playlist " +
                    "oder frage deinen Anbieter."
                else "Die Wiedergabe ist fehlgeschlagen. Prüfe die Adresse des Senders."
            6001 ->
                "Dieses Gerät unterstützt das DRM-Verfahren des Senders nicht."
            6002 ->
                "Das Gerät konnte die DRM-Wiedergabe nicht einrichten. Starte die App neu " +
                    "oder prüfe die Systemzeit."
            6003 ->
                "Der geschützte Inhalt konnte nicht entschlüsselt werden. Meist stimmt die Lizenz " +
                    "nicht zum Sender."
            6004 ->
                "Der Lizenzserver hat die Wiedergabe abgelehnt. Prüfe die DRM-Angaben der " +
                    "Playlist oder frage deinen Anbieter."
            6005 ->
                "Die Wiedergabe ist auf diesem Gerät nicht erlaubt, zum Beispiel wegen einer " +
                    "nicht unterstützten Bildausgabe."
            else -> "Die Quelle konnte nicht abgespielt werden."
        }
        // Only for unspecified errors the trimmed, shortened detail is appended.
        val detailPart = detail?.trim()?.takeIf { it.isNotEmpty() }?.clip()
        // Every other code ignores detail even when it is given. A blank detail leaves the bare
        // base text.
        return if (errorCode == 1000 && detailPart != null) {
            "$base ($detailPart)"
        } else {
            base
        }
    }

    private fun String.clip(): String =
        if (length > MAX_DETAIL) take(MAX_DETAIL - 1) + "…" else this
}
