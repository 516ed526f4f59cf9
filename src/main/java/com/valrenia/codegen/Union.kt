/*
 * Generated union types implement this to convert themselves into client values.
 */
package com.valrenia.codegen

import com.valrenia.platform.engine.values.ClientValue

interface Union {
    fun toClientUnionValue(): ClientValue
}
