/*
 * Builds the sealed `Guards` type for one protocol's proxy and returns it along with the GuardInfo
 * list it was built from. Assert ops are collected first from the constructor guard tree, then
 * from each action's guard tree in declaration order. The flat list is then grouped by location
 * name into sealed subclasses, each holding one object per assert.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.DispatchElement
import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.lang.Op
import com.valrenia.npl.lang.OpAssert
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.runtime.Errors
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.TypeSpec

/**
 * Generates a `Guards` sealed class, complete with all nested classes, for a Proxy class
 */
internal object GuardGenerator {

    fun create(protocolProto: ProtocolProto, actionProtos: List<ActionProto>): Pair<TypeSpec, List<GuardInfo>> {
        val superClassName = ClassName("", guards)

        // Constructor asserts are filed under the `create` location name and get ids from the
        // protocol type's name.
        val createGuards = extractGuards(
            protocolProto.guards,
            create,
            protocolProto,
            DispatchElement(protocolProto.type.name, ElementType.Constructor, null),
        )
        // Produce mapping from action type names to action protos
        val actionProtosMap = actionProtos.associate { it.type.name to it }
        // Each action's asserts go under its capitalized name, so an action `pay` yields a nested
        // class `Pay`.
        val actionGuards = protocolProto.type.actions.flatMap { action ->
            val className = action.name.capitalize()
            // An action with no matching proto stops generation with an IllegalStateException.
            val proto = actionProtosMap[action.type.name]
                ?: error("Missing proto for action ${action.type.name}")
            extractGuards(
                proto.guards,
                className,
                protocolProto,
                DispatchElement(proto.type.name, ElementType.Action, null),
            )
        }

        val allGuards = createGuards + actionGuards

        val guardTypeSpec = TypeSpec.classBuilder(guards)
            .addModifiers(KModifier.SEALED)
            .addSuperinterface(Guard::class)
            .addTypes(guardGroupBuilder(allGuards, superClassName))
            .build()

        return guardTypeSpec to allGuards
    }

    /**
     * groupBy keeps first-appearance order, so the constructor group comes before the action
     * groups.
     */
    private fun guardGroupBuilder(guards: List<GuardInfo>, superClassName: ClassName): List<TypeSpec> =
        guards.groupBy { it.actionName }
            .map { (actionName, guards) ->
                TypeSpec.classBuilder(actionName)
                    .addModifiers(KModifier.SEALED)
                    .superclass(superClassName).also { b ->
                        guards.forEach { b.addType(it.toType()) }
                    }.build()
            }

    /**
     * Indexes count only asserts and restart at zero on each call, so the third assert in an
     * action's tree gets index 2 whatever other ops come before it.
     */
    private fun extractGuards(
        op: Op,
        locationName: String,
        protocolProto: ProtocolProto,
        dispatchElement: DispatchElement,
    ): List<GuardInfo> = op
        .flattenTree()
        .filterIsInstance<OpAssert>()
        .mapIndexed { index, opAssert ->
            GuardInfo(
                index,
                Errors.guardId(dispatchElement.elementName, opAssert.snippet),
                opAssert.snippet,
                locationName,
                protocolProto,
            )
        }

    /**
     * Pre-order depth-first walk: a node comes before its children, and each child's subtree is
     * finished before the next child starts.
     */
    private fun Op.flattenTree(): List<Op> = listOf(this) + children().flatMap { it.flattenTree() }
}
