/*
 * Lets an implementing type turn itself into a ClientStructValue.
 */
package com.valrenia.codegen

import com.valrenia.platform.engine.values.ClientStructValue

interface Struct {
    fun toClientStructValue(): ClientStructValue
}
