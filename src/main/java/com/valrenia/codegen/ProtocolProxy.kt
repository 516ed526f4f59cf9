/*
 * Holds one generated protocol type spec with its guard and requirement lists.
 */
package com.valrenia.codegen

import com.squareup.kotlinpoet.TypeSpec

data class ProtocolProxy(
    val typeSpecs: TypeSpec,
    val guards: List<RequireInfo>,
    val requirements: List<RequireInfo>,
)
