/*
 * Error carrying an HTTP status and an optional API code, raised as an IOException.
 */
package de.jalnonor.app.data

import java.io.IOException

class JalnoNorApiException(
    val httpStatus: Int,
    val apiCode: String?,
    override val message: String,
) : IOException(message)
