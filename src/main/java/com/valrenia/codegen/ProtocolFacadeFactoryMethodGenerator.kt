/*
 * Generates, with KotlinPoet, a factory function that builds a client-side protocol facade and
 * gives every parameter a default value. Before anything is built, each non-meta member whose
 * resolved type is a union is checked: the union must not list itself, and walking through nested
 * unions and protocols must not form a cycle. Either failure throws. The generated body wraps the
 * arguments in a ClientProtocolState with version 1 and empty observers and signatures. The
 * parameter list and the fields map come from the same factoryMembersFor call, so they name the
 * same members in the same order.
 */
package com.valrenia.codegen

import com.valrenia.codegen.exceptions.CircularReferenceException
import com.valrenia.codegen.exceptions.SelfReferenceUnionException
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.MetaType
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.UnionType
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientProtocolState
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.asClassName
import java.time.Instant
import java.util.UUID

object ProtocolFacadeFactoryMethodGenerator {
    fun addProtocolFacadeFactoryMethod(
        proto: ProtocolProto,
        statesEnumProto: EnumProto,
    ): FunSpec {
        // Members whose resolved type is a MetaType are dropped here; createFieldsMap filters
        // again the same way, so the body's map keys match these parameters.
        val protocolFields = factoryMembersFor(proto)
        for (member in protocolFields) {
            preventSelfReferences(member)
            // Both checks run before any spec is built, so a bad member type throws instead of
            // producing code.
            preventCircularReference(member, proto)
        }
        val partyParameterSpec = partyParameter(proto.actualType.parties)
        return FunSpec
            .builder(facadeFactorySimpleName(proto.actualType))
            .apply {
                // The parameters come in a fixed order: id first, then one per field, then
                // parties, then state if the protocol has one.
                addParameter(idParameter())

                protocolFields.forEach { member ->
                    addParameter(toFactoryParameter(member))
                }

                addParameter(partyParameterSpec)

                // A state parameter exists only when the enum has variants; stateOrEmptyString
                // makes the same test, so the body never refers to an undeclared state.
                if (protocolHasState(statesEnumProto)) {
                    addParameter(stateParameter(proto, statesEnumProto))
                }
            }.returns(
                facadeName(proto.actualType),
            ).addStatement(
                """return·%T(
    %T(
        id = protocolUUID,
        created = %T.now(),
        prototypeId = %T.prototypeId,
        parties = parties,
        observers = mapOf(),
        currentState = %L,
        version = 1L,
        fields = %L,
        signatures = mapOf()
    )
)""",
                facadeName(proto.actualType),
                ClientProtocolState::class,
                Instant::class,
                facadeName(proto.actualType),
                stateOrEmptyString(statesEnumProto),
                createFieldsMap(proto),
            ).build()
    }

    /**
     * Because the default is generated code, each call that omits the id gets a fresh random UUID.
     */
    private fun idParameter(): ParameterSpec =
        ParameterSpec
            .builder("protocolUUID", UUID::class.asClassName())
            .defaultValue(CodeBlock.of("%T.randomUUID()", UUID::class.asClassName()))
            .build()

    private fun protocolHasState(statesEnumProto: EnumProto): Boolean = statesEnumProto.actualType.variants.isNotEmpty()

    private fun stateParameter(
        proto: ProtocolProto,
        statesEnumProto: EnumProto,
    ): ParameterSpec {
        // The default state is the first variant of the nested StatesEnum class of the generated
        // facade.
        val statesEnumClass = facadeName(proto.actualType).nestedClass("StatesEnum")
        return ParameterSpec
            .builder("state", statesEnumClass)
            .defaultValue(CodeBlock.of("%T.%L", statesEnumClass, statesEnumProto.actualType.variants.first()))
            .build()
    }

    // Protocols without states get an empty current state
    private fun stateOrEmptyString(statesEnumProto: EnumProto): String =
        if (protocolHasState(statesEnumProto)) "state.toString()" else "\"\""

    /**
     * For members a and b this yields mapOf( "a" to CodeGeneration.wrap(a), "b" to
     * CodeGeneration.wrap(b)), with one pair per line; with no members it yields an empty mapOf().
     */
    private fun createFieldsMap(proto: ProtocolProto): CodeBlock {
        val fields =
            factoryMembersFor(proto).joinToString(",\n") { member ->
                "\"${member.name}\" to CodeGeneration.wrap(${member.name})"
            }
        return CodeBlock.of("mapOf(\n%L)", fields)
    }

    /**
     * For parties ["seller"] the default is mapOf("seller" to ClientPartyValue("sellerUser")); the
     * · marks tell KotlinPoet not to wrap the line at those spaces.
     */
    private fun partyParameter(partyNames: List<String>): ParameterSpec {
        val partyValue =
            partyNames.joinToString(",\n") { partyName ->
                "\"$partyName\"·to·ClientPartyValue(\"${partyName}User\")"
            }
        return ParameterSpec
            .builder(
                "parties",
                Map::class.asClassName().parameterizedBy(String::class.asClassName(), ClientPartyValue::class.asClassName()),
            ).defaultValue(CodeBlock.of("mapOf(\n$partyValue)"))
            .build()
    }

    private fun toFactoryParameter(member: Member): ParameterSpec =
        ParameterSpec
            .builder(member.name, kotlinValueClassOf(member.type.resolved))
            .defaultValue(kotlinDefaultValueFor(member.type.resolved, member.name))
            .build()

    private fun preventSelfReferences(member: Member) {
        val type = member.type.resolved
        if (type is UnionType) {
            checkSelfReference(type)
        }
    }

    /**
     * This throws only when the union names itself directly; longer loops are left to the circular
     * check.
     */
    private fun checkSelfReference(type: UnionType) {
        val destination = type.types.map { it.resolved }
        if (destination.contains(type)) {
            throw SelfReferenceUnionException(type.name)
        }
    }

    private fun preventCircularReference(
        member: Member,
        proto: ProtocolProto,
    ) {
        val type = member.type.resolved
        if (type is UnionType) {
            // The set starts with the protocol's own type id, so a union that leads back to the
            // enclosing protocol counts as a cycle.
            val visitedTypes = mutableSetOf<String>(proto.actualType.typeId)
            checkCircularReference(type, visitedTypes, proto)
        }
    }

    // A type id that was already visited means the types form a cycle
    private fun checkCircularReference(
        type: Type,
        types: MutableSet<String>,
        proto: ProtocolProto,
    ) {
        // The set holds the types on the current path and each is removed on return, so a type
        // reached twice through different branches, without a true cycle, does not throw.
        if (!types.add(type.typeId)) {
            // The exception names the type that closed the loop and the id of the protocol being
            // generated.
            throw CircularReferenceException(type.name, proto.actualType.typeId)
        }

        when (type) {
            is UnionType -> checkUnionInnerTypes(type, types, proto)
        }
        types.remove(type.typeId)
    }

    private fun checkUnionInnerTypes(
        type: UnionType,
        types: MutableSet<String>,
        proto: ProtocolProto,
    ) {
        // Only protocol and union alternatives are followed. A nested protocol is recorded on the
        // path but not descended into, because only unions recurse.
        type.types
            .filter { it.resolved is ProtocolType || it.resolved is UnionType }
            .forEach { checkCircularReference(it.resolved, types, proto) }
    }

    private fun factoryMembersFor(proto: ProtocolProto) = filterNonMetaTypes(membersFor(proto))

    private fun filterNonMetaTypes(members: List<Member>) = members.filterNot { it.type.resolved is MetaType }
}
