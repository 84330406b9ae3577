/*
 * Turns an XMLTV string into EpgProgramme entries. parse first builds a DOM with DTDs and external
 * entities turned off. It then maps each channel id to a display name. After that it walks the
 * programme elements and uses that map to label each entry. Timestamps go through parseDate, which
 * tries the offset patterns before the plain one. Malformed XML is not caught here and propagates
 * from parse to the caller.
 */
package de.jalnonor.app.data

import de.jalnonor.app.model.EpgProgramme
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory

/**
 * XMLTV-Parser (DOM). Liefert die EPG-Einträge nach Startzeit und Kanalname
 * sortiert; nicht parsbare Zeitstempel, unvollständige Einträge sowie Einträge
 * ohne Kanal-ID werden übersprungen.
 */
object XmltvParser {

    /** Harte Obergrenze für die Anzahl der Einträge. */
    private const val MAX_PROGRAMMES = 50_000

    /**
     * Tried in this order: offset after a space, offset attached, then no offset. The last is read
     * in the JVM default time zone.
     */
    private val datePatterns = listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmmssZ", "yyyyMMddHHmmss")

    fun parse(xml: String): List<EpgProgramme> {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // XXE härten: keine externen Entities/DTDs.
            isExpandEntityReferences = false
            // setFeature throws for a feature the parser does not know. The failure is dropped, so
            // parsing still proceeds with the other settings.
            runCatching {
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            runCatching {
                setFeature("http://xml.org/sax/features/external-general-entities", false)
            }
            runCatching {
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            }
        }
        val doc = factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))

        // A later channel element with the same id overwrites the earlier name.
        val channelNames = LinkedHashMap<String, String>()
        val channelNodes = doc.getElementsByTagName("channel")
        for (i in 0 until channelNodes.length) {
            val el = channelNodes.item(i) as? Element ?: continue
            val id = el.getAttribute("id").trim()
            if (id.isBlank()) continue
            val names = el.getElementsByTagName("display-name")
            var name = ""
            // Only the first non-blank display-name is kept. Channels without one are left out of
            // the map, so their entries fall back to the raw id.
            for (j in 0 until names.length) {
                val t = names.item(j)?.textContent?.trim().orEmpty()
                if (t.isNotBlank()) { name = t; break }
            }
            if (name.isNotBlank()) channelNames[id] = name
        }

        val programmes = ArrayList<EpgProgramme>()
        val progNodes = doc.getElementsByTagName("programme")
        for (i in 0 until progNodes.length) {
            // Checked before each node, so once 50,000 entries are accepted, every remaining
            // programme element is ignored.
            if (programmes.size >= MAX_PROGRAMMES) break
            val el = progNodes.item(i) as? Element ?: continue
            val channelId = el.getAttribute("channel").trim()
            if (channelId.isBlank()) continue
            val start = parseDate(el.getAttribute("start")) ?: continue
            val stop = parseDate(el.getAttribute("stop")) ?: continue
            // Drops zero-length and reversed time ranges.
            if (stop <= start) continue
            val title = childText(el, "title")
            if (title.isBlank()) continue
            val desc = childText(el, "desc")
            programmes += EpgProgramme(
                channelId = channelId,
                channelName = channelNames[channelId] ?: channelId,
                startMs = start,
                stopMs = stop,
                title = title,
                description = desc.ifBlank { null },
            )
        }

        // Entries starting at the same millisecond are ordered by channel name. Full ties keep
        // document order because the sort is stable.
        return programmes.sortedWith(compareBy({ it.startMs }, { it.channelName }))
    }

    private fun childText(parent: Element, tag: String): String {
        // Searches all descendants, not only direct children, and takes the first match in
        // document order.
        val nodes = parent.getElementsByTagName(tag)
        if (nodes.length == 0) return ""
        return nodes.item(0)?.textContent?.trim().orEmpty()
    }

    private fun parseDate(raw: String): Long? {
        val value = raw.trim()
        if (value.isBlank()) return null
        for (pattern in datePatterns) {
            val parsed = runCatching {
                // Non-lenient parsing rejects out-of-range fields such as hour 25 instead of
                // rolling them over. Any exception just moves on to the next pattern.
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value)
            }.getOrNull()
            if (parsed != null) return parsed.time
        }
        return null
    }
}
