/*
 * Generates one data class facade per identifier prototype. The facade wraps a UUID named value,
 * implements Identifier, and has a companion with the prototype id and a create factory. A
 * secondary constructor takes a ClientIdentifierValue and delegates to the primary constructor.
 * toClientIdentifierValue goes back through the companion's create, so both conversions pass
 * through the companion.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.TextType
import com.valrenia.platform.engine.values.ClientIdentifierValue
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import java.util.UUID

/**
 * Generates the code that supports the use of Identifiers inside protocols.
 */
object IdentifierFacadeGenerator {
    private const val identifierValue = "value"
    private const val clientIdentifierValue = "clientValue"
    /**
     * The string is emitted verbatim as a default value expression, so each generated call that
     * omits the UUID gets a fresh random one.
     */
    private const val defaultIdentifierId = "java.util.UUID.randomUUID()"

    fun create(proto: IdentifierProto): TypeSpec = createFacade(proto)

    private fun createFacade(proto: IdentifierProto): TypeSpec {
        return createDataClassFacade(proto)
    }

    private fun createDataClassFacade(proto: IdentifierProto): TypeSpec {
        val clsName = facadeSimpleName(proto.actualType)
        val cBuilder = typeBuilderCalled(clsName, emptyList())

        // The property's initializer names the same-named primary constructor parameter, so the
        // data class's equality and hashCode come from the wrapped UUID.
        val cb = cBuilder.addModifiers(KModifier.DATA)
            .addSuperinterface(Identifier::class)
            .addProperty(
                PropertySpec
                    .builder(identifierValue, UUID::class)
                    .initializer(identifierValue)
                    .build(),
            )
            .primaryConstructor(primaryConstructorFunction())
            .addFunction(constructorFunction())
            .addFunction(toClientIdentifierValueFunction())
            .addType(companionObject(proto))

        return cb.build()
    }

    private fun primaryConstructorFunction() = FunSpec
        .constructorBuilder()
        .addParameter(
            ParameterSpec.builder(identifierValue, UUID::class)
                .defaultValue(defaultIdentifierId)
                .build(),
        )
        .build()

    /**
     * The delegating call passes the second element of property's result as the single argument to
     * the primary constructor.
     */
    private fun constructorFunction() = FunSpec
        .constructorBuilder()
        .addParameter(clientIdentifierValue, ClientIdentifierValue::class)
        .callThisConstructor(
            property(TextType, null, clientIdentifierValue, false).second,
        )
        .build()

    /**
     * The generated body calls the companion's create with the wrapped UUID, so the result is
     * tagged with the prototype id.
     */
    private fun toClientIdentifierValueFunction() = FunSpec.builder("toClientIdentifierValue")
        .addModifiers(KModifier.OVERRIDE)
        .addCode(CodeBlock.of("return create($identifierValue)"))
        .build()

    private fun companionObject(proto: IdentifierProto) = TypeSpec.companionObjectBuilder()
        .addProperty(prototypeIdPropertyFor(proto))
        .addFunction(createFunction())
        .build()

    /**
     * Emits create(value: UUID = random) returning ClientIdentifierValue(prototypeId, value), so
     * create() with no argument yields a new random identifier.
     */
    private fun createFunction(): FunSpec {
        val identifierForResultCreation = "value"
        return FunSpec.builder("create")
            .addParameter(
                ParameterSpec.builder(identifierForResultCreation, UUID::class)
                    .defaultValue(defaultIdentifierId)
                    .build(),
            )
            .addCode(
                "return %T(%L, $identifierForResultCreation)",
                ClientIdentifierValue::class,
                prototypeId,
            )
            .build()
    }
}
