/*
 * Generates KotlinPoet type specs for each struct prototype, converting between typed fields and a
 * ClientStructValue. createStructFacade picks one of two shapes from the member list. A struct
 * with no members becomes an object. Otherwise it becomes a data class whose secondary constructor
 * reads fields out of a ClientStructValue. Its companion create builds one back. Every generated
 * piece walks members in the same order, so constructor parameters, call arguments and map entries
 * line up.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.StructProto
import com.valrenia.platform.engine.values.ClientStructValue
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.TypeVariableName

object StructFacadeGenerator {

    /**
     * The member Kotlin types are resolved once here and reused for the primary constructor and
     * properties. A struct with zero members yields an empty list and takes the object path.
     */
    fun createStructFacade(proto: StructProto): TypeSpec {
        val constructorParameters = proto.actualType.members.map {
            Pair(
                it.name,
                kotlinValueClassOf(it.type.resolved, it.type),
            )
        }

        return if (constructorParameters.isEmpty()) {
            createObjectFacade(proto)
        } else {
            createDataClassFacade(proto, constructorParameters)
        }
    }

    private fun createObjectFacade(proto: StructProto): TypeSpec {
        // The object's create takes no parameters and emits an empty mapOf(). That matches
        // toClientStructValue, which emits create() when there are no members.
        return objectBuilderCalled(proto.actualType.facadeSimpleName())
            .addSuperinterface(Struct::class)
            .addFunction(
                toClientStructValueFunction(proto),
            )
            .addProperty(
                prototypeIdPropertyFor(proto),
            )
            .addFunction(
                FunSpec.builder("create")
                    .addCode(
                        "return %T(%L, mapOf())",
                        ClientStructValue::class,
                        prototypeId,
                    )
                    .build(),
            )
            .build()
    }

    private fun createDataClassFacade(
        proto: StructProto,
        constructorParameters: List<Pair<String, TypeName>>,
    ): TypeSpec {
        // Each property is initialized from the constructor parameter of the same name, so
        // KotlinPoet emits it as a val in the primary constructor. The generated type's type
        // parameters come from the struct's template parameters.
        return typeBuilderCalled(
            proto.actualType.facadeSimpleName(),
            proto.actualType.typeParameters,
        )
            .addModifiers(KModifier.DATA)
            .primaryConstructor(primaryConstructorFunction(constructorParameters))
            .addFunction(constructorFunction(proto))
            .addSuperinterface(Struct::class)
            .addFunction(
                toClientStructValueFunction(proto),
            )
            .addType(companionObject(proto))
            .also { builder ->
                constructorParameters.forEach { (name: String, type: TypeName) ->
                    builder.addProperty(
                        PropertySpec.builder(name, type).initializer(name).build(),
                    )
                }
            }
            .build()
    }

    private fun primaryConstructorFunction(
        constructorParameters: List<Pair<String, TypeName>>,
    ): FunSpec {
        val fs = FunSpec.constructorBuilder()
        // Parameters are added in member order. The secondary constructor's this(...) call relies
        // on that order.
        constructorParameters.forEach { (name: String, type: TypeName) ->
            fs.addParameter(name, type)
        }

        return fs.build()
    }

    // Secondary constructor that reads each field from the ClientStructValue input
    private fun constructorFunction(s: StructProto): FunSpec {
        val arguments = commaSeparated(s.actualType.members) {
            // Only the second element of property's result is used, as the argument expression for
            // the lookup in input.value by field name. For a field "a" the looked-up expression is
            // input.value["a"].
            property(it.type.resolved, it.type, "$inputName.value[\"${it.name}\"]").second
        }

        // callThisConstructor delegates to the primary constructor, passing one converted argument
        // per member.
        return FunSpec.constructorBuilder()
            .addParameter(inputName, ClientStructValue::class)
            .callThisConstructor(arguments)
            .build()
    }

    /**
     * For members a and b this emits "return create(a, b)". In the data class that resolves to the
     * companion's create, and in the object to the object's own create.
     */
    private fun toClientStructValueFunction(s: StructProto): FunSpec {
        return FunSpec.builder("toClientStructValue")
            .addModifiers(KModifier.OVERRIDE)
            .addCode(
                CodeBlock.of(
                    "return create(%L)",
                    s.actualType.members.joinToString(", ") { it.name },
                ),
            )
            .build()
    }

    /**
     * Each map entry pairs the quoted field name with its converted value, for example "a" to
     * <conversion of a>. The · keeps KotlinPoet from wrapping between the name and "to".
     */
    private fun companionObject(s: StructProto): TypeSpec =
        commaSeparated(s.actualType.members) { f ->
            CodeBlock.of(
                "%S·to %L",
                f.name,
                clientValueConstructorFor(f.type.resolved, f.name),
            )
        }.let { arguments ->
            TypeSpec.companionObjectBuilder()
                .addFunction(
                    FunSpec.builder("create")
                        .addTypeVariables(
                            s.actualType.typeParameters.map {
                                // The companion create gets its own type variables by template
                                // name, so generic member types resolve inside it.
                                TypeVariableName(it.templateName)
                            },
                        )
                        .addCode("return %T(%L, mapOf(", ClientStructValue::class, prototypeId)
                        .addCode(arguments)
                        .addCode("))")
                        .apply {
                            // Parameters follow member order to match the positional arguments in
                            // toClientStructValue.
                            s.actualType.members.forEach {
                                addParameter(
                                    it.name,
                                    kotlinValueClassOf(it.type.resolved, it.type),
                                )
                            }
                        }
                        .build(),
                )
                .addProperty(prototypeIdPropertyFor(s))
                .build()
        }

    /**
     * The same name is used for the constructor parameter and in the field lookup strings, so they
     * stay consistent.
     */
    private val inputName = "input"
}
