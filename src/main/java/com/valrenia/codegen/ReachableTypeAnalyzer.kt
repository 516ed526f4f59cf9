/*
 * Collects the names of user-defined types reachable from a module's API protocols and
 * notifications, so that code can be generated only for those. The public follow method is the
 * entry point: each qualifying protocol or notification starts a depth-first walk through the
 * private follow over type references. The walk records every visited type instance in visited and
 * every user-defined type name in candidates. Both sets persist across calls, so every proto
 * should be followed before isReachable is asked.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeParameter
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.hasApiAnnotation
import com.valrenia.npl.naming.TypeIdUtils

class ReachableTypeAnalyzer(unionProtos: List<UnionProto>) {
    /**
     * Keyed by type name plus template names of its arguments, so one generic type with different
     * arguments is walked once per argument list and recursion on cyclic types stops.
     */
    private val visited = mutableSetOf<String>()
    /**
     * Plain type names with arguments dropped, so all instantiations of a generic count as one
     * reachable type.
     */
    private val candidates = mutableSetOf<String>()
    /**
     * Lets a union found during the walk also pull in the member types declared on its prototype.
     */
    private val unionProtos = unionProtos.associateBy { it.type.prototypeId }
    private val alwaysIncluded =
        listOf(
            "/lang/core/Optional",
            "/lang/core/Some",
            "/lang/core/None",
        )

    fun follow(proto: Proto<out Type>) {
        when (proto) {
            is ProtocolProto -> {
                // Protocols are walked only if the protocol or at least one of its actions carries
                // the API annotation; notifications below are always walked.
                if (proto.actualType.hasApiAnnotation() ||
                    proto.actualType.actions.any { action -> action.hasApiAnnotation() }
                ) {
                    follow(proto.actualType.typeInstanceRef())
                }
            }
            is NotificationProto -> follow(proto.actualType.typeInstanceRef())
        }
    }

    private fun follow(type: TypeRef) {
        val resolved = type.resolved
        val typeId =
            TypeIdUtils.buildTypeId(
                resolved.name,
                resolved.typeArguments.map { TypeParameter.typeTemplateName(it.typeId) },
            )
        // add returns false for an already seen id, which ends this branch of the walk.
        if (visited.add(typeId)) {
            if (resolved.isUserDefinedType()) {
                candidates.add(type.resolved.name)
            }
            when (resolved) {
                is UnionType -> {
                    unionProtos[type.resolved.name]
                        ?.actualType
                        ?.types
                        ?.forEach { follow(it) }
                    // Both the prototype's member list and the resolved type's own members are
                    // followed; visited drops any repeats.
                    resolved.types.forEach { follow(it) }
                }
                is StructType -> resolved.members.map { it.type }.forEach(::follow)
                is ProtocolType -> {
                    resolved.parameters.forEach { follow(it.type) }
                    // Only public assignable members and API-annotated actions are exposed, so
                    // private state and other actions add no types.
                    resolved.assignableMembers.filter { it.public }.forEach {
                        follow(it.type)
                    }
                    resolved.actions
                        .filter { it.hasApiAnnotation() }
                        .map { it.type.resolved as ActionType }
                        .forEach {
                            it.parameters.forEach { param -> follow(param.type) }
                            follow(it.returnType)
                        }
                }
                is NotificationType -> {
                    resolved.function.parameters.forEach { follow(it.type) }
                    follow(resolved.function.result)
                }
                else -> resolved.typeArguments.forEach { follow(it as TypeRef) }
            }
        }
    }

    /**
     * Types in alwaysIncluded count as reachable even if no walk reached them.
     */
    fun isReachable(proto: Proto<out Type>) =
        proto.actualType.name in candidates || alwaysIncluded.contains(proto.actualType.name)
}
