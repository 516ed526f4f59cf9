package com.valrenia.codegen

import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName

/**
 * Generate a `resolver` object (given the name `assertion` `Resolver`) for a given [RequireKind].
 *
 * Given a specific ID, the generated object resolves the matching assertion type.
 *
 * ## Example object, when generating for `Require` assertions:
 *
 * ```kotlin
 * object RequireResolver {
 *   private val idRequireMap: Map<String, Require> = mapOf(
 *     "unique-identifier-1" to Assertion1,
 *     "unique-identifier-2" to Assertion2,
 *     ...
 *   )
 *
 *   fun fromId(id: String) = idRequireMap[id]
 * }
 * ```
 */
class RequireResolver(private val assertion: RequireKind) {
    /**
     * The generated body refers to the property named in fromIdMap, so both names must keep the
     * same "id" + keyword + "Map" pattern. An unknown id makes the generated function return null.
     */
    private val fromIdFunction =
        FunSpec.builder("fromId").addParameter("id", String::class).addCode(CodeBlock.of("return id${assertion.keyword}Map[id]")).build()

    /**
     * Generate the [TypeSpec] of the resolver object.
     */
    fun create(requirements: List<RequireInfo>): TypeSpec {
        val map = fromIdMap(requirements)

        val type = TypeSpec.objectBuilder("${assertion.keyword}Resolver").addProperty(map).addFunction(fromIdFunction)
        // Only GUARD gets the deprecation annotation, pointing users to RequireResolver.
        if (assertion == RequireKind.GUARD) {
            type.addAnnotation(
                createDeprecatedAnnotation(
                    "GuardResolver is deprecated. Use RequireResolver instead.",
                    ReplaceWith("RequireResolver", ""),
                ),
            )
        }

        return type.build()
    }

    private fun fromIdMap(requirements: List<RequireInfo>): PropertySpec {
        // In KotlinPoet "·" is a space that is never wrapped, so each "id to Class" pair stays on
        // one line. If two requirements share an id, the generated mapOf keeps only the last one.
        val mapBody = requirements.commaSeparated { requirement ->
            CodeBlock.of("%S·to·%T", requirement.id, requirement.fullyQualifiedClassName)
        }

        val mapType = Map::class.asClassName()
        return PropertySpec.builder(
            "id${assertion.keyword}Map",
            mapType.parameterizedBy(
                String::class.asTypeName(),
                Require::class.asTypeName(),
            ),
            KModifier.PRIVATE,
        ).initializer(CodeBlock.builder().add("mapOf(").add(mapBody).add(")").build()).build()
    }

    private fun createDeprecatedAnnotation(
        message: String,
        replaceWith: ReplaceWith,
        level: DeprecationLevel = DeprecationLevel.WARNING,
    ) = AnnotationSpec.get(Deprecated(message, replaceWith, level))
}
