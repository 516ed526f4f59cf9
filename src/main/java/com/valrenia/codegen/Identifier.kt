/*
 * Contract for generated identifier facades that convert back to a ClientIdentifierValue.
 */
package com.valrenia.codegen

import com.valrenia.platform.engine.values.ClientIdentifierValue

interface Identifier {
    fun toClientIdentifierValue(): ClientIdentifierValue
}
