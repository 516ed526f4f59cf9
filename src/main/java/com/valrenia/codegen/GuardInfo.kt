package com.valrenia.codegen

import com.valrenia.npl.lang.ProtocolProto
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.TypeSpec

/**
 * Internal class defining the names and references to actual guard classes in the generated
 * code. Construction requires proto information.
 */
internal class GuardInfo(
    index: Int,
    guardId: String,
    val message: String,
    val actionName: String,
    protocolProto: ProtocolProto,
) {
    /**
     * Characters that are not valid in identifiers become '_'. For example, index 2 and message "x
     * > 0" give "Guard2_x___0".
     */
    private fun createLocalName(message: String, index: Int) =
        StringBuilder()
            .append("Guard")
            .append(index)
            .append('_')
            .append(message.map { if (Character.isJavaIdentifierPart(it)) it else '_' }.joinToString(""))
            .toString()
    /**
     * The cut applies to the whole name, including the "Guard<index>_" prefix.
     */
    private val localName = createLocalName(message, index)
        .take(MAX_MESSAGE_LENGTH_IN_LOCAL_NAME) // limit the length of the generated class name

    val id = guardId
    /**
     * Proxy.Guards.<actionName>.<localName>, matching the nesting that GuardGenerator builds.
     */
    val fullyQualifiedClassName =
        protocolProto.type.name.proxyName()
            .nestedClass(guards)
            .nestedClass(actionName)
            .nestedClass(localName)

    fun toType(): TypeSpec = TypeSpec.objectBuilder(localName)
        .addKdoc("%L", message)
        .addSuperinterface(Guard::class)
        .superclass(ClassName("", actionName))
        .build()
}
