/*
 * Generates one data class per notification type that wraps a `ClientNotification`. The
 * constructor rejects any event whose name differs from the companion's `typeName` constant. An
 * inner `Arguments` class, created once per wrapper, exposes the notification's parameters as
 * typed properties read from the wrapped event.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.NotificationProto
import com.valrenia.platform.engine.values.ClientNotification
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec

/**
 * Generates a data class wrapping a `ClientNotification` event of a notification type
 */
internal object NotifyFacade {
    private const val constructorArgumentName = "event"
    private const val arguments = "arguments"
    private const val typeName = "typeName"

    /**
     * Generated data class wrapping one ClientNotification. The companion holds the notification type
     * name, and the `Arguments` inner class exposes typed parameters.
     */
    fun create(proto: NotificationProto): TypeSpec {
        val cb = proto.type.name.facadeName().simpleName.typeBuilderCalled()
            .addModifiers(KModifier.DATA)
            .addConstructor()

        cb.addType(companionObject(proto))
        val className = arguments.capitalize()
        cb.addType(innerClass(className, proto))
        // Because `Arguments` is inner, `Arguments()` here binds it to this wrapper, so its
        // properties can read `event`.
        cb.addProperty(PropertySpec.builder(arguments, ClassName.bestGuess(className)).initializer(CodeBlock.of("%L()", className)).build())
        return cb.build()
    }

    private fun TypeSpec.Builder.addConstructor(): TypeSpec.Builder {
        val wrapper = ClientNotification::class

        // `check` throws IllegalStateException at construction time when the event's name does not
        // equal `typeName`.
        val constructorFunction = FunSpec.constructorBuilder()
            .addParameter(constructorArgumentName, wrapper)
            .addStatement("check($constructorArgumentName.name == %L)·{ %S }", typeName, "Wrapper constructed with the wrong type name")
            .build()

        // Its initializer matches the constructor parameter name, so KotlinPoet emits it as a `val
        // event` in the primary constructor, which makes it part of the data class's equality.
        val constructorAsProperty = PropertySpec.builder(constructorArgumentName, wrapper).initializer("event").build()

        return primaryConstructor(constructorFunction).addProperty(constructorAsProperty)
    }

    private fun properties(proto: NotificationProto) = proto.type.function.parameters

    private fun innerClass(className: String, proto: NotificationProto): TypeSpec {
        val cb = TypeSpec.classBuilder(className).addModifiers(KModifier.INNER)
        // Each parameter's property gets the access path `event.arguments` and its position in the
        // parameter list.
        properties(proto).forEachIndexed { idx, (name, type) ->
            cb.addProperty(asPropertySpec(name, type.resolved, type, "$constructorArgumentName.$arguments", idx))
        }
        return cb.build()
    }

    private fun companionObject(proto: NotificationProto): TypeSpec {
        // The notification type's name becomes a compile-time string constant.
        val nameProperty = PropertySpec.builder(typeName, String::class).initializer(CodeBlock.of("%S", proto.type.name)).addModifiers(KModifier.CONST).build()
        return TypeSpec.companionObjectBuilder()
            .addProperty(nameProperty).build()
    }
}
