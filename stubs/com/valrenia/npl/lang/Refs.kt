// Stand-in for the language compiler's references between compiled types.
package com.valrenia.npl.lang

interface TypeRef {
    val resolved: Type
}

interface MetaTypeRef : TypeRef

abstract class TypeInstanceRef : TypeRef {
    val typeId: String get() = resolved.typeId
    val name: String get() = resolved.name
    val prototypeId: String get() = resolved.prototypeId
}

/** Refers to a type's declaration, with the type parameters declared there. */
class DirectMetaTypeRef(override val resolved: Type) : MetaTypeRef {
    val typeParameters: List<TypeParameter> get() = resolved.typeParameters
}

class DirectTypeInstanceRef(val ref: TypeRef) : TypeInstanceRef() {
    override val resolved: Type get() = ref.resolved
}

/** A generic declaration applied to type arguments by position; resolved is the substituted type. */
class PositionalSubstituteRef(
    val metaTypeRef: MetaTypeRef,
    val typeArguments: List<TypeInstanceRef>,
    override val resolved: Type,
) : TypeInstanceRef()

/** A reference inside a generic declaration after its type parameters were substituted. */
class TypeSubstitutionRef(val ref: TypeRef, override val resolved: Type) : TypeInstanceRef()
