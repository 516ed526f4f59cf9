package com.valrenia.codegen

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.BlobType
import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.CollectionType
import com.valrenia.npl.lang.DateTimeType
import com.valrenia.npl.lang.DirectTypeInstanceRef
import com.valrenia.npl.lang.DurationType
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.GenericType
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.ListType
import com.valrenia.npl.lang.LocalDateType
import com.valrenia.npl.lang.MapType
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PeriodType
import com.valrenia.npl.lang.PositionalSubstituteRef
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolType.DerivedTypeId
import com.valrenia.npl.lang.SetType
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.TypeParameter
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.TypeSubstitutionRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.UnitType
import com.valrenia.npl.naming.DerivedTypeNameUtils
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeIdUtils
import com.valrenia.npl.naming.TypeNameUtils
import com.valrenia.platform.engine.values.ClientAmountValue
import com.valrenia.platform.engine.values.ClientBlobValue
import com.valrenia.platform.engine.values.ClientBooleanValue
import com.valrenia.platform.engine.values.ClientDateTimeValue
import com.valrenia.platform.engine.values.ClientDurationValue
import com.valrenia.platform.engine.values.ClientEnumValue
import com.valrenia.platform.engine.values.ClientIdentifierValue
import com.valrenia.platform.engine.values.ClientListValue
import com.valrenia.platform.engine.values.ClientLocalDateValue
import com.valrenia.platform.engine.values.ClientMapValue
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientPeriodValue
import com.valrenia.platform.engine.values.ClientProtocolReferenceValue
import com.valrenia.platform.engine.values.ClientSetValue
import com.valrenia.platform.engine.values.ClientStructValue
import com.valrenia.platform.engine.values.ClientTextValue
import com.valrenia.platform.engine.values.ClientUnitValue
import com.valrenia.platform.engine.values.ClientValue
import com.squareup.kotlinpoet.ANY
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.TypeVariableName
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName
import java.io.File
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime
import java.util.LinkedHashMap
import java.util.Optional
import java.util.UUID

@Suppress("TooManyFunctions")
object Generator {

    var packagePrefix = PACKAGE_GENERATED

    @JvmStatic
    fun generateIncludes(outputDirectory: File) {
        val includesToCopy = listOf(CodeGeneration::class)

        includesToCopy.mapNotNull { it.qualifiedName?.replace(".", "/")?.plus(".kt") }.forEach { resource ->
            val contents = checkNotNull(
                CodeGeneration::class.java.classLoader.getResource(resource)
            ) { "Missing text" }.readText()
            val targetLocation = outputDirectory.resolve(resource)
            targetLocation.parentFile.mkdirs()
            targetLocation.writeText(contents)

            generateCodeGenUtils().writeTo(outputDirectory)
        }
    }

    @JvmStatic
    fun generateFiles(protos: Collection<Proto<out Type>>, generateFacadeFactory: Boolean): List<FileSpec> {
        val files = mutableMapOf<String, FileSpec.Builder>()

        val notNullNameMsg = "Name shouldn't be null"

        val requirements = mutableListOf<RequireInfo>()
        val guards = mutableListOf<RequireInfo>()
        val enumList = mutableListOf<String>()
        val identifierList = mutableListOf<Type>()
        val structList = mutableListOf<Pair<StructType, Int>>()
        val unions = protos.filterIsInstance<UnionProto>()

        val reachableTypeAnalyzer = ReachableTypeAnalyzer(unions)

        protos.forEach {
            reachableTypeAnalyzer.follow(it)
        }

        val protosByPrototypeId = protos.associateBy { it.toRef().prototypeId }
        val functionProtos = protos.filterIsInstance<FunctionProto>()

        protosByPrototypeId.values.filterNot {
            DerivedTypeNameUtils.isDerivedTypeName(it.type.prototypeId)
        }.filter {
            reachableTypeAnalyzer.isReachable(it)
        }.forEach {
            val fileName = fileName(it.actualType.name)
            when (it) {
                is ProtocolProto -> {
                    val prototypeId = it.type.prototypeId
                    val actionProtos = it.actions.mapNotNull { actionName ->
                        protosByPrototypeId[TypeNameUtils.buildTypeName(prototypeId, actionName)] as? ActionProto
                    }
                    val protocolProxy = ProxyGenerator.createProtocolProxy(it, actionProtos, functionProtos)
                    requirements.addAll(protocolProxy.requirements)
                    guards.addAll(protocolProxy.guards)
                    val statesEnumProto =
                        findDerivedEnumPrototype(prototypeId, protosByPrototypeId, DerivedTypeId.States)
                    val partyIdEnumProto =
                        findDerivedEnumPrototype(prototypeId, protosByPrototypeId, DerivedTypeId.PartyId)

                    val fileBuilder = files
                        .fileBuilderFor(notNullNameMsg, fileName)
                        .addType(
                            ProtocolFacadeGenerator.createProtocolFacade(
                                proto = it,
                                statesEnumProto = statesEnumProto,
                                partyIdEnumProto = partyIdEnumProto,
                            ),
                        )
                        .addType(protocolProxy.typeSpecs)

                    if (generateFacadeFactory) {
                        fileBuilder
                            .addFunction(
                                ProtocolFacadeFactoryMethodGenerator.addProtocolFacadeFactoryMethod(it, statesEnumProto),
                            )
                    }
                }
                is EnumProto -> {
                    enumList.add(it.actualType.name)
                    files
                        .fileBuilderFor(notNullNameMsg, fileName)
                        .addType(EnumGenerator.createEnum(it))
                }
                is NotificationProto -> {
                    files.fileBuilderFor(notNullNameMsg, fileName)
                        .addType(NotificationFacade.create(it))
                }
                is StructProto -> {
                    structList.add(Pair(it.actualType, it.actualType.typeParameters.size))
                    files
                        .fileBuilderFor(notNullNameMsg, fileName)
                        .addType(StructFacadeGenerator.createStructFacade(it))
                }
                is IdentifierProto -> {
                    identifierList.add(it.actualType)
                    files
                        .fileBuilderFor(notNullNameMsg, fileName)
                        .addType(IdentifierFacadeGenerator.create(it))
                }
                is UnionProto -> {
                    files
                        .fileBuilderFor(notNullNameMsg, fileName)
                        .addType(UnionFacadeGenerator.createUnionFacade(it))
                }
            }
        }

        val structs = structList.commaSeparated { (structType, numTypeParameters) ->
            if (structType.members.isEmpty()) {
                // Structs without members are created without a ClientStructValue argument
                CodeBlock.of(
                    "%S·to { %T }",
                    structType.typeId,
                    facadeName(structType).args(
                        List(numTypeParameters) { ANY },
                    ),
                )
            } else {
                CodeBlock.of(
                    "%S·to { i: %T -> %T(i) }",
                    structType.typeId,
                    ClientStructValue::class,
                    facadeName(structType).args(
                        List(numTypeParameters) { ANY },
                    ),
                )
            }
        }

        val identifiers = identifierList.commaSeparated {
            CodeBlock.of(
                "%S·to { i: %T -> %T(i) }",
                it,
                ClientIdentifierValue::class,
                facadeName(it),
            )
        }

        val enums = enumList.commaSeparated {
            CodeBlock.of(
                "%S·to { i: %T -> %T.create(i) }",
                it,
                ClientEnumValue::class,
                enumName(it),
            )
        }

        val dynamicGeneration = TypeSpec.objectBuilder(DYNAMIC_GENERATION)
            .addProperty(
                PropertySpec.builder("generation", CodeGeneration::class)
                    .initializer(
                        CodeBlock.builder()
                            .add("CodeGeneration")
                            .add("(")
                            .add("structMap = mapOf(").add(structs).add("),")
                            .add("identifierMap = mapOf(").add(identifiers).add("),")
                            .add("enumMap = mapOf(").add(enums).add(")")
                            .add(")")
                            .build(),
                    )
                    .build(),
            )
            .addModifiers(KModifier.INTERNAL)
            .build()

        files.fileBuilderFor(notNullNameMsg, "Api")
            .addType(dynamicGeneration)
            .addType(
                RequireResolver(
                    assertion = RequireKind.GUARD,
                ).create(guards),
            )
            .addType(
                RequireResolver(
                    assertion = RequireKind.REQUIRE,
                ).create(requirements),
            )

        return files.values.map {
            it.build()
        }
    }

    @JvmStatic
    fun writeFiles(outputDirectory: File, files: List<FileSpec>) {
        files.forEach {
            it.writeTo(outputDirectory)
        }
    }

    @JvmStatic
    fun setTag(tag: String?, includeTagInPackage: Boolean) {
        packagePrefix = when {
            includeTagInPackage -> "$PACKAGE_GENERATED.v" +
                tag?.replace(".", "_")
            else -> PACKAGE_GENERATED
        }
    }

    @JvmStatic
    fun generateCodeGenUtils(): FileSpec {
        val codegenUtilsFileSpec =
            FileSpec.builder(
                CODE_GENERATION_PACKAGE_NAME,
                CODE_GENERATION_UTILS_FILENAME,
            )
        codegenUtilsFileSpec.addComment("Generated code, do not edit.")
        codegenUtilsFileSpec.addOptionalUtils()
        return codegenUtilsFileSpec.build()
    }

    private fun FileSpec.Builder.addOptionalUtils() {
        addImport("$packagePrefix.lang.core", "OptionalFacade", "SomeFacade", "NoneFacade")
        addImport(Optional::class, "")

        val t = TypeVariableName("T", listOf(Any::class.asTypeName())).copy(reified = true)

        val asOptional = FunSpec.builder("asOptional")
            .receiver(TypeVariableName("OptionalFacade<T>"))
            .addModifiers(KModifier.INLINE)
            .addTypeVariable(t)
            .addCode(
                """
                        |return when (this) {
                        |   is OptionalFacade.SomeT<T> -> Optional.of(this.value.result)
                        |   is OptionalFacade.None<T> -> Optional.empty()
                        |}
                    """.trimMargin(),
            )
            .returns(Optional::class.java.asClassName().args(listOf(t)))

        val some = FunSpec.builder("some")
            .receiver(TypeVariableName("OptionalFacade.Companion"))
            .addModifiers(KModifier.INLINE)
            .addTypeVariable(t)
            .addParameter("payload", t)
            .addCode("return OptionalFacade<T>(SomeFacade.create(payload))")
            .returns(TypeVariableName("OptionalFacade<T>"))

        val none = FunSpec.builder("none")
            .receiver(TypeVariableName("OptionalFacade.Companion"))
            .addModifiers(KModifier.INLINE)
            .addTypeVariable(t)
            .addCode("return OptionalFacade<T>(NoneFacade)")
            .returns(TypeVariableName("OptionalFacade<T>"))

        listOf(asOptional, some, none).forEach {
            addFunction(
                it
                    .addCode(
                        CodeBlock.builder()
                            .add("\n")
                            .build(),
                    )
                    .build(),
            )
        }
    }

    private fun MutableMap<String, FileSpec.Builder>.fileBuilderFor(
        notNullNameMsg: String,
        qualifiedFileName: String,
    ): FileSpec.Builder {
        return getOrPut(qualifiedFileName) {
            val builder = FileSpec.builder(
                packageName(qualifiedFileName),
                if (qualifiedFileName.isBlank()) {
                    "RootPackage"
                } else {
                    qualifiedFileName.substringAfterLast(".")
                },
            )
            builder
                .addComment("Generated code, do not edit.")
                .addImport(
                    CODE_GENERATION_PACKAGE_NAME,
                    Party::class.simpleName ?: error(notNullNameMsg),
                    Amount::class.simpleName ?: error(notNullNameMsg),
                    ProtocolReference::class.simpleName ?: error(notNullNameMsg),
                    CodeGeneration::class.simpleName ?: error(notNullNameMsg),
                    Blob::class.simpleName ?: error(notNullNameMsg),
                )
                .addImport(Optional::class, "")
        }
    }

    private fun findDerivedEnumPrototype(
        prototypeId: String,
        protosByPrototypeId: Map<String, Proto<out Type>>,
        derivedTypeId: DerivedTypeId,
    ): EnumProto {
        val name = derivedTypeId.derivedFrom(prototypeId)
        return protosByPrototypeId[name] as? EnumProto?
            ?: error("Internal error: Derived enum '$name' not present.")
    }
}

const val DYNAMIC_GENERATION: String = "DynamicGeneration"
const val PACKAGE_GENERATED: String = "com.valrenia.npl.api.generated"
const val CODE_GENERATION_PACKAGE_NAME: String = "com.valrenia.codegen"
const val CODE_GENERATION_UTILS_FILENAME: String = "CodeGenerationUtils"
/**
 * Appended after a cast to reach the wrapped Kotlin value of a ClientValue.
 */
const val VALUE_PROPERTY_ACCESSOR = ".value"
const val prototypeId = "prototypeId"

/**
 * The generated initializers cast ClientValue instances to parameterized and type-variable types,
 * which the compiler reports as unchecked.
 */
fun typeBuilderCalled(name: String, typeParameters: List<TypeParameter> = emptyList()): TypeSpec.Builder =
    TypeSpec.classBuilder(name).addTypeVariables(typeParameters.map { TypeVariableName(it.templateName) })
        .addAnnotation(AnnotationSpec.builder(Suppress::class).addMember("%S", "UNCHECKED_CAST").build())

fun objectBuilderCalled(name: String): TypeSpec.Builder = TypeSpec.objectBuilder(name)
    .addAnnotation(AnnotationSpec.builder(Suppress::class).addMember("%S", "UNCHECKED_CAST").build())

/**
 * Without a dot the file part is empty and dropped. An empty packagePrefix is dropped too, so
 * neither leaves a stray '.'.
 */
fun packageName(fileName: String): String =
    listOf(Generator.packagePrefix, fileName.substringBeforeLast(".", "")).filter(String::isNotEmpty).joinToString(".")

/**
 * The simple name comes from the raw typeName after its last '/', the package from fileName. For
 * example, an untagged "/a/b/Foo" with suffix "Proxy" gives package "<prefix>.a.b" and class
 * "FooProxy".
 */
fun className(
    typeName: String,
    suffix: String
) =
    ClassName(packageName(fileName(typeName)), typeName.simpleName() + suffix)

fun prefixedClassName(
    typeName: String,
    prefix: String,
    suffix: String
) =
    ClassName(packageName(fileName(typeName)), prefix + typeName.simpleName() + suffix)

fun proxySimpleName(type: Type) =
    className(type.name, "Proxy").simpleName

fun proxyName(type: Type) =
    className(type.name, "Proxy")

fun proxyName(typeName: String) =
    className(typeName, "Proxy")

fun facadeSimpleName(type: Type) =
    className(type.name, "Facade").simpleName

fun facadeName(type: Type) =
    className(type.name, "Facade")

fun facadeName(typeName: String) =
    className(typeName, "Facade")

fun facadeFactorySimpleName(type: Type) =
    prefixedClassName(type.name, "create", "Facade").simpleName

/**
 * Rewrites the "$" separator so the enum name is placed under the owning type's "Facade" name.
 */
fun enumName(typeName: String) =
    className(typeName.replace("$", "Facade."), "Enum")

fun fileName(typeName: String): String =
    TaggerUtils.untagged(typeName).replace("/", ".").removePrefix(".")

private fun String.simpleName(): String =
    substringAfterLast('/')

/**
 * KotlinPoet rejects parameterizedBy with an empty argument list, so a type with no arguments must
 * stay a plain ClassName.
 */
fun ClassName.args(typeArguments: List<TypeName>): TypeName =
    if (typeArguments.isEmpty()) {
        this
    } else {
        this.parameterizedBy(typeArguments)
    }

/**
 * Unions and generic values have no single runtime class, so they fall back to ClientValue. Any
 * other unlisted type throws IllegalArgumentException.
 */
fun clientValueClassOf(type: Type): TypeName =
    when (type) {
        is ProtocolType -> ClientProtocolReferenceValue::class.asClassName()
        is NumberType -> ClientNumberValue::class.asClassName()
        is TextType -> ClientTextValue::class.asClassName()
        is BooleanType -> ClientBooleanValue::class.asClassName()
        is PartyType -> ClientPartyValue::class.asClassName()
        is DateTimeType -> ClientDateTimeValue::class.asClassName()
        is LocalDateType -> ClientLocalDateValue::class.asClassName()
        is StructType -> ClientStructValue::class.asClassName()
        is IdentifierType -> ClientIdentifierValue::class.asClassName()
        is SymbolType -> ClientAmountValue::class.asClassName()
        is DurationType -> ClientDurationValue::class.asClassName()
        is PeriodType -> ClientPeriodValue::class.asClassName()
        is BlobType -> ClientBlobValue::class.asClassName()
        is ListType -> ClientListValue::class.asClassName().parameterizedBy(clientValueClassOf(type.argument().resolved))
        is SetType -> ClientSetValue::class.asClassName().parameterizedBy(clientValueClassOf(type.argument().resolved))
        is MapType ->
            ClientMapValue::class.asClassName().parameterizedBy(
                clientValueClassOf(type.keyType().resolved),
                clientValueClassOf(type.valueType().resolved),
            )
        is UnitType -> ClientUnitValue::class.asClassName()
        is UnionType -> ClientValue::class.asClassName()
        is EnumType -> ClientEnumValue::class.asClassName()

        // Generic types
        is GenericType -> ClientValue::class.asClassName()

        else -> throw IllegalArgumentException(type.toString())
    }

/**
 * originalTypeRef is only used for unions, to recover type arguments the union itself does not
 * carry. The type variable name for generics must match the one declared by typeBuilderCalled.
 */
fun kotlinValueClassOf(type: Type, originalTypeRef: TypeInstanceRef? = null): TypeName =
    when (type) {
        is ProtocolType -> ProtocolReference::class.asClassName()
        is NumberType -> BigDecimal::class.asClassName()
        is TextType -> String::class.asClassName()
        is BooleanType -> Boolean::class.asClassName()
        is PartyType -> Party::class.asClassName()
        is DateTimeType -> ZonedDateTime::class.asClassName()
        is LocalDateType -> LocalDate::class.asClassName()
        is StructType -> facadeName(type).args(type.typeArguments.map { kotlinValueClassOf(it.resolved, it) })
        is IdentifierType -> facadeName(type)
        is SymbolType -> Amount::class.asClassName()
        is DurationType -> Duration::class.asClassName()
        is PeriodType -> Period::class.asClassName()
        is BlobType -> Blob::class.asClassName()
        is ListType -> List::class.asClassName().parameterizedBy(kotlinValueClassOf(type.argument().resolved, type.argument()))
        is SetType -> Set::class.asClassName().parameterizedBy(kotlinValueClassOf(type.argument().resolved, type.argument()))
        is MapType ->
            LinkedHashMap::class.asClassName().parameterizedBy(
                kotlinValueClassOf(type.keyType().resolved, type.keyType()),
                kotlinValueClassOf(type.valueType().resolved, type.valueType()),
            )
        is UnitType -> Unit::class.asClassName()
        is UnionType -> facadeName(type).args(unionTypeArguments(type, originalTypeRef))
        is EnumType -> enumName(type.name)

        // Generic types
        is GenericType -> TypeVariableName(type.typeParameter.templateName)

        else -> throw IllegalArgumentException(type.toString())
    }

/**
 * Placeholder values for generated code. Text uses the name as its content, and Party is made
 * from the name. An enum with no values throws NoSuchElementException.
 */
fun kotlinDefaultValueFor(type: Type, name: String): CodeBlock =
    when (type) {
        is ProtocolType -> type.protocolCode()
        is NumberType -> CodeBlock.of("%T(1L)", BigDecimal::class.asClassName())
        is TextType -> CodeBlock.of("\"$name\"")
        is BooleanType -> CodeBlock.of("false")
        is PartyType -> CodeBlock.of("%T(%S)", Party::class.asClassName(), name)
        is DateTimeType -> CodeBlock.of("%T.now()", ZonedDateTime::class.asClassName())
        is LocalDateType -> CodeBlock.of("%T.now()", LocalDate::class.asClassName())
        is StructType -> type.structCode()
        is IdentifierType -> CodeBlock.of("%T()", facadeName(type))
        is SymbolType -> CodeBlock.of("%T(%T(1L), %L)", Amount::class.asClassName(), BigDecimal::class.asClassName(), "\"unit\"")
        is DurationType -> CodeBlock.of("%T.ofSeconds(60)", Duration::class.asClassName())
        is PeriodType -> CodeBlock.of("%T.ofYears(1)", Period::class.asClassName())
        is BlobType -> CodeBlock.of("%T(\"data:,\")", Blob::class.asClassName())
        is ListType -> CodeBlock.of("emptyList()")
        is SetType -> CodeBlock.of("emptySet()")
        is MapType -> CodeBlock.of("linkedMapOf()")
        is UnitType -> CodeBlock.of("%T", Unit::class.asClassName())
        is UnionType -> type.unionCode(name)
        is EnumType -> CodeBlock.of("%T.%L", enumName(type.name), type.values().first())

        // Generic types
        is GenericType -> CodeBlock.of(TypeVariableName(type.typeParameter.templateName).toString())
        else -> throw IllegalArgumentException(type.toString())
    }

/**
 * Relies on the facade exposing a const prototypeId, as built by prototypeIdPropertyFor.
 */
private fun ProtocolType.protocolCode() = CodeBlock.of("%T(%T.randomUUID(), %T.prototypeId)", ProtocolReference::class.asClassName(), UUID::class.asClassName(), facadeName(this))

/**
 * Needs at least two member types when the optional branch is taken, since index 1 is read
 * directly; otherwise IndexOutOfBoundsException.
 */
private fun UnionType.unionCode(name: String): CodeBlock {
    // An optional protocol takes its default value from the second member type of the union
    return if (this.name.contains("Optional") && this.resolveType() is ProtocolType) {
        this.getUnionCode(name, 1)
    } else {
        this.getUnionCode(name)
    }
}

private fun UnionType.getUnionCode(name: String, index: Int = 0): CodeBlock =
    CodeBlock
        .of(
            "%T%L(%L)",
            facadeName(this),
            typeArguments.getTypeArguments(),
            getDefaultValue(index, name),
        )

private fun UnionType.getDefaultValue(index: Int, name: String): CodeBlock = CodeBlock.of("%L", kotlinDefaultValueFor(this.types.get(index).resolved, name))

/**
 * Only lists, sets, unions and structs are descended; a map or any other type stops here. An empty
 * union or a struct with no members throws NoSuchElementException from first().
 */
private fun Type.resolveType(): Type = when (this) {
    // A list resolves to its element type
    is ListType -> {
        this.argument().resolved.resolveType()
    }
    // A union resolves to its first member type
    is UnionType -> {
        this.types.first().resolved.resolveType()
    }
    // A struct resolves to the type of its first member
    is StructType -> {
        this.members.first().type.resolved.resolveType()
    }
    is SetType -> {
        this.argument().resolved.resolveType()
    }
    else -> this
}

/**
 * A struct without members is referenced without a call, matching structProperty, which also
 * treats it as a single instance.
 */
private fun StructType.structCode(): CodeBlock {
    return if (members.isEmpty()) {
        CodeBlock.of("%T%L", facadeName(this), typeArguments.getTypeArguments())
    } else {
        CodeBlock.of(
            "%T%L(%L)",
            facadeName(this),
            typeArguments.getTypeArguments(),
            getStructMembers(),
        )
    }
}

/**
 * One %L per member, in member order. The defaults are positional, so the order must match the
 * facade constructor.
 */
private fun StructType.getStructMembers(): CodeBlock {
    return CodeBlock.of(
        members.joinToString(", ") { "%L" },
        *members.map { kotlinDefaultValueFor(it.type.resolved, it.name) }.toTypedArray(),
    )
}

/**
 * An empty list yields an empty string, so no angle brackets are emitted. The arguments are
 * resolved without their refs, so nested unions here get no recovered arguments.
 */
private fun List<TypeInstanceRef>.getTypeArguments() =
    CodeBlock.of(
        if (isNotEmpty()) TypeIdUtils.typeParametersJoined(this.map { "%T" }) else "",
        *this.map { kotlinValueClassOf(it.resolved) }.toTypedArray(),
    )

/**
 * Explicit union arguments take precedence. Without them, arguments come from the first positional
 * substitute along the reference chain. With no reference, or none found, the facade is used
 * without type arguments.
 */
private fun unionTypeArguments(type: UnionType, originalTypeRef: TypeInstanceRef?): List<TypeName> {
    val explicitTypeArguments = type.typeArguments.map { typeArgument ->
        kotlinValueClassOf(typeArgument.resolved, typeArgument)
    }

    if (explicitTypeArguments.isNotEmpty()) {
        return explicitTypeArguments
    }

    if (originalTypeRef == null) {
        return emptyList()
    }

    val substituteRef = originalTypeRef.findPositionalSubstituteRef() ?: return emptyList()

    return substituteRef.typeArguments.map { typeArgument ->
        kotlinValueClassOf(typeArgument.resolved, typeArgument)
    }
}

/**
 * Walks through substitution and direct instance refs until a positional substitute appears; any
 * other ref ends the search with null.
 */
private fun TypeRef.findPositionalSubstituteRef(): PositionalSubstituteRef? = when (this) {
    is PositionalSubstituteRef -> this
    is TypeSubstitutionRef -> ref.findPositionalSubstituteRef()
    is DirectTypeInstanceRef -> ref.findPositionalSubstituteRef()
    else -> null
}

/**
 * Builds the reverse of property: Kotlin value back to its ClientValue. Maps collect into
 * LinkedHashMap to keep entry order.
 */
fun clientValueConstructorFor(type: Type, argName: String): CodeBlock =
    when (type) {
        is ProtocolType -> CodeBlock.of("%T(%L.id)", ClientProtocolReferenceValue::class, argName)
        is PartyType -> CodeBlock.of("%T(%L.entity, %L.access)", ClientPartyValue::class, argName, argName)
        is SymbolType -> CodeBlock.of("%T(%L.unit, %L.amount)", ClientAmountValue::class, argName, argName)
        is BlobType -> CodeBlock.of("%T(%L.contents)", ClientBlobValue::class, argName)
        is NumberType, TextType, BooleanType, DateTimeType, DurationType, PeriodType, LocalDateType ->
            CodeBlock.of("%T(%L)", clientValueClassOf(type), argName)
        is StructType -> CodeBlock.of("%L.toClientStructValue()", argName)
        is IdentifierType -> CodeBlock.of("%L.toClientIdentifierValue()", argName)
        is ListType -> CodeBlock.of("%T(%L.map·{ %L })", ClientListValue::class, argName, clientValueConstructorFor(type.argument().resolved, "it"))
        is SetType -> CodeBlock.of("%T(%L.map·{ %L }.toSet())", ClientSetValue::class, argName, clientValueConstructorFor(type.argument().resolved, "it"))
        is MapType -> CodeBlock.of(
            "%T(%L.map·{ (k, v) -> %L·to %L }.toMap(%T<%T, %T>()))",
            ClientMapValue::class,
            argName,
            clientValueConstructorFor(type.keyType().resolved, "k"),
            clientValueConstructorFor(type.valueType().resolved, "v"),
            LinkedHashMap::class.java,
            ClientValue::class.java,
            ClientValue::class.java,
        )
        is UnitType -> CodeBlock.of("%T", ClientUnitValue::class)
        is UnionType -> CodeBlock.of("%L.toClientUnionValue()", argName)
        is EnumType -> CodeBlock.of("%L.toClientEnumValue()", argName)

        is GenericType -> CodeBlock.of("CodeGeneration.wrap(%L)", argName)

        else -> throw IllegalArgumentException("Unsupported type $type")
    }

/**
 * The input is read by key, e.g. inputTarget "args" and name "x" give args["x"].
 */
fun asPropertySpec(
    propertyName: String,
    type: Type,
    originalTypeRef: TypeInstanceRef?,
    inputTarget: String,
): PropertySpec =
    property(type, originalTypeRef, inputTarget + "[\"$propertyName\"]").buildProperty(propertyName)

/**
 * The input is read by position, e.g. args[2].
 */
fun asPropertySpec(
    propertyName: String,
    type: Type,
    originalTypeRef: TypeInstanceRef?,
    inputTarget: String,
    index: Int
): PropertySpec =
    property(type, originalTypeRef, inputTarget + "[$index]").buildProperty(propertyName)

private fun Pair<TypeName, CodeBlock>.buildProperty(propertyName: String) =
    PropertySpec.builder(propertyName, this.first).initializer(this.second).build()

/**
 * Returns the Kotlin property type and an initializer that converts a ClientValue expression. cast
 * = false is for element expressions that are already typed by an enclosing cast. Unit ignores the
 * input.
 */
fun property(type: Type, originalTypeRef: TypeInstanceRef?, inputTarget: String, cast: Boolean = true): Pair<TypeName, CodeBlock> =
    when (type) {
        is ListType -> collectionProperty(type as CollectionType, inputTarget, "toList()", cast)
        is SetType -> collectionProperty(type as CollectionType, inputTarget, "toSet()", cast)
        is MapType -> mapProperty(type, inputTarget, cast)
        is StructType -> structProperty(type, inputTarget, cast)
        is PartyType -> partyProperty(type, inputTarget, cast)
        is IdentifierType -> identifierProperty(type, inputTarget, cast)
        is SymbolType -> symbolProperty(type, inputTarget, cast)
        is ProtocolType -> protocolProperty(type, inputTarget, cast)

        is UnitType -> kotlinValueClassOf(type) to CodeBlock.of("Unit")

        is UnionType -> unionProperty(type, originalTypeRef, inputTarget, cast)
        is EnumType -> enumProperty(type, inputTarget, cast)
        is BlobType -> blobProperty(type, inputTarget)

        is GenericType -> genericProperty(type, inputTarget)

        else -> defaultProperty(type, inputTarget, cast, VALUE_PROPERTY_ACCESSOR)
    }

/**
 * The value is always cast to ClientBlobValue; there is no unchecked variant.
 */
fun blobProperty(type: BlobType, inputTarget: String): Pair<TypeName, CodeBlock> {
    val className = kotlinValueClassOf(type)
    return className to CodeBlock.of("%T((%L as %T).value)", className, inputTarget, ClientBlobValue::class)
}

/**
 * The !! throws NullPointerException on a null input. The cast to the type variable is unchecked.
 */
fun genericProperty(type: GenericType, inputTarget: String): Pair<TypeName, CodeBlock> {
    val className = kotlinValueClassOf(type)
    return className to CodeBlock.of("(%T.generation.unwrap(%L!!) as %T)", ClassName(Generator.packagePrefix, DYNAMIC_GENERATION), inputTarget, className)
}

/**
 * The outer cast already types the value as e.g. ClientListValue<ClientNumberValue>, so each
 * element is converted with cast = false. For List<Number> read from args["x"] this yields
 * ((args["x"] as ClientListValue<ClientNumberValue>).value).map { it.value }.toList().
 */
private fun <T : CollectionType> collectionProperty(
    type: T,
    inputTarget: String,
    toCollection: String,
    cast: Boolean,
): Pair<TypeName, CodeBlock> {
    val (t, c) = defaultProperty(type as Type, inputTarget, cast, VALUE_PROPERTY_ACCESSOR)
    val mapStatement = property(type.argument().resolved, type.argument(), "it", false)
    return t to CodeBlock.of("(%L).map·{ %L }.%L", c, mapStatement.second, toCollection)
}

/**
 * toMap into a LinkedHashMap keeps the entry order of the input, matching the LinkedHashMap type
 * from kotlinValueClassOf. If two keys convert to equal values, the later entry wins.
 */
private fun mapProperty(
    type: MapType,
    inputTarget: String,
    cast: Boolean,
): Pair<TypeName, CodeBlock> {
    val (t, c) = defaultProperty(type, inputTarget, cast, VALUE_PROPERTY_ACCESSOR)
    val mapKeyStatement = property(type.keyType().resolved, type.keyType(), "k", false)
    val mapValueStatement = property(type.valueType().resolved, type.valueType(), "v", false)
    return t to CodeBlock.of(
        "(%L).map·{ (k, v) -> %L·to %L }.toMap(%T())",
        c,
        mapKeyStatement.second,
        mapValueStatement.second,
        LinkedHashMap::class.java,
    )
}

/**
 * A memberless struct ignores the input and refers to the facade itself.
 */
private fun structProperty(type: Type, inputTarget: String, cast: Boolean): Pair<TypeName, CodeBlock> {
    val className = kotlinValueClassOf(type)
    val members = (type as StructType).members
    val facade = facadeName(type).args(type.typeArguments.map { kotlinValueClassOf(it.resolved) })
    return className to when {
        members.isEmpty() -> CodeBlock.of("%T", facade)
        cast -> CodeBlock.of("%T(%L as %T)", facade, inputTarget, ClientStructValue::class)
        else -> CodeBlock.of("%T(%L)", facade, inputTarget)
    }
}

private fun identifierProperty(type: Type, inputTarget: String, cast: Boolean): Pair<TypeName, CodeBlock> {
    val className = kotlinValueClassOf(type)
    val block = facadeName(type)
    return className to when {
        cast -> CodeBlock.of("%T(%L as %T)", block, inputTarget, ClientIdentifierValue::class)
        else -> CodeBlock.of("%T(%L)", block, inputTarget)
    }
}

private fun unionProperty(type: UnionType, originalTypeRef: TypeInstanceRef?, inputTarget: String, cast: Boolean): Pair<TypeName, CodeBlock> {
    val className = kotlinValueClassOf(type, originalTypeRef)
    return className to when {
        cast -> CodeBlock.of("%T(%L as %T)", className, inputTarget, ClientValue::class)
        else -> CodeBlock.of("%T(%L)", className, inputTarget)
    }
}

private fun enumProperty(type: Type, inputTarget: String, cast: Boolean): Pair<TypeName, CodeBlock> {
    val className = kotlinValueClassOf(type)
    return className to when {
        cast -> CodeBlock.of("%T.create(%L as %T)", enumName(type.name), inputTarget, ClientEnumValue::class)
        else -> CodeBlock.of("%T.create(%L)", enumName(type.name), inputTarget)
    }
}

/**
 * No unwrap here, so it is the ClientPartyValue itself; its entity and access are copied into
 * Party.
 */
private fun partyProperty(type: PartyType, inputTarget: String, cast: Boolean): Pair<TypeName, CodeBlock> {
    val (_, c) = defaultProperty(type, inputTarget, cast)
    return kotlinValueClassOf(type).let { propertyType ->
        propertyType to CodeBlock.of("%L.let·{ %T(it.entity, it.access) }", c, propertyType)
    }
}

private fun symbolProperty(type: SymbolType, inputTarget: String, cast: Boolean): Pair<TypeName, CodeBlock> {
    val (_, c) = defaultProperty(type, inputTarget, cast)
    return kotlinValueClassOf(type).let { propertyType ->
        propertyType to CodeBlock.of("%L.let·{ %T(it.value, it.prototypeId) }", c, propertyType)
    }
}

private fun protocolProperty(type: ProtocolType, inputTarget: String, cast: Boolean): Pair<TypeName, CodeBlock> {
    val (_, c) = defaultProperty(type, inputTarget, cast)
    return kotlinValueClassOf(type).let { propertyType ->
        propertyType to CodeBlock.of("%L.let·{ %T(it.value, it.typeName) }", c, propertyType)
    }
}

/**
 * unwrap goes after the closing parenthesis, e.g. (args["x"] as ClientTextValue).value. Without
 * cast the expression is used unchecked.
 */
private fun defaultProperty(
    type: Type,
    inputTarget: String,
    cast: Boolean = true,
    unwrap: String = "",
): Pair<TypeName, CodeBlock> {
    val apiType = clientValueClassOf(type)
    val block = when {
        cast -> CodeBlock.of("(%L as %T)$unwrap", inputTarget, apiType)
        else -> CodeBlock.of("%L$unwrap", inputTarget)
    }
    return kotlinValueClassOf(type) to block
}

/**
 * Separators go only between entries: three inputs give "a, b, c". An empty collection gives an
 * empty block.
 */
fun <T> commaSeparated(inputs: Collection<T>, c: (T) -> CodeBlock): CodeBlock =
    CodeBlock.builder().also { cb ->
        inputs.map(c).also { args ->
            args.dropLast(1).forEach { cb.add(it).add(", ") }
            args.lastOrNull()?.let { cb.add(it) }
        }
    }.build()

/**
 * const, so generated code can read it statically as Facade.prototypeId.
 */
fun prototypeIdPropertyFor(prototypeId: String): PropertySpec =
    PropertySpec.builder("prototypeId", String::class, KModifier.CONST)
        .initializer(CodeBlock.of("%S", prototypeId))
        .build()

/**
 * The id is the typeId of the proto's resolved actual type.
 */
fun prototypeIdPropertyFor(u: Proto<*>) =
    prototypeIdPropertyFor(u.actualType.typeInstanceRef().resolved.typeId)

