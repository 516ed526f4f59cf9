/*
 * Builds KotlinPoet enum types from enum prototypes. Each distinct variant becomes a constant, and
 * the enum implements NplEnum. A companion holds the prototype id property and two create
 * factories: create(variant) wraps a string into a ClientEnumValue, and create(clientValue) maps
 * back to a constant through valueOf. Both directions meet at the variant name.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.EnumProto
import com.valrenia.platform.engine.values.ClientEnumValue
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.TypeSpec

object EnumGenerator {
    fun createEnum(enumProto: EnumProto): TypeSpec {
        // toSet drops duplicate variants and keeps their first-seen order.
        return createEnum(enumProto.actualType.name, enumProto.actualType.variants.toSet(), enumProto.actualType.typeId)
    }

    @Suppress("SpreadOperator")
    fun createEnum(name: String, variants: Set<String>, prototypeId: String): TypeSpec {
        val className = enumName(name)
        val enumBuilder = TypeSpec.enumBuilder(className)
        // Constants are added in the set's iteration order, which for the toSet result above is
        // the first-seen order of the prototype's variants.
        variants.forEach { enumBuilder.addEnumConstant(it) }
        return enumBuilder
            .addSuperinterface(NplEnum::class)
            .addFunction(toClientEnumValueFunction())
            .addType(companion(prototypeId))
            .build()
    }

    /**
     * prototypeId goes in through %L, so it names the companion property rather than a string.
     */
    private fun toClientEnumValueFunction() = FunSpec.builder("toClientEnumValue")
        .addModifiers(KModifier.OVERRIDE)
        .addCode(
            CodeBlock.of(
                "return %T(%L, this.name)",
                ClientEnumValue::class,
                prototypeId,
            ),
        )
        .build()

    private fun companion(prototypeId: String) = TypeSpec.companionObjectBuilder()
        .addFunction(createFromVariant())
        .addFunction(createFromClientValue())
        .addProperty(prototypeIdPropertyFor(prototypeId))
        .build()

    private fun createFromVariant() = FunSpec.builder("create")
        .addParameter("variant", String::class)
        .addCode("return %T(%L, variant)", ClientEnumValue::class, prototypeId)
        .build()

    /**
     * In the generated code, valueOf throws IllegalArgumentException when the client value's
     * variant has no matching constant.
     */
    private fun createFromClientValue() = FunSpec.builder("create")
        .addParameter("clientValue", ClientEnumValue::class)
        .addCode("return valueOf(clientValue.variant)")
        .build()
}
