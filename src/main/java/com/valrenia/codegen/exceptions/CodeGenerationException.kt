/*
 * Sealed base for code-generation errors: its subclasses sit in this package and pass their
 * finished message up here.
 */
package com.valrenia.codegen.exceptions

sealed class CodeGenerationException(override val message: String) : Throwable() {
}
