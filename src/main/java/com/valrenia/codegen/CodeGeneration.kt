/*
 * Converts between engine client values and the plain Kotlin values that generated code works
 * with, in both directions. unwrap walks a ClientValue recursively. Structs, identifiers and enums
 * go to constructors looked up by prototype id in the three maps; every other kind becomes a
 * library type or one of Party, Amount, Blob and ProtocolReference. wrap lives in the companion
 * and needs no maps, because generated structs, identifiers, enums and unions convert themselves
 * and collections are wrapped element by element. A wrapped struct, identifier or enum reads back
 * only if its prototype id is in the matching map.
 */
package com.valrenia.codegen

import com.valrenia.platform.engine.values.ClientAmountValue
import com.valrenia.platform.engine.values.ClientBlobValue
import com.valrenia.platform.engine.values.ClientBooleanValue
import com.valrenia.platform.engine.values.ClientDateTimeValue
import com.valrenia.platform.engine.values.ClientDurationValue
import com.valrenia.platform.engine.values.ClientEnumValue
import com.valrenia.platform.engine.values.ClientIdentifierValue
import com.valrenia.platform.engine.values.ClientListValue
import com.valrenia.platform.engine.values.ClientLocalDateValue
import com.valrenia.platform.engine.values.ClientMapValue
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientPeriodValue
import com.valrenia.platform.engine.values.ClientProtocolReferenceValue
import com.valrenia.platform.engine.values.ClientSetValue
import com.valrenia.platform.engine.values.ClientStructValue
import com.valrenia.platform.engine.values.ClientTextValue
import com.valrenia.platform.engine.values.ClientUnitValue
import com.valrenia.platform.engine.values.ClientValue
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime

/**
 * Converts client values to the Kotlin values of the generated code and back. Structs, identifiers
 * and enums are built by the generated constructors in the maps, keyed by prototype id. Generated
 * code gets a copy of this file, so it uses nothing of the generators.
 */
class CodeGeneration(
    private val structMap: Map<String, (ClientStructValue) -> Any>,
    private val identifierMap: Map<String, (ClientIdentifierValue) -> Any>,
    private val enumMap: Map<String, (ClientEnumValue) -> Any>,
) {
    /**
     * Recurses into lists, sets and maps, so a list of structs needs each struct's prototype id in
     * structMap. Sets are rebuilt after conversion, so elements that convert to equal values
     * collapse into one. Maps go into a LinkedHashMap and keep their entry order. An amount's unit
     * comes from prototypeId, mirroring wrap, which passes unit first. Any other ClientValue
     * subtype, unions included, throws IllegalArgumentException.
     */
    fun unwrap(value: ClientValue): Any? =
        when (value) {
            is ClientStructValue -> constructorFor(structMap, value.prototypeId)(value)
            is ClientIdentifierValue -> constructorFor(identifierMap, value.prototypeId)(value)
            is ClientEnumValue -> constructorFor(enumMap, value.prototypeId)(value)
            is ClientListValue<*> -> value.value.map { unwrap(it) }
            is ClientSetValue<*> -> value.value.map { unwrap(it) }.toSet()
            is ClientMapValue<*, *> -> value.value.entries.associateTo(LinkedHashMap()) { (k, v) -> unwrap(k) to unwrap(v) }
            is ClientTextValue -> value.value
            is ClientNumberValue -> value.value
            is ClientBooleanValue -> value.value
            is ClientPartyValue -> Party(value.entity, value.access)
            is ClientAmountValue -> Amount(value.value, value.prototypeId)
            is ClientBlobValue -> Blob(value.value)
            is ClientProtocolReferenceValue -> ProtocolReference(value.value, value.typeName)
            is ClientDateTimeValue -> value.value
            is ClientLocalDateValue -> value.value
            is ClientDurationValue -> value.value
            is ClientPeriodValue -> value.value
            is ClientUnitValue -> Unit
            else -> throw IllegalArgumentException("Unsupported client value $value")
        }

    /**
     * A missing id throws IllegalArgumentException that names it, e.g. "Unknown prototype
     * /t/Other".
     */
    private fun <V> constructorFor(map: Map<String, (V) -> Any>, prototypeId: String): (V) -> Any =
        map[prototypeId] ?: throw IllegalArgumentException("Unknown prototype $prototypeId")

    /**
     * Being in the companion, wrap can be called without maps, as generated proxies do with
     * CodeGeneration.wrap(n).
     */
    companion object {
        // Only BigDecimal is taken as a number, so wrap(1) with an Int falls to the else branch
        // and throws. A null matches no is check and also throws, as "Unsupported value null".
        // Generated types are checked before List, Set and Map, so a generated class that also
        // implements a collection interface is wrapped as itself.
        fun wrap(value: Any?): ClientValue =
            when (value) {
                is Struct -> value.toClientStructValue()
                is Identifier -> value.toClientIdentifierValue()
                is NplEnum -> value.toClientEnumValue()
                is Union -> value.toClientUnionValue()
                is List<*> -> ClientListValue(value.map { wrap(it) })
                is Set<*> -> ClientSetValue(value.map { wrap(it) }.toSet())
                is Map<*, *> -> ClientMapValue(value.entries.associateTo(LinkedHashMap()) { (k, v) -> wrap(k) to wrap(v) })
                is String -> ClientTextValue(value)
                is BigDecimal -> ClientNumberValue(value)
                is Boolean -> ClientBooleanValue(value)
                is Party -> ClientPartyValue(value.entity, value.access)
                is Amount -> ClientAmountValue(value.unit, value.amount)
                is Blob -> ClientBlobValue(value.contents)
                is ProtocolReference -> ClientProtocolReferenceValue(value.id, value.typeName)
                is ZonedDateTime -> ClientDateTimeValue(value)
                is LocalDate -> ClientLocalDateValue(value)
                is Duration -> ClientDurationValue(value)
                is Period -> ClientPeriodValue(value)
                is Unit -> ClientUnitValue
                else -> throw IllegalArgumentException("Unsupported value $value")
            }
    }
}
