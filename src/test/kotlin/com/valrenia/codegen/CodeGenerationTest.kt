/*
 * Checks that each plain kind of value, and nested lists, sets and maps, survives wrap followed by
 * unwrap unchanged. It also checks that unknown prototypes and unsupported values throw
 * IllegalArgumentException. The instance has no struct or identifier constructors and one enum
 * constructor, so only enums exercise the map lookup.
 */
package com.valrenia.codegen

import com.valrenia.platform.engine.values.ClientEnumValue
import com.valrenia.platform.engine.values.ClientListValue
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientTextValue
import com.valrenia.platform.engine.values.ClientValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime
import java.util.UUID

class CodeGenerationTest {
    /**
     * The enum constructor for /t/E returns the variant text itself, so an enum reads back as a
     * plain String such as "B".
     */
    private val generation = CodeGeneration(emptyMap(), emptyMap(), mapOf("/t/E" to { v: ClientEnumValue -> v.variant }))

    @Test
    fun `each kind of value comes back equal from wrap then unwrap`() {
        val values = listOf(
            "text", BigDecimal.TEN, true, Party("alice"), Amount(BigDecimal.ONE, "EUR"), Blob("data:,"),
            ProtocolReference(UUID.randomUUID(), "/t/P"), ZonedDateTime.now(), LocalDate.now(), Duration.ofSeconds(5),
            Period.ofDays(2), Unit, listOf("a", "b"), setOf(BigDecimal.ONE), linkedMapOf("k" to listOf(true)),
        )
        // Covers nesting: linkedMapOf("k" to listOf(true)) is wrapped as a map holding a list and
        // must come back equal.
        values.forEach { assertEquals(it, generation.unwrap(CodeGeneration.wrap(it))) }
        // Each element is wrapped by its own runtime type, so a mixed list gives a text value
        // followed by a number value.
        assertEquals(ClientListValue(listOf(ClientTextValue("a"), ClientNumberValue(BigDecimal.ONE))), CodeGeneration.wrap(listOf("a", BigDecimal.ONE)))
        assertEquals("B", generation.unwrap(ClientEnumValue("/t/E", "B")))
    }

    @Test
    fun `unknown prototypes and unsupported values are refused`() {
        assertThrows<IllegalArgumentException> { generation.unwrap(ClientEnumValue("/t/Other", "B")) }
        // An Int is not a BigDecimal, so wrap refuses it.
        assertThrows<IllegalArgumentException> { CodeGeneration.wrap(1) }
        // An anonymous ClientValue matches none of unwrap's cases and reaches the else branch.
        assertThrows<IllegalArgumentException> { generation.unwrap(object : ClientValue {}) }
    }
}
