/*
 * Pairs a protocol's UUID with an optional type name.
 */
package com.valrenia.codegen

import java.util.UUID

data class ProtocolReference(
    val id: UUID,
    val typeName: String?,
)
