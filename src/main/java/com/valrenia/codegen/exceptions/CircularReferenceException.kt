/*
 * Reports a circular type reference inside a named protocol, embedding both the type and protocol
 * names in a fixed message.
 */
package com.valrenia.codegen.exceptions

class CircularReferenceException(typeName: String, protocolName: String) :
    CodeGenerationException("Can't generate a facade factory for NPL with circular referencing type: $typeName in protocol $protocolName") {
}
