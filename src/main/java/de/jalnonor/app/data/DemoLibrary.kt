/*
 * Provides built-in demo content as an M3U playlist string and a matching generated TV guide. The
 * playlist is built once when the object is initialised: first the live channels, then the movies,
 * then the single series entry, each with a tvg-id and a group-title. `programmes` creates guide
 * entries only for the live channels, and their `channelId` equals those tvg-ids. `playlist` reads
 * the channel lists during initialisation, and object properties initialise in declaration order,
 * so the lists must stay declared above it.
 */
package de.jalnonor.app.data

import de.jalnonor.app.model.EpgProgramme

/**
 * Demo-Streams aus öffentlichen MP4-/HLS-Testinhalten, nutzbar ohne Zugangsdaten.
 */
object DemoLibrary {
    const val SOURCE_LABEL = "Demo-Inhalte"

    private const val MINUTE_MS = 60_000L

    data class DemoChannel(
        val id: String,
        val name: String,
        val url: String,
    )

    /** Erzeugt je Demo-Live-Sender drei Beispielsendungen rund um [nowMs]. */
    fun programmes(nowMs: Long): List<EpgProgramme> {
        /**
         * Offsets are in minutes relative to `nowMs` and form one gap-free span from -75 to +65,
         * so exactly the middle window covers the current time. For example, with `nowMs` =
         * 10_000_000 the "Jetzt" entry starts at 10_000_000 - 15 * 60_000 = 9_100_000.
         */
        val windows = listOf(
            Triple(-75L, -15L, "Demo: Rückblick"),
            Triple(-15L, 25L, "Demo: Jetzt"),
            Triple(25L, 65L, "Demo: Danach"),
        )
        /**
         * Three channels times three windows give nine entries, numbered channel.window, so the
         * third window of the second channel is titled "Demo: Danach 2.3". `sortedBy` is stable,
         * so entries with equal start times keep channel order.
         */
        return liveChannels.flatMapIndexed { channelIndex, channel ->
            windows.mapIndexed { windowIndex, (startOffset, endOffset, title) ->
                EpgProgramme(
                    channelId = channel.id,
                    channelName = channel.name,
                    startMs = nowMs + startOffset * MINUTE_MS,
                    stopMs = nowMs + endOffset * MINUTE_MS,
                    title = "$title ${channelIndex + 1}.${windowIndex + 1}",
                    description = "Beispielsendung für Store-Tests. Kein echter Sender, keine echten Programmdaten.",
                )
            }
        }.sortedBy { it.startMs }
    }

    /**
     * These ids are written as tvg-id into `playlist` and reused as `channelId` in `programmes`,
     * so both must stay in step.
     */
    internal val liveChannels = listOf(
        DemoChannel(
            id = "demo.live.one",
            name = "Demo Live Eins",
            url = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8",
        ),
        DemoChannel(
            id = "demo.live.two",
            name = "Demo Live Zwei",
            url = "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8",
        ),
        DemoChannel(
            id = "demo.live.three",
            name = "Demo Live Drei",
            url = "https://test-streams.mux.dev/pts_shift/master.m3u8",
        ),
    )

    private val movies = listOf(
        DemoChannel(
            id = "demo.movie.one",
            name = "Demo Film: Tears of Steel",
            url = "https://test-streams.mux.dev/tos_ismc/main.m3u8",
        ),
        DemoChannel(
            id = "demo.movie.two",
            name = "Demo Film: Big Buck Bunny",
            url = "https://media.w3.org/2010/05/bunny/trailer.mp4",
        ),
    )

    private val series = DemoChannel(
        id = "demo.series.one",
        name = "Demo Serie: Sintel Trailer",
        url = "https://download.blender.org/durian/trailer/sintel_trailer-480p.mp4",
    )

    val playlist: String = buildString {
        appendLine("#EXTM3U")
        liveChannels.forEach {
            appendLine("""#EXTINF:-1 tvg-id="${it.id}" group-title="Demo Live",${it.name}""")
            appendLine(it.url)
        }
        movies.forEach {
            appendLine("""#EXTINF:-1 tvg-id="${it.id}" group-title="Demo Filme",${it.name}""")
            appendLine(it.url)
        }
        appendLine("""#EXTINF:-1 tvg-id="${series.id}" group-title="Demo Serien",${series.name}""")
        appendLine(series.url)
    }
}
