/*
 * Generates, with KotlinPoet, a data class that wraps one ClientProtocolState for a given protocol
 * prototype. createProtocolFacade drives the build on a single type builder: a constructor that
 * keeps and checks the state, id and observers properties, a companion holding the prototype id
 * constant, inner Parties and Fields classes whose properties read from that state, and nested
 * enum types. The state enums and the state properties are added only when the protocol declares
 * at least one state, while the party id enum is always added. Every generated property is
 * computed in an initializer, so its lookups and checks run when a facade instance is constructed.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.MetaTypeRef
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.naming.DerivedTypeNameUtils
import com.valrenia.platform.engine.values.ClientProtocolState
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy

object ProtocolFacadeGenerator {
    /**
     * These names are used both for the generated properties and for the paths read from the
     * wrapped state, and their capitalized forms name the inner classes, e.g. "parties" gives
     * property parties, class Parties and path state.parties.
     */
    private const val parties = "parties"
    private const val fields = "fields"
    private const val constructorArgumentName = "state"

    fun createProtocolFacade(
        proto: ProtocolProto,
        statesEnumProto: EnumProto,
        partyIdEnumProto: EnumProto,
    ): TypeSpec {
        val name: ClassName = facadeName(proto.actualType)

        val typeBuilder = typeBuilderCalled(name.simpleName)

        // addConstructor returns the same builder it was given, so every later addition goes to
        // the data class that already holds the constructor.
        val cb = addConstructor(typeBuilder.addModifiers(KModifier.DATA))

        cb.addProperty(idProperty())
        cb.addProperty(observerProperty())
        cb.addType(companionObject(proto))

        val partiesClassName = parties.capitalize()
        cb.addType(innerClass(partiesClassName, partiesAsProperties(proto)))
        cb.addProperty(innerClassAsProperty(parties, partiesClassName))

        val fieldsClassName = fields.capitalize()
        cb.addType(innerClass(fieldsClassName, fieldsAsProperties(proto)))
        cb.addProperty(innerClassAsProperty(fields, fieldsClassName))

        // The deprecated State enum and currentState property are emitted alongside the derived
        // states enum and activeState, so both forms exist on stateful facades.
        if (hasStateTransitions(proto)) {
            addDeprecatedStates(cb, proto, name)
            addDerivedEnumType(cb, statesEnumProto)
            addActiveStateProperty(cb, name)
        }

        addDerivedEnumType(cb, partyIdEnumProto)

        return cb.build()
    }

    /**
     * The "%L()" initializer constructs the inner class from inside the facade, which supplies the
     * outer instance the inner class needs.
     */
    private fun innerClassAsProperty(propertyName: String, className: String): PropertySpec =
        PropertySpec.builder(propertyName, ClassName.bestGuess(className))
            .initializer("%L()", className)
            .build()

    /**
     * INNER lets the generated properties reach the outer facade's state property.
     */
    private fun innerClass(className: String, properties: List<PropertySpec>): TypeSpec =
        TypeSpec.classBuilder(className)
            .addModifiers(KModifier.INNER)
            .addProperties(properties)
            .build()

    private fun partiesAsProperties(proto: ProtocolProto): List<PropertySpec> {
        return proto.actualType.parties.map {
            asPropertySpec(it, PartyType, null, "state.$parties")
        }
    }

    private fun fieldsAsProperties(proto: ProtocolProto): List<PropertySpec> {
        // Members typed by MetaTypeRef get no property; every other member keeps both its resolved
        // type and its original type reference.
        return membersFor(proto)
            .filterNot { it.type is MetaTypeRef }
            .map { m ->
                asPropertySpec(
                    m.name,
                    m.type.resolved,
                    m.type,
                    "state.$fields",
                )
            }
    }

    private fun addConstructor(typeBuilder: TypeSpec.Builder): TypeSpec.Builder {
        val constructorFunction = FunSpec.constructorBuilder()
            .addParameter(constructorArgumentName, ClientProtocolState::class)
            .addStatement("check(state.$typeName == %L)·{ %S }", typeName, "Wrapper constructed with the wrong type name")
            .build()

        // A property initialized from the constructor parameter of the same name becomes a val of
        // the primary constructor, which gives the data class its one constructor property.
        val constructorAsProperty = PropertySpec.builder(constructorArgumentName, ClientProtocolState::class)
            .initializer(constructorArgumentName)
            .build()

        return typeBuilder
            .primaryConstructor(constructorFunction)
            .addProperty(constructorAsProperty)
    }

    private fun idProperty(): PropertySpec {
        return PropertySpec.builder("id", ProtocolReference::class)
            .initializer("%T(state.id, state.prototypeId)", ProtocolReference::class)
            .build()
    }

    private fun observerProperty(): PropertySpec {
        val type = Map::class.asClassName()
            .parameterizedBy(String::class.asTypeName(), Party::class.asTypeName())
        return PropertySpec.builder("observers", type)
            .initializer("state.observers.mapValues·{ (_, v) -> %T(v.entity, v.access) }", Party::class.asTypeName())
            .build()
    }

    private fun hasStateTransitions(cp: ProtocolProto) =
        (cp.actualType.states.resolved as StatesType).values.isNotEmpty()

    private fun addActiveStateProperty(typeBuilder: TypeSpec.Builder, name: ClassName) {
        val property =
            PropertySpec.builder("activeState", name.nestedClass("StatesEnum"))
                .initializer(
                    "state.currentState?.let·{ StatesEnum.valueOf(it) } " +
                        "?: throw IllegalStateException(\"Missing current state.\")",
                )
                .build()

        typeBuilder.addProperty(property)
    }

    private fun createDeprecatedAnnotation(
        message: String,
        replaceWith: ReplaceWith,
        level: DeprecationLevel = DeprecationLevel.WARNING,
    ): AnnotationSpec {
        // Builds the annotation spec from a real Deprecated instance, so the message, replacement
        // and level carry over.
        return AnnotationSpec.get(Deprecated(message, replaceWith, level))
    }

    private fun addDerivedEnumType(
        typeBuilder: TypeSpec.Builder,
        proto: EnumProto,
    ) {
        val enumType = proto.actualType
        // The enum is named from the type id, and repeated variants collapse through toSet.
        val type = EnumGenerator.createEnum(
            DerivedTypeNameUtils.innerTypeName(enumType.typeId),
            enumType.variants.toSet(),
            enumType.typeId,
        )
        typeBuilder.addType(type)
    }

    private fun addDeprecatedStates(
        typeBuilder: TypeSpec.Builder,
        proto: ProtocolProto,
        name: ClassName,
    ) {
        val enumType = buildDeprecatedStatesEnum(proto)
        typeBuilder.addType(enumType)

        val property = buildDeprecatedCurrentStateProperty(name)
        typeBuilder.addProperty(property)
    }

    private fun buildDeprecatedStatesEnum(proto: ProtocolProto): TypeSpec {
        val typeName = proto.actualType.simpleName()
        // One constant per declared state, in declaration order and under the state's own name.
        return TypeSpec.enumBuilder("State")
            .addAnnotation(
                createDeprecatedAnnotation(
                    message = "The class enum State is deprecated. Use `$typeName.States` instead.",
                    replaceWith = ReplaceWith("$typeName.States", ""),
                ),
            )
            .apply {
                (proto.actualType.states.resolved as StatesType).values.forEach { value ->
                    addEnumConstant(value.name)
                }
            }
            .build()
    }

    private fun buildDeprecatedCurrentStateProperty(containingClass: ClassName): PropertySpec {
        return PropertySpec.builder("currentState", containingClass.nestedClass("State"))
            .initializer(
                "state.currentState?.let·{ State.valueOf(it) } " +
                    "?: throw IllegalStateException(\"Missing current state.\")",
            )
            .addAnnotation(
                createDeprecatedAnnotation(
                    message = "The field currentState is deprecated. Use `activeState` instead.",
                    replaceWith = ReplaceWith("activeState", ""),
                ),
            )
            .build()
    }

    private fun companionObject(cp: ProtocolProto): TypeSpec =
        TypeSpec.companionObjectBuilder()
            .addProperty(prototypeIdPropertyFor(cp))
            .build()

    /**
     * Emits, for a protocol named "Iou", const val prototypeId: String = "Iou" in the companion.
     */
    private fun prototypeIdPropertyFor(
        cp: ProtocolProto,
    ) = PropertySpec.builder(typeName, String::class, KModifier.CONST)
        .initializer("\"${cp.actualType.name}\"")
        .build()

    const val typeName = "prototypeId"
}
