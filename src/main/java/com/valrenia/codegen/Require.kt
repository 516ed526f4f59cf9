/*
 * Models one require or guard clause of a protocol action as a generated Kotlin object, using
 * KotlinPoet. RequireInfo derives the object's simple name and its fully qualified name nested
 * under the protocol proxy, then toType builds the object spec. Guard objects get a deprecation
 * annotation that points at the matching Requirements entry.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.ProtocolProto
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.TypeSpec

private const val MAX_MESSAGE_LENGTH_IN_SIMPLE_NAME = 100

// Marker interface implemented by the generated require objects
public interface Require

public class RequireInfo(
    private val index: Int,
    requireId: String,
    public val message: String,
    public val actionName: String,
    protocolProto: ProtocolProto,
    private val assertion: RequireKind,
) {
    /**
     * Example: keyword Require, index 2, message "x > 0" gives Require2_x___0; the cut to 100
     * characters falls on the message, so the keyword and index stay intact.
     */
    private val simpleName = createSimpleName(assertion.keyword, message, index).take(MAX_MESSAGE_LENGTH_IN_SIMPLE_NAME)

    public val id: String = requireId

    /**
     * Nesting order is proxy, plural keyword, action name, simple name, e.g.
     * Proxy.Requirements.transfer.Require2_x___0.
     */
    public val fullyQualifiedClassName: ClassName =
        protocolProto
            .actualType
            .proxyName()
            .nestedClass(assertion.pluralizedKeyword)
            .nestedClass(actionName)
            .nestedClass(simpleName)

    private fun createSimpleName(
        keyword: String,
        message: String,
        index: Int,
    ): String {
        // Each character that cannot appear in a Java identifier becomes an underscore, so the
        // message can form part of a class name.
        val messagePart = message.map { if (it.isJavaIdentifierPart()) it else '_' }.joinToString("")

        return "$keyword${index}_$messagePart"
    }

    public fun toType(): TypeSpec {
        val typeSpecBuilder =
            TypeSpec
                .objectBuilder(simpleName)
                .addKdoc("%L", message)
                .addSuperinterface(Require::class.java)
                .superclass(ClassName("", actionName))

        // Guards are deprecated in favour of the matching entry under `Requirements`
        if (assertion == RequireKind.GUARD) {
            // Uses the same index and message as the guard, so the replacement name matches the
            // name RequireKind.REQUIRE would produce.
            val simpleNameRequire = createSimpleName("Require", message, index).take(MAX_MESSAGE_LENGTH_IN_SIMPLE_NAME)
            val msg = "${assertion.pluralizedKeyword}.$actionName.$simpleName is deprecated. Use `Requirements.$actionName.$simpleNameRequire` instead."
            val replaceWith = "Requirements.$actionName.$simpleNameRequire"
            typeSpecBuilder.addAnnotation(createDeprecatedAnnotation(msg, ReplaceWith(replaceWith, "")))
        }

        return typeSpecBuilder.build()
    }
}

/**
 * AnnotationSpec.get turns a Deprecated instance into an annotation spec; the level defaults to a
 * warning.
 */
@Suppress("SpreadOperator")
internal fun createDeprecatedAnnotation(
    message: String,
    replaceWith: ReplaceWith,
    level: DeprecationLevel = DeprecationLevel.WARNING,
) = AnnotationSpec.get(Deprecated(message, replaceWith, level))
