/*
 * Emits a `GuardResolver` object whose private map links each guard id to its generated guard
 * object, looked up through `fromId`.
 */
package com.valrenia.codegen

import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName

/**
 * Generates a `GuardResolver` singleton object that maps guard ids to guard objects
 */
internal object GuardResolver {

    fun create(guards: List<GuardInfo>): TypeSpec = TypeSpec.objectBuilder("GuardResolver")
        .addProperty(fromIdMap(guards))
        .addFunction(fromIdFunction)
        .build()

    private fun fromIdMap(guards: List<GuardInfo>): PropertySpec =
        PropertySpec.builder(
            "idGuardMap",
            Map::class.asClassName().parameterizedBy(String::class.asTypeName(), Guard::class.asTypeName()),
            KModifier.PRIVATE,
        )
            .initializer(CodeBlock.builder()
                .add("mapOf(")
                .add(guards.commaSeparated {
                    // `%S` emits the id as a quoted string literal and `%T` the guard class name,
                    // while `·` keeps `to` from being split by line wrapping.
                    CodeBlock.of("%S·to·%T", it.id, it.fullyQualifiedClassName)
                })
                .add(")").build()).build()

    /**
     * The generated map lookup returns null for an unknown id, and with duplicate ids `mapOf`
     * keeps the last entry.
     */
    private val fromIdFunction: FunSpec =
        FunSpec.builder("fromId")
            .addParameter("id", String::class)
            .addCode(CodeBlock.of("return idGuardMap[id]"))
            .build()
}
