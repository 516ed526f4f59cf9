/*
 * Reports a union type that references itself, putting the union's name in a fixed message.
 */
package com.valrenia.codegen.exceptions

class SelfReferenceUnionException(unionName: String) :
    CodeGenerationException("Can't generate a facade factory for NPL with self referencing union: $unionName") {
}
