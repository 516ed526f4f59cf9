/*
 * Generates a data class facade around a ClientNotification. The primary constructor keeps the
 * event and checks that its name equals the companion's const typeName, which is the prototype's
 * name. An inner Arguments class exposes one property per notification parameter, built from
 * event.arguments and the parameter's position. The outer class holds an instance of it under
 * arguments. Because Arguments is inner, its properties can reach the enclosing event.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.Parameter
import com.valrenia.platform.engine.values.ClientNotification
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec

/**
 * Construct a Facade for an NPL notification
 */
object NotificationFacade {
    private const val constructorArgumentName = "event"
    private const val arguments = "arguments"
    private const val typeName = "typeName"

    fun create(proto: NotificationProto): TypeSpec {
        val clsName = facadeSimpleName(proto.actualType)
        val cBuilder = typeBuilderCalled(clsName)
        val cb = addConstructor(cBuilder.addModifiers(KModifier.DATA))
        cb.addType(companionObject(proto))
        // Turns "arguments" into "Arguments". The same name is used for the inner class, for the
        // property's type through bestGuess and for its initializer call, so all three stay in
        // agreement.
        val className = arguments.capitalize()
        cb.addType(innerClass(className, proto))
        cb.addProperty(
            PropertySpec.builder(
                arguments,
                ClassName.bestGuess(className),
            ).initializer(
                CodeBlock.of("%L()", className),
            ).build(),
        )
        return cb.build()
    }

    /**
     * The generated check throws IllegalStateException with the given message when the event's
     * name differs from typeName, so construction fails for any other notification.
     */
    private fun addConstructor(typeSpec: TypeSpec.Builder) = typeSpec
        .primaryConstructor(
            FunSpec.constructorBuilder()
                .addParameter(constructorArgumentName, ClientNotification::class)
                .addStatement(
                    "check(event.name == %L)·{ %S }",
                    typeName,
                    "Wrapper constructed with the wrong type name",
                )
                .build(),
        )
        .addProperty(
            PropertySpec
                .builder(constructorArgumentName, ClientNotification::class)
                .initializer(constructorArgumentName)
                .build(),
        )

    private fun properties(proto: NotificationProto): List<Parameter> = proto.actualType.function.parameters

    private fun innerClass(className: String, proto: NotificationProto): TypeSpec {
        val cb = TypeSpec
            .classBuilder(className)
            .addModifiers(KModifier.INNER)

        // Each parameter is destructured into name and type. Its index idx goes along with the
        // expression event.arguments, which ties each property to the parameter order in the
        // prototype.
        properties(proto).forEachIndexed { idx, (name, type) ->
            cb.addProperty(asPropertySpec(name, type.resolved, type, "event.$arguments", idx))
        }
        return cb.build()
    }

    /**
     * A const property needs a compile-time String, which %S provides as a quoted literal of the
     * prototype's name.
     */
    private fun companionObject(proto: NotificationProto): TypeSpec = TypeSpec
        .companionObjectBuilder()
        .addProperty(
            PropertySpec
                .builder(typeName, String::class)
                .initializer(CodeBlock.of("%S", proto.actualType.name))
                .addModifiers(KModifier.CONST)
                .build(),
        )
        .build()
}
