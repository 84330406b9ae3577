package de.jalnonor.app.data

/**
 * Adresse des browserbasierten Löschformulars für Konten.
 */
object AccountDeletion {
    const val BASE_URL = "https://media-portal.example"
    const val PATH = "/account-deletion"

    fun url(baseUrl: String = BASE_URL): String = "${baseUrl.trimEnd('/')}$PATH"
}
