/*
 * Contract for generated enums that convert a constant back to a ClientEnumValue.
 */
package com.valrenia.codegen

import com.valrenia.platform.engine.values.ClientEnumValue

interface NplEnum {
    fun toClientEnumValue(): ClientEnumValue
}
