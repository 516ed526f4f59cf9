@file:JvmName("GeneratorExtensions")

package com.valrenia.codegen

import com.valrenia.npl.lang.Annotation
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.hasApiAnnotation
import com.squareup.kotlinpoet.CodeBlock

/**
 * The protocol's fields as ClientProtocolState.fields holds them: its parameters but the state
 * ones, then its public assignable members, each name once.
 */
fun membersFor(proto: ProtocolProto): List<Member> =
    (proto.actualType.parameters.filterNonStateParameters().map { Member(it.name, it.type) } + proto.actualType.assignableMembers.filter { it.public })
        .distinctBy { it.name }

/**
 * Drops parameters that carry the protocol's states, which the engine sets itself.
 */
fun List<Parameter>.filterNonStateParameters(): List<Parameter> = filterNot { it.type.resolved is StatesType }

/**
 * Runs block only for an element that carries the API annotation; name says which element it is.
 */
fun List<Annotation>.doIfExposed(@Suppress("UNUSED_PARAMETER") name: String, block: () -> Unit) {
    if (hasApiAnnotation()) block()
}

fun Type.facadeName() = facadeName(this)

fun Type.facadeSimpleName() = facadeSimpleName(this)

fun Type.proxyName() = proxyName(this)

fun Type.proxySimpleName() = proxySimpleName(this)

fun String.facadeName() = facadeName(this)

fun String.proxyName() = proxyName(this)

fun String.typeBuilderCalled() = typeBuilderCalled(this)

fun <T> Collection<T>.commaSeparated(c: (T) -> CodeBlock) = commaSeparated(this, c)

fun Type.kotlinValueClassOf(ref: TypeInstanceRef? = null) = kotlinValueClassOf(this, ref)

fun Type.clientValueClassOf() = clientValueClassOf(this)

fun Type.clientValueConstructorFor(name: String) = clientValueConstructorFor(this, name)

fun Type.property(ref: TypeInstanceRef?, input: String) = property(this, ref, input)
