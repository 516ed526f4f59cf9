/*
 * Generates a KotlinPoet client proxy class for one protocol prototype. createProtocolProxy builds
 * a class that holds an ApplicationClient, adds one method per exposed action through
 * actionFunction and a create method through createProtocolCreator, then nests guard and require
 * types from RequireTypeGenerator. Generated argument names come from PredefinedArgNames and are
 * renamed with underscore prefixes where they clash with protocol or action parameter names. The
 * built class is returned together with the guard and require statements in a ProtocolProxy.
 */
package com.valrenia.codegen

import com.valrenia.npl.lang.Action
import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.TypeId
import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.client.engine.ApplicationClient
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName
import java.util.UUID

internal const val create = "Create"

object ProxyGenerator {
    fun createProtocolProxy(
        cp: ProtocolProto,
        actionProtos: List<ActionProto>,
        functionProtos: List<FunctionProto>,
    ): ProtocolProxy {
        // The client constructor parameter and the property initialized from it share one name, so
        // generated methods can call this.client.
        val cb: TypeSpec.Builder =
            cp.actualType.proxySimpleName().typeBuilderCalled()
                .primaryConstructor(constructorFunction())
                .addProperty(engineClient())
        // Each action method is added only inside the doIfExposed block, which receives the
        // action's type name as its label.
        cp.actualType.actions.forEach { action ->
            action.annotations.doIfExposed(action.type.name) {
                cb.addFunction(actionFunction(action))
            }
        }
        cp.actualType.annotations.doIfExposed("${cp.actualType.name} constructor") {
            cb.addFunction(createProtocolCreator(cp))
        }

        // The same generator runs twice with different kinds; each result supplies a nested type
        // plus statements that are passed on separately.
        val guardType =
            RequireTypeGenerator(RequireKind.GUARD).create(
                cp,
                actionProtos,
                functionProtos,
            )
        val requireType =
            RequireTypeGenerator(RequireKind.REQUIRE).create(
                cp,
                actionProtos,
                functionProtos,
            )

        cb.addTypes(listOf(guardType.type, requireType.type))

        return ProtocolProxy(cb.build(), guardType.statements, requireType.statements)
    }

    /**
     * The proxy's single constructor argument is the engine client.
     */
    private fun constructorFunction(): FunSpec =
        FunSpec.constructorBuilder()
            .addParameter(PredefinedArgNames.CLIENT.value, ApplicationClient::class)
            .build()

    private fun engineClient(): PropertySpec =
        PropertySpec.builder(PredefinedArgNames.CLIENT.value, ApplicationClient::class)
            .initializer(PredefinedArgNames.CLIENT.value).build()

    /**
     * The generated create method takes the parties, then the non-state protocol parameters, then
     * an authorization provider, then an observers map that defaults to an empty map; the emitted
     * code forwards them to createProtocol and wraps the reply in an ApiResult.
     */
    internal fun createProtocolCreator(cp: ProtocolProto): FunSpec {
        val protocolParameters = cp.actualType.parameters
        // Checked against every protocol parameter name and party name, so a parameter called
        // authorizationProvider turns this argument into _authorizationProvider.
        val authorizationProviderParameter =
            PredefinedArgNames.AUTHORIZATION_PROVIDER.value.ensureUnique(
                protocolParameters.map { it.name } + cp.actualType.parties,
            )
        val createFn = FunSpec.builder("create")
        createFn.addCode(
            "return this.${PredefinedArgNames.CLIENT.value}.createProtocol(%T.%L,",
            cp.actualType.facadeName(),
            prototypeId,
        )
        // Parties are converted to client values one by one, in declaration order.
        createFn.addCode(
            "listOf(%L).map·{ %L },",
            cp.actualType.parties.joinToString(", "),
            PartyType.clientValueConstructorFor("it"),
        )
        // State parameters are filtered out here and in the parameter list below, so the call
        // arguments and the method signature stay aligned.
        createFn.addCode(
            CodeBlock
                .builder().add("listOf(")
                .add(protocolParameters.filterNonStateParameters().commaSeparated { CodeBlock.of("%L", it.type.resolved.clientValueConstructorFor(it.name)) })
                .add("),")
                .build(),
        )
        createFn.addCode("$authorizationProviderParameter, ")
        createFn.addCode("observers.mapValues·{ (_, v) -> %L }", PartyType.clientValueConstructorFor("v"))
        // The reply's result is converted back through the protocol type's property code, and its
        // commandId and resultingStates are carried into the ApiResult.
        createFn.addCode(
            ").let·{ %T(%L, it.commandId, it.resultingStates) }",
            ApiResult::class,
            ProtocolType(TypeId.parse(cp.actualType.name)).property(null, "it.result").second,
        )
        // Parameters can be added after the body because the builder keeps code and parameters
        // separately.
        cp.actualType.parties.forEach { party -> createFn.addParameter(party, PartyType.kotlinValueClassOf()) }
        protocolParameters.filterNonStateParameters().forEach { parameter ->
            createFn.addParameter(parameter.name, parameter.type.resolved.kotlinValueClassOf())
        }
        createFn.addParameter(authorizationProviderParameter, AuthorizationProvider::class)
        createFn.addParameter(
            ParameterSpec.builder(
                "observers",
                Map::class.parameterizedBy(String::class, Party::class)
            )
                .defaultValue(CodeBlock.of("mapOf()"))
                .build()
        )

        return createFn.build()
    }

    /**
     * Builds a method named after the action with the signature protocolId, then the action's
     * parameters in order, then authorizationProvider, then a nullable caller defaulting to null;
     * the body calls selectAction and wraps the result in an ApiResult.
     */
    internal fun actionFunction(action: Action): FunSpec {
        val fsb = FunSpec.builder(action.name)
        // The cast assumes the resolved type is an ActionType and throws otherwise.
        val actionType = action.type.resolved as ActionType
        val actionParameters = actionType.parameters

        // If an action declares protocolId itself, the generated argument becomes _protocolId.
        val protocolId = PredefinedArgNames.PROTOCOL_ID.value.ensureUnique(actionParameters.map { it.name })
        fsb.addParameter(protocolId, UUID::class)

        actionParameters.forEach { (name, type) ->
            fsb.addParameter(name, type.resolved.kotlinValueClassOf(type))
        }

        val authorizationProvider = PredefinedArgNames.AUTHORIZATION_PROVIDER.value.ensureUnique(actionParameters.map { it.name })
        AuthorizationProvider::class.asTypeName().also {
            fsb.addParameter(ParameterSpec.builder(authorizationProvider, it).build())
        }

        val caller = PredefinedArgNames.CALLER.value.ensureUnique(actionParameters.map { it.name })
        String::class.asClassName().copy(nullable = true).also {
            fsb.addParameter(
                ParameterSpec.builder(caller, it).defaultValue("null").build(),
            )
        }

        // The action name is emitted as a string literal, and arguments are passed in the same
        // order as the parameters were declared.
        val codeBuilder = CodeBlock.builder()
        codeBuilder
            .add("return this.${PredefinedArgNames.CLIENT.value}.selectAction($protocolId, %S,", action.name)
            .add("listOf(")
            .add(actionParameters.commaSeparated { (name, type) -> CodeBlock.of("%L", type.resolved.clientValueConstructorFor(name)) })
            .add("),")
            .add(
                "$authorizationProvider, %L).let·{ %T(%L, it.commandId, it.resultingStates) }",
                CodeBlock.of(caller),
                ApiResult::class,
                actionType.returnType.resolved.property(actionType.returnType, "it.result").second,
            )

        fsb.addCode(codeBuilder.build())

        return fsb.build()
    }

    // Prefixes the name until it no longer collides with any of the given names.
    private fun String.ensureUnique(potentialNamingCollisions: List<String>): String =
        generateSequence(this) { "$PREFIX_IN_CASE_OF_COLLISION$it" }
            .first { it !in potentialNamingCollisions }

    /**
     * Default names of the arguments every generated method adds; ensureUnique may prefix them.
     */
    enum class PredefinedArgNames(
        val value: String,
    ) {
        AUTHORIZATION_PROVIDER("authorizationProvider"),
        CALLER("caller"),
        CLIENT("client"),
        PROTOCOL_ID("protocolId"),
    }

    /**
     * Repeated as often as needed, for example "__caller" when both "caller" and "_caller" are
     * taken.
     */
    const val PREFIX_IN_CASE_OF_COLLISION = "_"
}
