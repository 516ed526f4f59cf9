/*
 * Builds a KotlinPoet sealed class that lists the requirements of one protocol. It collects the
 * assert ops found in the protocol initializer and in each action's updates op. It also collects
 * asserts from the functions those ops create, whether they do so directly or through other
 * functions. Each assert becomes a RequireInfo, and the infos are grouped by location into nested
 * sealed classes that extend the outer class. For the GUARD kind, both levels get a deprecation
 * annotation that points to Requirements. The built spec and the flat info list are returned
 * together.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.DispatchElement
import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.Op
import com.valrenia.npl.lang.OpAssert
import com.valrenia.npl.lang.OpChunk
import com.valrenia.npl.lang.OpCreateFunction
import com.valrenia.npl.lang.OpLoadProto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.runtime.Errors
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.TypeSpec
import java.util.Locale

class RequireTypeGenerator(private val assertion: RequireKind) {

    fun create(protocolProto: ProtocolProto, actionProtos: List<ActionProto>, functionProtos: List<FunctionProto>): RequireType {
        val superClassName = ClassName("", assertion.pluralizedKeyword)

        // Keys are typeIds, so later lookups match a loaded proto's ref name against typeId, not
        // against the function name.
        val allKnownFunctionProtos = functionProtos.associateBy { it.actualType.typeId }
        val initRequireFunctions = getAllRequireFunctions(protocolProto.initializer, allKnownFunctionProtos)

        val createRequirements = extractRequirements(
            protocolProto.requirements,
            initRequireFunctions,
            create,
            protocolProto,
            DispatchElement(protocolProto.actualType.name, ElementType.Constructor, null),
        )
        val actionProtosMap = actionProtos.associateBy { it.actualType.name }
        val actionRequirements = protocolProto.actualType.actions.flatMap { action ->
            val actionClassName = action.name.replaceFirstChar {
                // Only a lowercase first character is changed, using the default locale; for
                // example "pay" becomes "Pay".
                if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
            }
            // Actions are matched to protos by resolved type name, and an unmatched action aborts
            // generation.
            val proto = actionProtosMap[action.type.resolved.name] ?: error("Missing proto for action ${action.type.name}")
            val actionRequireFunctionProtos = getAllRequireFunctions(proto.updates, allKnownFunctionProtos)
            extractRequirements(
                proto.updates,
                actionRequireFunctionProtos,
                actionClassName,
                protocolProto,
                DispatchElement(proto.actualType.name, ElementType.Action, null),
            )
        }

        // The creation requirements come first, so their group precedes the action groups in the
        // generated class.
        val allRequirements = createRequirements + actionRequirements
        val requireTypeSpec = TypeSpec.classBuilder(assertion.pluralizedKeyword)
            .addModifiers(KModifier.SEALED)
            .addSuperinterface(Require::class.java)
            .addTypes(
                requireGroupBuilder(
                    allRequirements,
                    superClassName,
                    assertion.pluralizedKeyword,
                ),
            )
        if (assertion == RequireKind.GUARD) {
            val message = "${assertion.pluralizedKeyword} is deprecated. Use `Requirements` instead."
            requireTypeSpec.addAnnotation(createDeprecatedAnnotation(message, ReplaceWith("Requirements", "")))
        }
        return RequireType(requireTypeSpec.build(), allRequirements)
    }

    private fun requireGroupBuilder(requirements: List<RequireInfo>, superClassName: ClassName, className: String): List<TypeSpec> {
        // groupBy keeps the order of first appearance, and infos that share an actionName end up
        // in one nested class.
        return requirements.groupBy { it.actionName }.map { (location, requirements) ->
            TypeSpec.classBuilder(location)
                .addModifiers(KModifier.SEALED)
                .superclass(superClassName).apply {
                    if (assertion == RequireKind.GUARD) {
                        val message = "$className.$location is deprecated. Use `Requirements.$location` instead."
                        addAnnotation(createDeprecatedAnnotation(message, ReplaceWith("Requirements.$location", "")))
                    }
                    requirements.forEach { addType(it.toType()) }
                }.build()
        }
    }

    private fun extractRequirements(
        op: Op,
        requireFunctions: Set<FunctionProto>,
        locationName: String,
        protocolProto: ProtocolProto,
        dispatchElement: DispatchElement,
    ): List<RequireInfo> {
        // Direct asserts carry a null function name, so their id uses the dispatch element's own
        // name. Because they come first, they get the lower indices: with two direct asserts and
        // one assert in a function, the indices are 0, 1 and 2, restarting at 0 on each call.
        val baseOpAsserts = getRequireOpAsserts(OpChunk(listOf(op))).map { null to it }
        val requireFunctionOpAsserts = requireFunctions.flatMap { f ->
            getRequireOpAsserts(OpChunk(listOf(f.body))).map { f.actualType.name to it }
        }

        return (baseOpAsserts + requireFunctionOpAsserts).mapIndexed { index, (functionName, opAssert) ->
            RequireInfo(
                index,
                Errors.requireId(extractElementName(dispatchElement, functionName), opAssert.snippet),
                opAssert.snippet,
                locationName,
                protocolProto,
                assertion,
            )
        }
    }

    private fun getRequireOpAsserts(requirements: Op): List<OpAssert> = flattenTree(requirements).filterIsInstance<OpAssert>()

    /**
     * Pre-order depth-first: a node comes before its descendants, and recursion depth equals tree
     * depth.
     */
    private fun flattenTree(op: Op): List<Op> = listOf(op) + op.children().flatMap { flattenTree(it) }

    // Collects all functions reachable from the op and keeps only those containing asserts
    private fun getAllRequireFunctions(op: Op, functionProtos: Map<String, FunctionProto>): Set<FunctionProto> = buildSet {
        // The filter runs only after the full traversal, so a function without asserts is still
        // walked and asserts in the functions it creates are kept.
        findRequireFunctions(functionProtos, this, op)
    }.filterNot { getRequireOpAsserts(it.body).isEmpty() }.toSet()

    private fun findRequireFunctions(
        functionProtos: Map<String, FunctionProto>,
        foundFunctions: MutableSet<FunctionProto>,
        nextOp: Op,
    ) {
        // Only created functions whose proto is an OpLoadProto with a name present in the map are
        // followed; any others are skipped without error.
        val protos = flattenTree(nextOp).filterIsInstance<OpCreateFunction>().mapNotNull {
            val protoRef = ((it.proto as? OpLoadProto)?.ref?.name)
            protoRef?.let { functionProtos[it] }
        }

        protos.map {
            // add returns false for a function already seen, which ends recursion on
            // self-referencing or mutually creating functions.
            if (foundFunctions.add(it)) {
                findRequireFunctions(
                    functionProtos,
                    foundFunctions,
                    nextOp = it.body,
                )
            }
        }
    }

    /**
     * If there is no function name, or no element name for it, the dispatch element's own name is
     * used.
     */
    private fun extractElementName(dispatchElement: DispatchElement, functionName: String?): String {
        if (functionName != null) {
            dispatchElement.requireFunctionElementName(functionName)?.let { return it }
        }
        return dispatchElement.elementName
    }
}
