// Stand-in for the language compiler's compiled prototypes and their operation trees.
package com.valrenia.npl.lang

abstract class Proto<T : Type>(val type: T) {
    val actualType: T get() = type

    fun toRef(): TypeInstanceRef = type.typeInstanceRef()
}

class ProtocolProto(
    type: ProtocolType,
    val actions: List<String>,
    val initializer: Op = OpChunk(emptyList()),
    val requirements: Op = OpChunk(emptyList()),
    val guards: Op = requirements,
) : Proto<ProtocolType>(type)

class ActionProto(type: ActionType, val updates: Op = OpChunk(emptyList()), val guards: Op = updates) : Proto<ActionType>(type)

class FunctionProto(type: FunctionType, val body: Op) : Proto<FunctionType>(type)

class StructProto(type: StructType) : Proto<StructType>(type)

class UnionProto(type: UnionType) : Proto<UnionType>(type)

class EnumProto(type: EnumType) : Proto<EnumType>(type)

class IdentifierProto(type: IdentifierType) : Proto<IdentifierType>(type)

class NotificationProto(type: NotificationType) : Proto<NotificationType>(type)

interface Op {
    fun children(): List<Op> = emptyList()
}

class OpChunk(val ops: List<Op>) : Op {
    override fun children(): List<Op> = ops
}

/** A require statement; snippet is its source text. */
class OpAssert(val snippet: String) : Op

class OpLoadProto(val ref: TypeInstanceRef) : Op

/** Makes a closure of a function; calling a function in the language creates one. */
class OpCreateFunction(val proto: Op) : Op {
    override fun children(): List<Op> = listOf(proto)
}

enum class ElementType {
    Constructor,
    Action,
}

/** The element that a statement runs in; functionElementNames names the functions it calls. */
class DispatchElement(
    val elementName: String,
    val elementType: ElementType,
    val functionElementNames: Map<String, String>?,
) {
    fun requireFunctionElementName(functionName: String): String? = functionElementNames?.get(functionName)
}
