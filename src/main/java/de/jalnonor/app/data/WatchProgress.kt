package de.jalnonor.app.data

/** Fortsetzungsposition: höchste Position aus lokalem und Server-Stand, negative Werte zählen als 0. */
fun resumeStart(localMs: Long, remoteMs: Long): Long =
    maxOf(localMs.coerceAtLeast(0L), remoteMs.coerceAtLeast(0L))
