// Stand-in for the engine's client values: what the engine sends and takes for the values,
// protocols and notifications of the language.
package com.valrenia.platform.engine.values

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime
import java.util.UUID

interface ClientValue

data class ClientTextValue(val value: String) : ClientValue

data class ClientNumberValue(val value: BigDecimal) : ClientValue

data class ClientBooleanValue(val value: Boolean) : ClientValue

data class ClientDateTimeValue(val value: ZonedDateTime) : ClientValue

data class ClientLocalDateValue(val value: LocalDate) : ClientValue

data class ClientDurationValue(val value: Duration) : ClientValue

data class ClientPeriodValue(val value: Period) : ClientValue

data class ClientBlobValue(val value: String) : ClientValue

object ClientUnitValue : ClientValue

data class ClientPartyValue(val entity: Map<String, Set<String>>, val access: Map<String, Set<String>>) : ClientValue {
    /** A party with a single "party" entity claim. */
    constructor(party: String) : this(mapOf("party" to setOf(party)), emptyMap())
}

/** An amount of the symbol named by prototypeId. */
data class ClientAmountValue(val prototypeId: String, val value: BigDecimal) : ClientValue

data class ClientProtocolReferenceValue(val value: UUID, val typeName: String? = null) : ClientValue

data class ClientStructValue(val prototypeId: String, val value: Map<String, ClientValue>) : ClientValue

data class ClientIdentifierValue(val prototypeId: String, val value: UUID) : ClientValue

data class ClientEnumValue(val prototypeId: String, val variant: String) : ClientValue

data class ClientListValue<T : ClientValue>(val value: List<T>) : ClientValue

data class ClientSetValue<T : ClientValue>(val value: Set<T>) : ClientValue

data class ClientMapValue<K : ClientValue, V : ClientValue>(val value: Map<K, V>) : ClientValue

data class ClientProtocolState(
    val id: UUID,
    val created: Instant,
    val prototypeId: String,
    val parties: Map<String, ClientPartyValue>,
    val observers: Map<String, ClientPartyValue>,
    val currentState: String?,
    val version: Long,
    val fields: Map<String, ClientValue>,
    val signatures: Map<String, Instant>,
)

data class ClientNotification(val name: String, val arguments: List<ClientValue>)
