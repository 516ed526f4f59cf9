/*
 * Builds an OpenAPI 3 YAML document from a collection of NPL prototypes, in one of two modes
 * chosen by generate. In simple mode the bundled engine.yml is parsed, and its servers, components
 * and its two POST operations are copied into one create path and one action path per protocol. In
 * full mode component schemas are first registered empty for every protocol, struct, identifier,
 * union and enum, then filled with properties, and then paths are built that reference them.
 * addRecursively maps each NPL type to a schema and descends into list, set and map element types.
 * The YAML comes back as a string, which writeToFile can store.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.BlobType
import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.DateTimeType
import com.valrenia.npl.lang.DurationType
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.GenericType
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.ListType
import com.valrenia.npl.lang.LocalDateType
import com.valrenia.npl.lang.MapType
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.PeriodType
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.SetType
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.naming.TaggerUtils.untagged
import com.valrenia.npl.naming.TypeNameUtils

import io.swagger.v3.core.util.Yaml
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.DateSchema
import io.swagger.v3.oas.models.media.DateTimeSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MapSchema
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.media.UUIDSchema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses
import io.swagger.v3.oas.models.security.SecurityRequirement
import io.swagger.v3.oas.models.tags.Tag
import io.swagger.v3.parser.OpenAPIV3Parser

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

import kotlin.jvm.JvmStatic

/**
 * Stateless singleton: every method writes into the OpenAPI object passed to it, and the only
 * shared member is the lazily built actionParameters list.
 */
@Suppress("TooManyFunctions", "LargeClass")
object OpenApiGenerator {
    // engine paths
    const val createProtocolPath = "/api/engine/protocols"
    /**
     * Used as a lookup key into engine.yml and as the prefix of every generated action path, where
     * {action} is replaced and a '#protocol' suffix is appended.
     */
    const val actionProtocolPath = "/api/engine/protocols/{protocolId}/actions/{action}"

    // 'engine.yml'
    private const val engineFile = "engine.yml"

    // generated open-api specifications
    private const val outputOpenApiFile = "openapi.yml"

    /**
     * Accepted values of the mode argument to generate; any other value, including null, makes
     * generate return null.
     */
    private const val simple = "simple"
    private const val full = "full"

    /**
     * Prefixes for operationIds that keep the create and action ids of the same protocol apart,
     * e.g. a protocol named '/demo/Iou' gets 'create__demo_Iou'.
     */
    private const val create_prefix = "create__"
    private const val action_prefix = "action__"

    /**
     * Skeleton parsed anew on every call, so each generation starts from its own OpenAPI object;
     * both generators replace the servers and components it yields.
     */
    private val baseOpenApiSpecs = """
openapi: 3.0.1
info:
   title: auto-generation from NPL protocols
   version: 1.0
servers:
   -
tags:
   -
paths:
components:
""".trimIndent()

    /**
     * Entry point: the mode string selects the generator, and tag, when non-blank, becomes
     * info.version.
     */
    @JvmStatic
    fun generate(protos: Collection<Proto<out Type>>, tag: String?, mode: String?): String? =
        when (mode) {
            simple -> generateSimple(protos, tag)
            full -> generateFull(protos, tag)
            else -> null // no-op
        }

    private fun generateSimple(protos: Collection<Proto<out Type>>, tag: String?): String {
        // engine.yml is read from the classpath and parsed each time; its servers, components and
        // POST operations are the templates for the simple variant.
        val engineOpenApi = OpenAPIV3Parser().readContents(getEngineOpenApi(), null, null).openAPI

        // create specifications on top of 'engine.yml'
        val openApi = OpenAPIV3Parser().readContents(baseOpenApiSpecs, null, null).openAPI
        // The title stays "auto-generation from NPL protocols", prefixed with the mode, e.g.
        // "Simple auto-generation from NPL protocols".
        openApi.info.title = "Simple ${openApi.info.title}"
        openApi.infoVersion(tag)
        openApi.servers(engineOpenApi.servers)
        // The engine components object itself is attached, and its parameters map is then emptied;
        // the rest of the engine components are kept as they are.
        openApi.components(engineOpenApi.components)
        openApi.components.parameters(emptyMap())

        // Both engine operations must exist; a missing one aborts generation with a
        // RuntimeException before any path is added.
        val createProtocolOp = engineOpenApi.paths[createProtocolPath]?.post
            ?: throw RuntimeException("Unable to find POST operation '$createProtocolPath' in '$engineFile'")

        val actionProtocolOp = engineOpenApi.paths[actionProtocolPath]?.post
            ?: throw RuntimeException("Unable to find POST operation '$actionProtocolPath' in '$engineFile'")
        // Passing the engine operations makes every protocol path a copy of them rather than a
        // schema-derived operation.
        addProtocolPaths(protos, createProtocolOp, actionProtocolOp, openApi)

        return Yaml.pretty(openApi)
    }

    private fun generateFull(protos: Collection<Proto<out Type>>, tag: String?): String? {
        val engineOpenApi = OpenAPIV3Parser().readContents(getEngineOpenApi(), null, null).openAPI

        // create specifications on top of 'engine.yml'
        val openApi = OpenAPIV3Parser().readContents(baseOpenApiSpecs, null, null).openAPI
        openApi.info.title = "Full ${openApi.info.title}"
        openApi.infoVersion(tag)
        openApi.servers(engineOpenApi.servers)
        // Only the engine security schemes are kept; all schemas in full mode come from the
        // prototypes.
        openApi.components(Components().securitySchemes(engineOpenApi.components.securitySchemes))

        // Order matters: the gen*Props methods look schemas up and throw IllegalStateException if
        // addComponentSchemas has not registered them yet, and the paths reference those schemas
        // by name.
        listOf(
            { addComponentSchemas(protos, openApi) },
            { addComponentProperties(protos, openApi) },
            { addProtocolPaths(protos, null, null, openApi) },
        ).forEach { it() }

        return Yaml.pretty(openApi)
    }

    /**
     * First pass of full mode: registers each type under its name with no properties yet, so that
     * any later $ref can point to it whatever order the prototypes come in.
     */
    internal fun addComponentSchemas(protos: Collection<Proto<out Type>>, openApi: OpenAPI) {
        protos.forEach {
            // The key must be computed exactly as in addComponentProperties and addProperty, or
            // the later lookups and $refs miss it.
            val uniqueName = openApiName(it.actualType.name.untagged())

            // Enums become string schemas and the other custom types object schemas; prototypes of
            // any other kind, actions among them, get no schema. A repeated name replaces the
            // earlier entry.
            when (it) {
                is ProtocolProto,
                is StructProto,
                is IdentifierProto,
                is UnionProto,
                -> createEmptySchema(uniqueName, ObjectSchema(), openApi)

                is EnumProto -> createEmptySchema(uniqueName, StringSchema(), openApi)
                else -> {}
            }
        }

        // Schemas are re-sorted by name so the output order does not depend on the order of the
        // prototypes.
        openApi.components.schemas(openApi.components.schemas.toSortedMap())
    }

    /**
     * Second pass: fills the schemas registered by addComponentSchemas; it must see the same
     * prototypes, since each branch throws when its schema is missing.
     */
    internal fun addComponentProperties(protos: Collection<Proto<out Type>>, openApi: OpenAPI) {
        protos.forEach {
            val uniqueName = openApiName(it.actualType.name.untagged())

            when (it) {
                is EnumProto -> genEnumProps(uniqueName, it, openApi)
                is IdentifierProto -> genIdentifierProps(uniqueName, openApi)
                is ProtocolProto -> genProtocolProps(uniqueName, it, openApi)
                is StructProto -> genStructProps(uniqueName, it, openApi)
                is UnionProto -> genUnionProps(uniqueName, it, openApi)
                else -> {}
            }
        }
    }

    /**
     * A supplied engine operation (simple mode) is copied; without one (full mode) an operation is
     * built from the protocol's component schema.
     */
    private fun addProtocolCreationPath(createProtocolOp: Operation?, sanitizedProtocolName: String, openApi: OpenAPI) {
        val op = if (createProtocolOp != null) {
            // prefer using op created for simple variant (if exists) to derive entry for this protocol only
            createSimpleProtocolOp(createProtocolOp, sanitizedProtocolName) ?: createFullProtocolOp(
                sanitizedProtocolName,
                openApi,
            )
        } else {
            createFullProtocolOp(sanitizedProtocolName, openApi)
        }
        // The '#' suffix gives each protocol its own path key under the same engine URL, e.g.
        // '/api/engine/protocols#Iou'.
        openApi.path("$createProtocolPath#$sanitizedProtocolName", PathItem().post(op))
    }

    private fun addProtocolActionPaths(
        actionProtocolOp: Operation?,
        protos: Collection<Proto<out Type>>,
        proto: ProtocolProto,
        prototypeId: String,
        sanitizedProtocolName: String,
        openApi: OpenAPI,
    ) {
        // Action names are built from the tagged protocol name so they match the actualType names
        // of the ActionProto entries, which are searched across the whole prototype collection.
        val actions = proto.actions.map { TypeNameUtils.buildTypeName(prototypeId, it) }
        val actionProtos = protos
            .filterIsInstance<ActionProto>()
            .filter { actions.contains(it.actualType.name) }

        // One POST path is added per matching action prototype; actions without a prototype in the
        // collection get no path.
        actionProtos.forEach { actionProto ->
            val actionName = ProtoId.simpleName(actionProto.type.protoId)

            // prefer using op created for simple variant (if exists) to derive entry for one protocol action only
            val op = if (actionProtocolOp != null) {
                actionSimpleProtocolOp(actionProtocolOp, sanitizedProtocolName, actionName) ?: actionFullProtocolOp(
                    sanitizedProtocolName,
                    actionName,
                    actionProto,
                    openApi,
                )
            } else {
                actionFullProtocolOp(sanitizedProtocolName, actionName, actionProto, openApi)
            }

            // For protocol 'Iou' and action 'pay' this gives
            // '/api/engine/protocols/{protocolId}/actions/pay#Iou'; the protocolId placeholder
            // stays a path parameter.
            val path = "$actionProtocolPath#$sanitizedProtocolName".replace("{action}", actionName)
            openApi.path(path, PathItem().post(op))
        }
    }

    /**
     * Adds one tag, one create path and the action paths for each protocol prototype; null
     * operations select the full, schema-based variants.
     */
    internal fun addProtocolPaths(
        protos: Collection<Proto<out Type>>,
        createProtocolOp: Operation?,
        actionProtocolOp: Operation?,
        openApi: OpenAPI,
    ) {
        protos.forEach { proto ->
            if (proto is ProtocolProto) {
                val protocolName = proto.actualType.name
                // The untagged name is used for tags, paths and ids, while the tagged protocolName
                // is still needed to match action prototypes.
                val sanitizedProtocolName = protocolName.untagged()

                // A tag is added for each protocol prototype; two prototypes with the same
                // untagged name produce two tags.
                openApi.addTagsItem(Tag().name(sanitizedProtocolName))

                addProtocolCreationPath(createProtocolOp, sanitizedProtocolName, openApi)
                addProtocolActionPaths(actionProtocolOp, protos, proto, protocolName, sanitizedProtocolName, openApi)
            }
        }
    }

    /**
     * Each variant name is appended to the enum list of the string schema registered for the enum.
     */
    private fun genEnumProps(uniqueName: String, proto: EnumProto, openApi: OpenAPI) {
        val strSchema = openApi.components.schemas[uniqueName] as? StringSchema
            ?: throw IllegalStateException("Missing Schema for '$uniqueName'")
        proto.actualType.variants.forEach { strSchema.addEnumItem(it) }
    }

    /**
     * Union members become optional properties named by position (unionType0, unionType1, …), so
     * none of them enters the required list.
     */
    private fun genUnionProps(uniqueName: String, proto: UnionProto, openApi: OpenAPI) {
        val schema = openApi.components.schemas[uniqueName] as? ObjectSchema
            ?: throw IllegalStateException("Missing Schema for '$uniqueName'")
        proto.actualType.types.forEachIndexed { index, paramType ->
            addRecursively(schema, "unionType$index", paramType.resolved, openApi, false)
        }
    }

    /**
     * An identifier is an object with one optional text property named 'value'.
     */
    private fun genIdentifierProps(uniqueName: String, openApi: OpenAPI) {
        val objectSchema = openApi.components.schemas[uniqueName] as? ObjectSchema
            ?: throw IllegalStateException("Missing Schema for '$uniqueName'")
        addRecursively(objectSchema, "value", TextType, openApi, false)
    }

    private fun genStructProps(uniqueName: String, proto: StructProto, openApi: OpenAPI) {
        val schema = openApi.components.schemas[uniqueName] as? ObjectSchema
            ?: throw IllegalStateException("Missing Schema for '$uniqueName'")
        addStructMembers(schema, proto.actualType.members, openApi)
    }

    /**
     * A struct without members forbids any property through additionalProperties false; otherwise
     * each member becomes a required property.
     */
    private fun addStructMembers(parentSchema: ObjectSchema, members: List<Member>, openApi: OpenAPI) {
        if (members.isEmpty()) {
            parentSchema.additionalProperties(false)
        } else {
            members.forEach { member ->
                addRecursively(parentSchema, member.name, member.type.resolved, openApi)
            }
        }
    }

    /**
     * Protocol parameters become required properties, so this schema describes the body of the
     * full-mode create request.
     */
    private fun genProtocolProps(uniqueName: String, proto: ProtocolProto, openApi: OpenAPI) {
        val objectSchema = openApi.components.schemas[uniqueName] as? ObjectSchema
            ?: throw IllegalStateException("Missing Schema for '$uniqueName'")
        proto.actualType.parameters.forEach {
            addRecursively(objectSchema, it.name, it.type.resolved, openApi)
        }
    }

    /**
     * Only registers the schema; properties are added in the second pass.
     */
    private fun <T> createEmptySchema(uniqueName: String, schema: Schema<T>, openApi: OpenAPI) {
        openApi.components.addSchemas(uniqueName, schema)
    }

    /**
     * Maps one NPL type onto parentSchema: custom types become $refs to component schemas,
     * primitives get inline schemas, and collections create an array or map schema and recurse
     * with it as the new parent, so the element schema lands in items or additionalProperties
     * rather than under parameterName. Types matching no branch add nothing, which
     * actionFullProtocolOp relies on for its Unit fallback.
     */
    @Suppress("ComplexMethod")
    private fun <T> addRecursively(
        parentSchema: Schema<T>,
        parameterName: String,
        parameterResolvedType: Type,
        openApi: OpenAPI,
        required: Boolean = true,
    ): Unit = when (parameterResolvedType) {
        /* 'Custom' types: enum, union, struct, identifier */
        is ProtocolType -> addProperty(parentSchema, parameterName, parameterResolvedType.name, required)
        is EnumType -> addProperty(parentSchema, parameterName, parameterResolvedType.name, required)
        is UnionType -> addProperty(parentSchema, parameterName, parameterResolvedType.name, required)
        is StructType -> addProperty(parentSchema, parameterName, parameterResolvedType.name, required)
        is IdentifierType -> addProperty(parentSchema, parameterName, parameterResolvedType.name, required)

        /* primitive types: string, boolean, numbers, date-times, (localdate), (period), blob */
        is TextType -> addStringProperty(parentSchema, parameterName, required)
        is BooleanType -> addBooleanProperty(parentSchema, parameterName, required)
        is NumberType -> addNumberProperty(parentSchema, parameterName, required)
        is DateTimeType -> addDateTimeProperty(parentSchema, parameterName, required)
        is DurationType -> addDurationProperty(parentSchema, parameterName, required)
        is LocalDateType -> addLocalDateProperty(parentSchema, parameterName, required)
        is PeriodType -> addPeriodProperty(parentSchema, parameterName, required)
        is BlobType -> addBlobProperty(parentSchema, parameterName, required)

        /* Symbol type: number */
        is SymbolType -> addSymbolProperty(parentSchema, parameterName, parameterResolvedType, openApi, required)

        /* Collection types: list, set, map */
        is ListType -> addListProperty(parentSchema, parameterName, required) {
            // The element schema comes from the list's single type argument; a list of lists nests
            // one ArraySchema inside another.
            addRecursively(
                it,
                parameterName,
                parameterResolvedType.argument().resolved,
                openApi,
                required,
            )
        }
        is SetType -> addListProperty(parentSchema, parameterName, required) {
            addRecursively(
                it,
                parameterName,
                parameterResolvedType.argument().resolved,
                openApi,
                required,
            )
        }
        is MapType -> addMapProperty(parentSchema, parameterName, required) {
            // Only the value type is described; keys are left to the map schema's defaults.
            addRecursively(
                it,
                parameterName,
                parameterResolvedType.valueType().resolved,
                openApi,
                required,
            )
        }

        /* 'Generic' type: just use object */
        is GenericType -> addGenericProperty(parentSchema, parameterName, required)

        else -> {}
    }

    /**
     * Attaches propertySchema according to the parent's kind: as items of an array, as
     * additionalProperties of a map, or as a named property otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <A, B> addProperty(
        parentSchema: Schema<A>,
        propertySchema: Schema<B>,
        propertyName: String,
        required: Boolean,
    ) {
        when (parentSchema) {
            is ArraySchema -> parentSchema.items = propertySchema
            is MapSchema -> parentSchema.additionalProperties(propertySchema)
            else -> {
                // The required list is touched only for named properties, so the required flag has
                // no effect inside collections.
                if (required) parentSchema.addRequiredItem(propertyName)
                parentSchema.addProperties(propertyName, propertySchema)
            }
        }
    }

    private fun <T> addMapProperty(
        parentSchema: Schema<T>,
        parameterName: String,
        required: Boolean,
        recurse: (MapSchema) -> Unit,
    ) {
        // The map schema is attached before the recursion, which then sets its
        // additionalProperties through addProperty.
        val propertySchema = MapSchema()
        addProperty(parentSchema, propertySchema, parameterName, required)
        recurse(propertySchema)
    }

    private fun <T> addListProperty(
        parentSchema: Schema<T>,
        parameterName: String,
        required: Boolean,
        recurse: (ArraySchema) -> Unit,
    ) {
        val propertySchema = ArraySchema()
        addProperty(parentSchema, propertySchema, parameterName, required)
        recurse(propertySchema)
    }

    private fun <T> addSymbolProperty(
        schema: Schema<T>,
        parameterName: String,
        parameterResolvedType: Type,
        openApi: OpenAPI,
        required: Boolean,
    ) {
        // single() throws unless the symbol type has exactly one type argument; the shared schema,
        // an object with a required numeric 'value', is registered the first time the name appears
        // and reused afterwards.
        val symbolName = openApiName(parameterResolvedType.typeArguments.single().name)
        if (!openApi.components.schemas.keys.contains(symbolName)) {
            openApi.components.addSchemas(
                symbolName,
                ObjectSchema().addRequiredItem("value").addProperties("value", NumberSchema()),
            )
        }
        // The swagger model expands a bare name like this into a '#/components/schemas/'
        // reference, which is why openApiName strips the slashes.
        val propertySchema = ObjectSchema().`$ref`(symbolName)

        addProperty(schema, propertySchema, parameterName, required)
    }

    private fun <T> addProperty(
        parentSchema: Schema<T>,
        parameterName: String,
        customTypeName: String,
        required: Boolean,
    ) {
        // The reference uses the same untagged, underscore-joined name under which
        // addComponentSchemas registered the type.
        val propertySchema = ObjectSchema().`$ref`(openApiName(customTypeName.untagged()))
        addProperty(parentSchema, propertySchema, parameterName, required)
    }

    private fun <T> addStringProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        addProperty(parentSchema, StringSchema(), parameterName, required)
    }

    private fun <T> addGenericProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        val propertySchema = ObjectSchema().description("Generic type")
        addProperty(parentSchema, propertySchema, parameterName, required)
    }

    private fun <T> addBooleanProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        addProperty(parentSchema, BooleanSchema(), parameterName, required)
    }

    private fun <T> addNumberProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        addProperty(parentSchema, NumberSchema(), parameterName, required)
    }

    private fun <T> addDateTimeProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        addProperty(parentSchema, DateTimeSchema(), parameterName, required)
    }

    private fun <T> addDurationProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        // An ISO 8601 duration string; the example reads as 8 hours, 6 minutes and 12.345 seconds.
        val propertySchema = StringSchema().format("duration").example("PT8H6M12.345S").description("Duration")
        addProperty(parentSchema, propertySchema, parameterName, required)
    }

    private fun <T> addLocalDateProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        addProperty(parentSchema, DateSchema(), parameterName, required)
    }

    private fun <T> addPeriodProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        // An ISO 8601 period string; the example reads as 6 years, 3 months and 1 day.
        val propertySchema = StringSchema().example("P6Y3M1D").description("Period")
        addProperty(parentSchema, propertySchema, parameterName, required)
    }

    private fun <T> addBlobProperty(parentSchema: Schema<T>, parameterName: String, required: Boolean) {
        // Blobs are sent as data URI strings.
        val propertySchema = StringSchema().description("Data URI scheme.")
            .example("data:application/pdf;base64,SGVsbG8sIFdvcmxkIQ%3D%3D")

        addProperty(parentSchema, propertySchema, parameterName, required)
    }

    /**
     * The spec is read from the classpath root as UTF-8 and the stream is closed by use; a missing
     * resource raises a RuntimeException.
     */
    private fun getEngineOpenApi(): String =
        this::class.java.getResource("/${engineFile}")?.openStream()?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?: throw RuntimeException("Unable to locate '$engineFile'")

    /**
     * Copies the engine action operation for one protocol action; the 'action' parameter is
     * dropped because the action name is already written into the path, while the other engine
     * parameters stay.
     */
    private fun actionSimpleProtocolOp(op: Operation, sanitizedProtocolName: String, actionName: String): Operation =
        Operation()
            .addTagsItem(sanitizedProtocolName)
            .summary("Exercise action")
            .description(op.description)
            .operationId(action_prefix + openApiName(TypeNameUtils.buildTypeName(sanitizedProtocolName, actionName)))
            .parameters(op.parameters.filterNot { it.name == "action" }) // filter 'action' parameter
            .requestBody(op.requestBody)
            .responses(op.responses)
            .security(op.security)
            .deprecated(op.deprecated)

    /**
     * Copies the engine create operation's body, responses and security under a protocol-specific
     * tag and operationId; no parameters are copied.
     */
    private fun createSimpleProtocolOp(op: Operation, sanitizedProtocolName: String): Operation =
        Operation()
            .addTagsItem(sanitizedProtocolName)
            .summary("Create protocol")
            .description(op.description)
            .operationId(create_prefix + openApiName(sanitizedProtocolName))
            .requestBody(op.requestBody)
            .responses(op.responses)
            .security(op.security)
            .deprecated(op.deprecated)

    // Path and query parameters shared by every action operation
    private val actionParameters by lazy {
        // Built once and shared by every full-mode action operation: protocolId is a required UUID
        // in the path, while version and caller are optional query parameters.
        listOf(
            Parameter()
                .name("protocolId")
                .`in`("path")
                .description("Identifier of the target protocol upon which the action should be invoked.")
                .required(true)
                .schema(UUIDSchema()),
            Parameter()
                .name("version")
                .`in`("query")
                .description(
                    "Protocol version control parameter. If the current protocol version does not match this version, the action will be rejected.",
                )
                .schema(IntegerSchema().format("int64")),
            Parameter()
                .name("caller")
                .`in`("query")
                .description(
                    "The name of the party (NPL variable name) that the caller is acting as. Only required to break ties when the caller can represent multiple parties.",
                )
                .schema(StringSchema()),
        )
    }

    @Suppress("MaxLineLength")
    private fun actionFullProtocolOp(
        sanitizedProtocolName: String,
        actionName: String,
        actionProto: ActionProto,
        openApi: OpenAPI,
    ): Operation {
        // One security requirement per engine security scheme, so the operation accepts any of
        // them.
        val security = openApi.components.securitySchemes.map { SecurityRequirement().addList(it.key) }

        // A request body is added only when the action has parameters, and each parameter becomes
        // a required property.
        val requestBody = if (actionProto.actualType.parameters.isNotEmpty()) {
            val requestSchema = ObjectSchema()
            actionProto.actualType.parameters.forEach {
                addRecursively(requestSchema, it.name, it.type.resolved, openApi)
            }

            RequestBody()
                .description("body")
                .content(Content().addMediaType("application/json", MediaType().schema(requestSchema)))
                .required(true)
        } else {
            null
        }

        // addRecursively needs a parent to attach to, so the return type is placed under a
        // temporary 'placeholder' property and taken out again.
        val responseSchema = ObjectSchema()
        addRecursively(responseSchema, "placeholder", actionProto.actualType.returnType.resolved, openApi)

        // When the return type matches no branch of addRecursively nothing is attached, and the
        // response falls back to an empty object described as Unit.
        val extractedSchema = responseSchema.properties?.get("placeholder")
            ?: ObjectSchema().additionalProperties(false).description("Unit") // aka: Unit

        // Only a 200 response is declared, whose JSON body is the return type schema.
        val responses = ApiResponses().addApiResponse(
            "200",
            ApiResponse().content(Content().addMediaType("application/json", MediaType().schema(extractedSchema))).description("OK"),
        )

        return Operation()
            .addTagsItem(sanitizedProtocolName)
            .summary("Exercise action")
            .description("Exercise a permission or obligation on an existing protocol instance.")
            .operationId(action_prefix + openApiName(TypeNameUtils.buildTypeName(sanitizedProtocolName, actionName)))
            .parameters(actionParameters)
            .requestBody(requestBody)
            .responses(responses)
            .security(security)
    }

    /**
     * The request body references the protocol's component schema, i.e. its constructor
     * parameters, and the response is an untyped JSON object.
     */
    private fun createFullProtocolOp(sanitizedProtocolName: String, openApi: OpenAPI): Operation {
        val security = openApi.components.securitySchemes.map { SecurityRequirement().addList(it.key) }
        val responses = ApiResponses().addApiResponse(
            "200",
            ApiResponse()
                .description("OK")
                .content(Content().addMediaType("application/json", MediaType().schema(ObjectSchema()))),
        )

        val requestBody = RequestBody()
            .description("body")
            .content(
                Content().addMediaType(
                    "application/json",
                    MediaType().schema(ObjectSchema().`$ref`(openApiName(sanitizedProtocolName))),
                ),
            )
            .required(true)

        return Operation()
            .addTagsItem(sanitizedProtocolName)
            .summary("Create protocol")
            .description("Create a new protocol instance using an existing protocol definition.")
            .operationId(create_prefix + openApiName(sanitizedProtocolName))
            .requestBody(requestBody)
            .responses(responses)
            .security(security)
    }

    /**
     * Writes openapi.yml into the given directory, replacing any existing file; the writer uses
     * the platform default charset.
     */
    @JvmStatic
    fun writeToFile(outputDirectory: File, content: String) {
        val file = File(outputDirectory, outputOpenApiFile)
        val fileOutputStream = FileOutputStream(file, false)
        val writer = OutputStreamWriter(fileOutputStream)
        writer.write(content)
        writer.flush()
        fileOutputStream.close()
    }

    /**
     * Replaces '/' with '_' and drops leading underscores.
     */
    private fun openApiName(typename: String) = typename.replace("/", "_").dropWhile { it == '_' }

    /**
     * A null or blank tag leaves the base version 1.0 in place.
     */
    private fun OpenAPI.infoVersion(tag: String?) {
        if (tag.isNullOrBlank() == false) {
            this.info.version(tag)
        }
    }
}
