package com.valrenia.codegen

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType.DerivedTypeId
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.naming.DerivedTypeNameUtils
import com.valrenia.npl.naming.TypeNameUtils
import com.valrenia.platform.engine.values.ClientEnumValue
import com.valrenia.platform.engine.values.ClientIdentifierValue
import com.valrenia.platform.engine.values.ClientStructValue
import com.squareup.kotlinpoet.ANY
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.TypeVariableName
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName
import java.io.File
import java.util.Optional

@Suppress("TooManyFunctions")
object Generator {

    var packagePrefix = "com.valrenia.npl.api.generated"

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

        val requirements = mutableListOf<RuleProto>()
        val guards = mutableListOf<GuardProto>()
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
                                protocolProto = it,
                                protoStates = statesEnumProto,
                                protoPartyId = partyIdEnumProto,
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

        val dynamicGeneration = TypeSpec.objectBuilder("DynamicGeneration")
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
                    kind = RequireKind.GUARD,
                ).create(guards),
            )
            .addType(
                RequireResolver(
                    kind = RequireKind.REQUIRE,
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
            includeTagInPackage -> "com.valrenia.npl.api.generated.v" +
                tag?.replace(".", "_")
            else -> "com.valrenia.npl.api.generated"
        }
    }

    @JvmStatic
    fun generateCodeGenUtils(): FileSpec {
        val codegenUtilsFileSpec =
            FileSpec.builder(
                "com.valrenia.codegen",
                "CodeGenerationUtils",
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
        val file = getOrPut(qualifiedFileName) {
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
                    "com.valrenia.codegen",
                    Party::class.simpleName ?: error(notNullNameMsg),
                    Amount::class.simpleName ?: error(notNullNameMsg),
                    ProtocolReference::class.simpleName ?: error(notNullNameMsg),
                    CodeGeneration::class.simpleName ?: error(notNullNameMsg),
                    Blob::class.simpleName ?: error(notNullNameMsg),
                )
                .addImport(Optional::class, "")
        }
        return file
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
