/*
 * Generates, with KotlinPoet, a sealed facade class for a union type: one nested subclass for each
 * concrete member type holding that member's Kotlin value, and a companion whose two invoke
 * operators pick the subclass at runtime. concreteTypes fixes the member list, and both the nested
 * classes and the invoke branches are built from it, so a class and its constructor calls always
 * match. The ClientValue overload builds its branch guards with clientTypeCondition and
 * structTypeChecks. The Kotlin-value overload builds them with kotlinTypeCondition and
 * requiresCastAfterKotlinCondition. Both overloads sort their branches with
 * GenericReturnTypeComparator, because the generated when expression takes the first branch that
 * matches.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.CollectionType
import com.valrenia.npl.lang.DirectMetaTypeRef
import com.valrenia.npl.lang.DirectTypeInstanceRef
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.GenericType
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.MapType
import com.valrenia.npl.lang.PositionalSubstituteRef
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeId
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.TypeParameter
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.TypeSubstitutionRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.naming.TypeIdUtils
import com.valrenia.platform.engine.values.ClientValue
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.ParameterizedTypeName
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.TypeVariableName
import com.squareup.kotlinpoet.asTypeName
import com.squareup.kotlinpoet.joinToCode

object UnionFacadeGenerator {
    /**
     * Name of the parameter in both generated invoke operators, and the text that every generated
     * guard is built around.
     */
    private const val inputParameter = "input"
    /**
     * Name of the abstract property on the facade, overridden by each nested subclass and passed
     * to create.
     */
    private const val valueField = "value"
    private const val invokeFunctionName = "invoke"
    /**
     * Type id given to the single synthetic member that stands in for all protocol members of a
     * union.
     */
    private const val genericProtocolName = "Protocol"

    private fun hasProtocolSubType(unionProto: UnionProto): Boolean {
        // True as soon as any one member resolves to a protocol type.
        return unionProto.actualType.types.any { it.resolved is ProtocolType }
    }

    /**
     * Returns each resolved member paired with the ref it came from, dropping protocol members. If
     * at least one was dropped, it adds a single synthetic Protocol entry with a null ref. For
     * example, members Text, ProtoA and ProtoB give Text and Protocol, so several protocols share
     * one nested class.
     */
    private fun concreteTypes(unionProto: UnionProto): List<Pair<Type, TypeInstanceRef?>> {
        val types =
            unionProto.actualType.types.map { it.resolved to it }.filterNot { it.first is ProtocolType }

        val protocolPair = Pair(ProtocolType(TypeId.parse(genericProtocolName)) as Type, null)
        return if (hasProtocolSubType(unionProto)) {
            types + protocolPair
        } else {
            types
        }
    }

    /**
     * Builds the sealed facade implementing Union. It declares the union's type parameters and an
     * abstract nullable value, nests one subclass per concrete member, and adds toClientUnionValue
     * and the companion with the factories.
     */
    fun createUnionFacade(proto: UnionProto): TypeSpec {
        val facade = proto.actualType.facadeName()
        return typeBuilderCalled(
            facade.simpleName,
            proto.actualType.typeParameters
        )
            .addModifiers(KModifier.SEALED)
            .addSuperinterface(Union::class)
            .addProperty(
                PropertySpec.builder(valueField, Any::class.asTypeName().copy(nullable = true))
                    .addModifiers(KModifier.ABSTRACT)
                    .build()
            )
            .apply {
                for ((type, originalRef) in concreteTypes(proto)) {
                    addType(type.subType(originalRef, facade, proto))
                }
                // The override delegates to the companion's create, so each facade converts back
                // through CodeGeneration.wrap.
                addFunction(toClientUnionValueFunction())
            }
            .addType(proto.companionObject(facade))
            .build()
    }

    private fun Type.identifier(): String {
        // Strips the underscores that typeString uses as nesting delimiters. If a root renders as
        // R and its arguments render as A and B, typeString gives R_A_B_ and this gives RAB.
        return typeString(this).filterNot { it == '_' }
    }

    /**
     * Renders a type as a flat string, recursing through resolved type arguments. Named kinds use
     * the simple name from className, and a type parameter uses its template name. Any other kind
     * uses its raw name.
     */
    internal fun typeString(type: Type): String {
        val rootName =
            when (type) {
                is ProtocolType, is StructType, is IdentifierType, is UnionType, is EnumType -> {
                    className(type.name, "").simpleName
                }
                is GenericType -> {
                    className(type.typeParameter.templateName, "").simpleName
                }
                else -> {
                    type.name
                }
            }
        // Each argument list is bracketed by a leading and trailing underscore, so nested
        // arguments end in a run of underscores. For example, M with arguments T and L of N
        // renders as M_T_L_N__.
        return if (type.typeArguments.isNotEmpty()) {
            "${rootName}_${type.typeArguments.joinToString("_") { typeString(it.resolved) }}_"
        } else {
            rootName
        }
    }

    private fun Type.identifierWithSome(): String {
        // This name is used both for the nested subclass and for the constructor call in each
        // invoke branch, so both sites must derive it here.
        return if (this is GenericType) "Some${this.identifier()}" else this.identifier()
    }

    /**
     * The companion holds create, which wraps a raw value through CodeGeneration.wrap, the two
     * invoke overloads and the prototype id property.
     */
    private fun UnionProto.companionObject(facade: ClassName): TypeSpec {
        return TypeSpec.companionObjectBuilder()
            .addFunction(
                FunSpec.builder("create")
                    .addCode("return CodeGeneration.wrap($valueField)")
                    .addParameter(valueField, Any::class.asTypeName().copy(nullable = true))
                    .build()
            )
            .addFunction(this.fromClientValueConstructor(facade))
            .addFunction(this.fromKotlinValueConstructor(facade))
            .addProperty(prototypeIdPropertyFor(this))
            .build()
    }

    /**
     * Says whether the invoke branch must cast the input explicitly after its guard. The guards
     * test star-projected types such as List<*>, so a smart cast cannot yield the concrete type
     * arguments the subclass constructor expects. Collections and maps always need the cast;
     * structs and unions need it only when they are generic.
     */
    private fun Type.requiresCastAfterKotlinCondition(
        originalRef: TypeInstanceRef?
    ): Boolean {
        return when (this) {
            is UnionType -> {
                val kotlinType = this.kotlinValueClassOf(originalRef) as? ParameterizedTypeName
                kotlinType?.typeArguments.orEmpty().isNotEmpty()
            }
            is CollectionType, is MapType -> true
            is StructType -> {
                this.typeArguments.isNotEmpty()
            }
            else -> false
        }
    }

    /**
     * A member type, together with the ref it was reached through, that contains a given type
     * argument.
     */
    private data class ContainingType(val type: Type, val typeRef: TypeInstanceRef)

    /**
     * Returns the top-level member type, not the nested match, when it equals the argument or
     * holds it anywhere among its type arguments. For a member typed List<T> and argument T, it
     * returns the List<T> entry with that member's ref.
     */
    private fun findContainingType(
        memberType: Type,
        memberTypeRef: TypeInstanceRef,
        typeArgument: Type
    ): ContainingType? {
        if (memberType == typeArgument) return ContainingType(memberType, memberTypeRef)
        if (memberType.typeArguments.any { findContainingType(it.resolved, it, typeArgument) != null }) {
            return ContainingType(memberType, memberTypeRef)
        }
        return null
    }

    private fun unionCastedName(
        name: String,
        clz: TypeName
    ): String {
        return if (clz is ParameterizedTypeName) {
            // The · is KotlinPoet's non-wrapping space. Every type argument becomes *, so the
            // emitted cast is unchecked but compiles for generic classes.
            val castedName = "$name·as ${clz.rawType}"
            "(${TypeIdUtils.buildTypeId(castedName, clz.typeArguments.map { "*" })})"
        } else {
            "($name·as $clz)"
        }
    }

    /**
     * Emits a Kotlin boolean expression testing whether the value named by name has the shape of
     * this type. Collections, maps, unions and generic structs also descend into their contents.
     */
    private fun Type.kotlinTypeCondition(
        name: String,
        originalRef: TypeInstanceRef?,
        parentType: Type?
    ): CodeBlock {
        val clz = this.kotlinValueClassOf(originalRef)
        val castedName = unionCastedName(name, clz)
        // A value reached through a union's value property is typed Any?, so it has to be cast
        // explicitly before member or element access. Elsewhere the preceding is-check lets Kotlin
        // smart-cast name.
        val nameAs = if (parentType is UnionType) castedName else name
        return when (this) {
            is StructType -> {
                if (this.typeArguments.isEmpty()) {
                    CodeBlock.of("$name·is %T", clz)
                } else {
                    // For each type argument, each member whose type contains it adds a nested
                    // guard on that member. Erasure hides the argument, so the member contents are
                    // the only way to check it.
                    val conditionList = this.typeArguments.flatMap { typeArgument ->
                        this.members.mapNotNull { member ->
                            findContainingType(member.type.resolved, member.type, typeArgument.resolved)?.let {
                                it.type.kotlinTypeCondition("$nameAs.${member.name}", it.typeRef, this)
                            }
                        }
                    }
                    // distinct drops repeats that arise when one member contains several type
                    // arguments.
                    val conditions = conditionList.distinct().joinToCode(prefix = " && ", separator = " && ")
                    CodeBlock.of(
                        "$name·is %T<%L>%L",
                        (clz as ParameterizedTypeName).rawType,
                        this.typeArguments.joinToString { "*" },
                        conditions
                    )
                }
            }
            is CollectionType -> {
                CodeBlock.of(
                    "$name·is %T<*> && $nameAs.all·{ %L }",
                    (clz as ParameterizedTypeName).rawType,
                    this.argument().resolved.kotlinTypeCondition("it", this.argument(), this)
                )
            }
            is MapType -> {
                CodeBlock.of(
                    "$name·is %T<*, *> && $nameAs.entries.all·{ (k, v) -> %L && %L }",
                    (clz as ParameterizedTypeName).rawType,
                    this.keyType().resolved.kotlinTypeCondition("k", this.keyType(), this),
                    this.valueType().resolved.kotlinTypeCondition("v", this.valueType(), this)
                )
            }
            is UnionType -> {
                // Members are checked in comparator order: types without generic parameters first,
                // then the more deeply nested ones.
                val sortedTypes = this.types.map { it.resolved to it }.sortedWith(GenericReturnTypeComparator())
                // Each member is tested on the union's value, and the alternatives are joined with
                // || inside parentheses after the union's own is-check. For example, a union with
                // members A and B yields an is-check on the union followed by && ((input as
                // U).value is A || (input as U).value is B).
                val conditions = sortedTypes
                    .map { (type, typeRef) ->
                        type.kotlinTypeCondition("${castedName}.value", typeRef, this)
                    }
                    .distinct().joinToCode(prefix = " && (", separator = " || ", suffix = ")")

                if (clz is ParameterizedTypeName) {
                    CodeBlock.of(
                        "$name·is %T<%L>%L",
                        clz.rawType,
                        clz.typeArguments.joinToString { "*" },
                        conditions
                    )
                } else {
                    CodeBlock.of(
                        "$name·is %T%L",
                        clz,
                        conditions
                    )
                }
            }
            else -> {
                CodeBlock.of("$name·is %T", clz)
            }
        }
    }

    /**
     * Builds, as plain text, deep checks on a client value's contents, and returns null for kinds
     * that have none. For a struct, each member is read as value["member"] from the parent cast to
     * the struct's client class, then tested with is. Members that are structs also compare
     * prototypeId to the member's type id rebuilt with template names, then recurse. A struct with
     * no members yields an empty string.
     */
    internal fun Type.structTypeChecks(parentName: String, parentAsString: String? = null): String? {
        return when (this) {
            is StructType -> {
                this.members.joinToString(separator = " && ") { member ->
                    val parent = parentAsString ?: parentName
                    val parentAs = "(${parent} as ${this.clientValueClassOf()})"
                    val memberType = member.type.resolved
                    val isType = memberType.typeCheck()
                    val thisType = "${parentAs}.value[\"${member.name}\"]"
                    val rootIsType =
                        if (memberType !is StructType) {
                            "${thisType} is $isType"
                        } else {
                            val typeParameters = findGenericStructTypeParameters(member.type)
                            val typeId = member.type.resolved.typeId
                            val adjustedTypeId =
                                TypeIdUtils.buildTypeId(typeId, typeParameters.map { it.templateName })
                            "${thisType} is $isType && (${thisType} as $isType).prototypeId == \"$adjustedTypeId\""
                        }

                    val secondPart =
                        memberType.structTypeChecks(member.name, "(${thisType} as ${isType})")?.let { typeCheck ->
                            " && $typeCheck"
                        } ?: ""
                    "$rootIsType$secondPart"
                }
            }
            is CollectionType -> {
                val memberType = this.argument().resolved
                val isType = memberType.typeCheck()
                val secondPart =
                    memberType.structTypeChecks(parentName, "(it as $isType)")?.let { typeCheck ->
                        " && $typeCheck"
                    } ?: ""
                "($parentAsString.value.all { it is $isType$secondPart })"
            }
            is MapType -> {
                val keyType = this.keyType().resolved
                val valueType = this.valueType().resolved
                val keyIsType = keyType.typeCheck()
                val valueIsType = valueType.typeCheck()
                val keyPart =
                    keyType.structTypeChecks(parentName, "(k as $keyIsType)")?.let { typeCheck -> " && $typeCheck" }
                        ?: ""
                val valuePart =
                    valueType.structTypeChecks(parentName, "(v as $valueIsType)")?.let { typeCheck -> " && $typeCheck" }
                        ?: ""
                // An empty map passes outright; otherwise every key and every value must pass its
                // own check.
                val firstCondPart = "$parentAsString.value.isEmpty()"
                val secondCondPart =
                    "$parentAsString.value.entries.all { (k, v) -> k is $keyIsType && v is $valueIsType$keyPart$valuePart }"
                "(${firstCondPart} || ${secondCondPart} )"
            }
            else -> {
                null
            }
        }
    }

    /**
     * Renders the client value class of this type, with star arguments when it is generic. Given a
     * name, it renders as an is-check on that name.
     */
    private fun Type.typeCheck(
        name: String? = null
    ): CodeBlock {
        val clz = this.clientValueClassOf()
        return if (clz is ParameterizedTypeName) {
            val typeArguments = clz.typeArguments.joinToString(", ") { "*" }
            if (name == null) {
                CodeBlock.of("%T<%L>", clz.rawType, typeArguments)
            } else {
                CodeBlock.of("$name·is %T<%L>", clz.rawType, typeArguments)
            }
        } else {
            if (name == null) {
                CodeBlock.of("%T", clz)
            } else {
                CodeBlock.of("$name·is %T", clz)
            }
        }
    }

    /**
     * Unwraps substitution and instance refs until it reaches a direct meta-type ref and returns
     * that ref's declared type parameters. Any other ref, and null, gives an empty list.
     */
    internal fun findGenericStructTypeParameters(typeRef: TypeRef?): List<TypeParameter> {
        return when (typeRef) {
            is DirectMetaTypeRef -> typeRef.typeParameters
            is PositionalSubstituteRef -> findGenericStructTypeParameters(typeRef.metaTypeRef as TypeRef)
            is TypeSubstitutionRef -> findGenericStructTypeParameters(typeRef.ref)
            is DirectTypeInstanceRef -> findGenericStructTypeParameters(typeRef.ref)
            else -> emptyList()
        }
    }

    /**
     * Emits a guard over a ClientValue: first the client-class is-check, then identity and content
     * checks by kind. Collections test every element, and maps pass when empty or when every entry
     * passes.
     */
    private fun Type.clientTypeCondition(name: String, originalRef: TypeInstanceRef?): CodeBlock {
        val typeCheck = typeCheck(name)
        return when (this) {
            is StructType -> {
                val typeParameters = findGenericStructTypeParameters(originalRef)
                // The expected prototypeId is the struct's name rebuilt with the template names of
                // the referenced declaration.
                val adjustedTypeId = TypeIdUtils.buildTypeId(this.name, typeParameters.map { it.templateName })
                val nameAs = "($name as ${this.clientValueClassOf()})"
                // When the type id already equals that template form, the prototypeId comparison
                // is enough. Otherwise the same prototypeId could belong to another instantiation,
                // so member checks are appended unless structTypeChecks returns nothing.
                if (this.typeId == adjustedTypeId) {
                    CodeBlock.of("%L && ${nameAs}.prototypeId == %S", typeCheck, adjustedTypeId)
                } else {
                    val checks = this.structTypeChecks(name)
                    if (checks == null || checks.isBlank()) {
                        CodeBlock.of("%L && ${nameAs}.prototypeId == %S", typeCheck, adjustedTypeId)
                    } else {
                        CodeBlock.of("%L && ${nameAs}.prototypeId == %S && %L", typeCheck, adjustedTypeId, checks)
                    }
                }
            }
            is IdentifierType -> {
                val nameAs = "($name as ${this.clientValueClassOf()})"
                CodeBlock.of("%L && ${nameAs}.prototypeId == %S", typeCheck, this.typeId)
            }
            is CollectionType -> {
                CodeBlock.of(
                    "%L && $name.value.all·{ %L }",
                    typeCheck,
                    this.argument().resolved.clientTypeCondition("it", this.argument())
                )
            }
            is MapType -> {
                CodeBlock.of(
                    "%L && ($name.value.isEmpty() || $name.value.entries.all·{ (k, v) -> %L && %L })",
                    typeCheck,
                    this.keyType().resolved.clientTypeCondition("k", this.keyType()),
                    this.valueType().resolved.clientTypeCondition("v", this.valueType())
                )
            }
            else -> {
                CodeBlock.of("%L", typeCheck)
            }
        }
    }

    /**
     * Records whether a type holds a type parameter, the argument index where the first one was
     * found (breadth) and its nesting level (depth).
     */
    data class GenericReturnType(
        val contains: Boolean,
        val breadth: Int,
        val depth: Int
    )

    /**
     * Depth-first search that stops at the first type parameter found. A bare type parameter
     * returns its incoming breadth and depth, and a search that finds none returns them unchanged.
     * For Map<Text, List<T>>, the walk reaches List at depth 1 and then T at index 0, giving true,
     * 0 and 2.
     */
    private fun containsGenericReturnType(
        type: Type,
        breadth: Int = 0,
        depth: Int = 0
    ): GenericReturnType {
        if (type is GenericType) {
            return GenericReturnType(true, breadth, depth)
        }
        type.typeArguments.forEachIndexed { index, typeArgument ->
            val maybeContains = containsGenericReturnType(typeArgument.resolved, index, depth + 1)
            if (maybeContains.contains) {
                return maybeContains
            }
        }
        return GenericReturnType(false, breadth, depth)
    }

    /**
     * Orders invoke branches so the broadest match comes last.
     */
    private class GenericReturnTypeComparator : Comparator<Pair<Type, TypeInstanceRef?>> {
        override fun compare(o1: Pair<Type, TypeInstanceRef?>, o2: Pair<Type, TypeInstanceRef?>): Int {
            val (o1Contains, o1Breadth, o1Depth) = containsGenericReturnType(o1.first)
            val (o2Contains, o2Breadth, o2Depth) = containsGenericReturnType(o2.first)
            return when {
                // false sorts before true, so members without any type parameter come first.
                // Members that tie on every test keep their declared order, because sortedWith is
                // stable.
                o1Contains != o2Contains -> o1Contains.compareTo(o2Contains)
                // At equal depth the higher argument index comes first; otherwise the deeper match
                // comes first. For example, List<T> at depth 1 precedes a bare T at depth 0.
                o1Depth == o2Depth -> -o1Breadth.compareTo(o2Breadth)
                else -> -o1Depth.compareTo(o2Depth)
            }
        }
    }

    /**
     * Generated operator that turns a ClientValue into the matching subclass. The first guard that
     * holds unwraps the input through the generation object of the class named by
     * DYNAMIC_GENERATION. It casts the result to the member's Kotlin class and passes it to that
     * member's constructor.
     */
    private fun UnionProto.fromClientValueConstructor(facade: ClassName): FunSpec {
        return FunSpec.builder(invokeFunctionName)
            .addTypeVariables(
                this.actualType.typeParameters.map { TypeVariableName(it.templateName) }
            )
            .addParameter(inputParameter, ClientValue::class)
            .addModifiers(KModifier.OPERATOR)
            .returns(facade.args(this.actualType.typeParameters.map { TypeVariableName(it.templateName) }))
            .apply {
                // Member checks are emitted in comparator order.
                val specializedReturnTypes =
                    concreteTypes(this@fromClientValueConstructor).sortedWith(GenericReturnTypeComparator())
                addCode("return when {\n")
                for ((type, originalRef) in specializedReturnTypes) {
                    addCode(
                        "%L -> ${type.identifierWithSome()}(%T.generation.unwrap($inputParameter) as %T)\n",
                        type.clientTypeCondition(inputParameter, originalRef),
                        ClassName(Generator.packagePrefix, DYNAMIC_GENERATION),
                        type.kotlinValueClassOf(originalRef)
                    )
                }
                // Input that matches no member fails with IllegalArgumentException carrying the
                // input's text.
                addCode("else -> throw IllegalArgumentException($inputParameter.toString())\n")
                addCode("}")
            }
            .build()
    }

    /**
     * Generated operator that takes any nullable Kotlin value. It is inline, and its type
     * variables are reified, because the generated guards and casts may refer to the union's type
     * variables at runtime.
     */
    private fun UnionProto.fromKotlinValueConstructor(facade: ClassName): FunSpec {
        return FunSpec.builder(invokeFunctionName)
            .addTypeVariables(
                this.actualType.typeParameters.map { TypeVariableName(it.templateName).copy(reified = true) }
            )
            .addParameter(inputParameter, Any::class.asTypeName().copy(nullable = true))
            .addModifiers(KModifier.OPERATOR)
            .addModifiers(KModifier.INLINE)
            .returns(facade.args(this.actualType.typeParameters.map { TypeVariableName(it.templateName) }))
            .apply {
                // Member checks are emitted in comparator order.
                val specializedReturnTypes =
                    concreteTypes(this@fromKotlinValueConstructor).sortedWith(GenericReturnTypeComparator())
                addCode("return when {\n")
                for ((type, originalRef) in specializedReturnTypes) {
                    // Generic members get an explicit cast, because the guard only proves a
                    // star-projected type.
                    val input = if (type.requiresCastAfterKotlinCondition(originalRef)) {
                        CodeBlock.of("$inputParameter as %T", type.kotlinValueClassOf(originalRef))
                    } else {
                        CodeBlock.of(inputParameter)
                    }
                    addCode(
                        "%L -> %N(%L)\n",
                        type.kotlinTypeCondition(inputParameter, originalRef, null),
                        type.identifierWithSome(),
                        input
                    )
                }
                addCode("else -> throw IllegalArgumentException($inputParameter.toString())\n")
                addCode("}")
            }
            .build()
    }

    /**
     * Nested subclass named by identifierWithSome. It repeats the union's type variables and
     * extends the facade applied to them. Its constructor parameter and property both take the
     * name value and the member's Kotlin class, and the property is initialized from the
     * parameter.
     */
    private fun Type.subType(originalRef: TypeInstanceRef?, facade: ClassName, u: UnionProto): TypeSpec {
        return TypeSpec.classBuilder(identifierWithSome())
            .addTypeVariables(u.actualType.typeParameters.map { TypeVariableName(it.templateName) })
            .superclass(facade.args(u.actualType.typeParameters.map { TypeVariableName(it.templateName) }))
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter(
                        ParameterSpec
                            .builder(valueField, this.kotlinValueClassOf(originalRef), KModifier.OVERRIDE)
                            .build()
                    )
                    .build()
            )
            .addProperty(
                PropertySpec
                    .builder(valueField, this.kotlinValueClassOf(originalRef))
                    .initializer(valueField)
                    .build()
            )
            .build()
    }

    /**
     * Emits the override that turns a facade back into a client value by passing its value to the
     * companion's create.
     */
    private fun toClientUnionValueFunction(): FunSpec {
        return FunSpec.builder("toClientUnionValue")
            .addModifiers(KModifier.OVERRIDE)
            .apply {
                addCode(CodeBlock.of("return create(%L)", valueField))
            }
            .build()
    }
}
