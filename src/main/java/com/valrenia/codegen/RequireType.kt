package com.valrenia.codegen

import com.squareup.kotlinpoet.TypeSpec

/**
 * A top level [TypeSpec] for this [RequireKind], that contains all found requirements
 * of a certain [RequireKind].
 *
 * @param type a [TypeSpec] to compose
 * @param statements A list of all [RequireInfo] implementations that were found
 */
data class RequireType(val type: TypeSpec, val statements: List<RequireInfo>)
