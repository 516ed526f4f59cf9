// Stand-in for the language compiler's model of compiled types, which the compiler and its build
// plugin hand to this library. Only the members that the library calls.
package com.valrenia.npl.lang

import com.valrenia.npl.naming.TypeIdUtils

abstract class Type(
    val name: String,
    val typeArguments: List<TypeInstanceRef> = emptyList(),
    val typeParameters: List<TypeParameter> = emptyList(),
) {
    val typeId: String get() = TypeIdUtils.buildTypeId(name, typeArguments.map { it.typeId })
    val prototypeId: String get() = name
    val protoId: String get() = name

    open fun isUserDefinedType(): Boolean = false

    fun typeInstanceRef(): TypeInstanceRef = DirectTypeInstanceRef(DirectMetaTypeRef(this))

    override fun equals(other: Any?): Boolean = other is Type && other.javaClass == javaClass && other.typeId == typeId

    override fun hashCode(): Int = typeId.hashCode()

    override fun toString(): String = typeId
}

/** A user-defined type: its declaration's type arguments are its own type parameters. */
abstract class UserDefinedType(name: String, typeParameters: List<TypeParameter>, typeArguments: List<TypeInstanceRef>?) :
    Type(name, typeArguments ?: typeParameters.map { GenericType(it).typeInstanceRef() }, typeParameters) {
    override fun isUserDefinedType(): Boolean = true
}

data class TypeParameter(val templateName: String) {
    companion object {
        fun typeTemplateName(typeId: String): String = typeId
    }
}

class TypeId(val name: String) {
    companion object {
        fun parse(value: String): TypeId = TypeId(value)
    }
}

object ProtoId {
    fun simpleName(protoId: String): String = protoId.substringAfterLast('/')
}

data class Annotation(val name: String) {
    companion object {
        val API = Annotation("api")
    }
}

interface Annotated {
    val annotations: List<Annotation>
}

fun List<Annotation>.hasApiAnnotation(): Boolean = Annotation.API in this

fun Annotated.hasApiAnnotation(): Boolean = annotations.hasApiAnnotation()

data class Parameter(val name: String, val type: TypeInstanceRef)

class Member(val name: String, val type: TypeInstanceRef, val public: Boolean = true)

class Action(val name: String, val type: TypeInstanceRef, override val annotations: List<Annotation> = emptyList()) : Annotated

object NumberType : Type("Number")
object TextType : Type("Text")
object BooleanType : Type("Boolean")
object PartyType : Type("Party")
object DateTimeType : Type("DateTime")
object LocalDateType : Type("LocalDate")
object DurationType : Type("Duration")
object PeriodType : Type("Period")
object BlobType : Type("Blob")
object UnitType : Type("Unit")

class GenericType(val typeParameter: TypeParameter) : Type(typeParameter.templateName)

class MetaType(val type: TypeRef) : Type("Type")

/** The amount of a symbol (a unit such as a currency), which is its single type argument. */
class SymbolType(symbol: TypeInstanceRef) : Type("Symbol", listOf(symbol))

abstract class CollectionType(name: String, element: TypeInstanceRef) : Type(name, listOf(element)) {
    fun argument(): TypeInstanceRef = typeArguments.single()
}

class ListType(element: TypeInstanceRef) : CollectionType("List", element)

class SetType(element: TypeInstanceRef) : CollectionType("Set", element)

class MapType(key: TypeInstanceRef, value: TypeInstanceRef) : Type("Map", listOf(key, value)) {
    fun keyType(): TypeInstanceRef = typeArguments[0]
    fun valueType(): TypeInstanceRef = typeArguments[1]
}

class StructType(
    name: String,
    val members: List<Member>,
    typeParameters: List<TypeParameter> = emptyList(),
    typeArguments: List<TypeInstanceRef>? = null,
) : UserDefinedType(name, typeParameters, typeArguments)

class UnionType(
    name: String,
    val types: List<TypeInstanceRef>,
    typeParameters: List<TypeParameter> = emptyList(),
    typeArguments: List<TypeInstanceRef>? = null,
) : UserDefinedType(name, typeParameters, typeArguments)

class EnumType(name: String, val variants: List<String>) : UserDefinedType(name, emptyList(), null) {
    fun values(): List<String> = variants
}

class IdentifierType(name: String) : UserDefinedType(name, emptyList(), null)

class StateValue(val name: String)

class StatesType(val values: List<StateValue>) : Type("States")

class FunctionType(
    name: String,
    val parameters: List<Parameter> = emptyList(),
    val result: TypeInstanceRef = UnitType.typeInstanceRef(),
) : Type(name)

class ActionType(name: String, val parameters: List<Parameter>, val returnType: TypeInstanceRef) : Type(name)

class NotificationType(name: String, val function: FunctionType) : UserDefinedType(name, emptyList(), null)

class ProtocolType(
    typeId: TypeId,
    val parties: List<String> = emptyList(),
    val parameters: List<Parameter> = emptyList(),
    val assignableMembers: List<Member> = emptyList(),
    val actions: List<Action> = emptyList(),
    val states: TypeRef = StatesType(emptyList()).typeInstanceRef(),
    override val annotations: List<Annotation> = emptyList(),
) : UserDefinedType(typeId.name, emptyList(), null), Annotated {
    fun simpleName(): String = name.substringAfterLast('/')

    /** The enums that the compiler derives from a protocol. */
    enum class DerivedTypeId {
        States,
        PartyId,
        ;

        fun derivedFrom(prototypeId: String): String = "$prototypeId\$$name"
    }
}
