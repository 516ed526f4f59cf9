// Stand-in for the language compiler's naming rules.
package com.valrenia.npl.naming

object TypeIdUtils {
    fun buildTypeId(name: String, typeArguments: List<String>): String =
        if (typeArguments.isEmpty()) name else name + typeParametersJoined(typeArguments)

    fun typeParametersJoined(typeArguments: List<String>): String = typeArguments.joinToString(", ", "<", ">")
}

object TypeNameUtils {
    fun buildTypeName(protocolName: String, actionName: String): String = "$protocolName/$actionName"
}

/** A tag (a version) follows a name after '@'. */
object TaggerUtils {
    fun untagged(name: String): String = name.substringBefore('@')

    @JvmName("untaggedName")
    fun String.untagged(): String = untagged(this)
}

/** A derived type's name is its owner's name, '$', and its inner name. */
object DerivedTypeNameUtils {
    fun isDerivedTypeName(name: String): Boolean = '$' in name

    fun innerTypeName(typeId: String): String = typeId.substringAfterLast('$')
}
