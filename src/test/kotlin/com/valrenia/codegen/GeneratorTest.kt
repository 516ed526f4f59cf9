/*
 * Runs Generator.generateFiles on DemoModel and on small hand-built models, and checks the
 * generated sources by looking for text fragments. Covered are facades and proxies, the optional
 * facade factory, the refusal of self-referencing and circular unions, the pruning of unreachable
 * types, the Api file, tag handling, includes and file writing. It also checks the naming of
 * requirement and guard objects and the renaming of clashing proxy parameters. The tag lives in
 * Generator and is reset at the end of its test, so the other tests see untagged packages.
 */
package com.valrenia.codegen

import com.squareup.kotlinpoet.FileSpec
import com.valrenia.codegen.example.DemoModel
import com.valrenia.codegen.exceptions.CircularReferenceException
import com.valrenia.codegen.exceptions.SelfReferenceUnionException
import com.valrenia.npl.lang.Action
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Annotation
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeId
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.UnitType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class GeneratorTest {
    /**
     * Files are keyed by FileSpec name, e.g. "Iou" or "Api"; the factory is off unless a test asks
     * for it.
     */
    private fun generate(protos: List<Proto<out Type>> = DemoModel.protos(), factory: Boolean = false) =
        Generator.generateFiles(protos, factory).associateBy { it.name }

    private fun source(name: String, factory: Boolean = false) = generate(factory = factory).getValue(name).toString()

    /**
     * The failure message is the missing fragment itself.
     */
    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue(it in text, it) }

    @Test
    fun `protocol gets a facade and a proxy with its API actions and requirement types`() {
        val iou = source("Iou")
        assertHas(iou, "data class IouFacade(", "inner class Parties", "inner class Fields", "val nextPayment:", "enum class StatesEnum")
        assertHas(iou, "class IouProxy(", "fun create(", "fun pay(", "sealed class Requirements", "sealed class Guards", "object Require0_amount___0")
        // forgive has no API annotation, so the proxy gets no function for it.
        assertFalse("fun forgive(" in iou)
        // secret is not public, so membersFor leaves it out of Fields.
        assertFalse("val secret" in iou)

        // s has a StatesType and is dropped as a parameter, while n is kept. So n appears in the
        // create call's value list and in the factory's field map, and s appears in neither.
        val parameters = listOf(Parameter("s", StatesType(emptyList()).typeInstanceRef()), Parameter("n", NumberType.typeInstanceRef()))
        val withStates = generate(protocolWith(DemoModel.settlement, parameters), factory = true).getValue("P").toString()
        assertHas(withStates, "val n: BigDecimal", "listOf(ClientNumberValue(n))", "\"n\" to CodeGeneration.wrap(n)")
        assertFalse("(s)" in withStates || "\"s\"" in withStates)
    }

    @Test
    fun `structs, unions, enums, identifiers and notifications get facades`() {
        assertHas(source("Payment"), "data class PaymentFacade(", ": Struct", "constructor(input: ClientStructValue)")
        assertHas(source("Settlement"), "sealed class SettlementFacade : Union", "class Text(", "class Number(")
        assertHas(source("Currency"), "enum class CurrencyEnum : NplEnum", "EUR,", "USD,")
        assertHas(source("IouId"), "data class IouIdFacade(", ": Identifier")
        assertHas(source("Reminder"), "data class ReminderFacade(", "val message: String", "val settlement: SettlementFacade")
    }

    @Test
    fun `facade factory is generated on request and refuses self and circular unions`() {
        assertFalse("fun createIouFacade(" in source("Iou"))
        // With the factory on, the state parameter defaults to unpaid.
        assertHas(source("Iou", factory = true), "fun createIouFacade(", "state: IouFacade.StatesEnum = IouFacade.StatesEnum.unpaid")

        // A union whose member is a union of the same name refers to itself.
        val self = UnionType("/t/U", listOf(UnionType("/t/U", listOf(TextType.typeInstanceRef())).typeInstanceRef()))
        assertThrows<SelfReferenceUnionException> { generate(protocolWith(self), factory = true) }
        // P holds the union as member u while the union contains P itself, which closes a loop.
        val circular = UnionType("/t/U", listOf(TextType.typeInstanceRef(), ProtocolType(TypeId.parse("/t/P")).typeInstanceRef()))
        assertThrows<CircularReferenceException> { generate(protocolWith(circular), factory = true) }
        // Both unions reach protocol Q, but through separate members, and neither leads back to P,
        // so the factory is still generated.
        val other = ProtocolType(TypeId.parse("/t/Q")).typeInstanceRef()
        val left = UnionType("/t/L", listOf(other, TextType.typeInstanceRef()))
        val right = UnionType("/t/R", listOf(other, NumberType.typeInstanceRef()))
        assertHas(generate(protocolWith(UnionType("/t/U", listOf(left.typeInstanceRef(), right.typeInstanceRef()))), factory = true).getValue("P").toString(), "fun createPFacade(")
    }

    /**
     * The model is a minimal API-annotated protocol /t/P with one member u and an empty enum for
     * every derived type id, mirroring the derived enums in DemoModel.
     */
    private fun protocolWith(union: UnionType, parameters: List<Parameter> = emptyList()): List<Proto<out Type>> {
        val type = ProtocolType(TypeId.parse("/t/P"), parameters = parameters, assignableMembers = listOf(Member("u", union.typeInstanceRef())), annotations = listOf(Annotation.API))
        val derived = ProtocolType.DerivedTypeId.entries.map {
            EnumProto(EnumType(it.derivedFrom("/t/P"), emptyList()))
        }
        return listOf(ProtocolProto(type, emptyList()), UnionProto(union)) + derived
    }

    @Test
    fun `only reachable types are generated, and Optional, Some and None always`() {
        // Without a protocol, Secret is not reachable and is pruned, while Some, None, Optional
        // and the Api file are still produced.
        val files = generate(listOf(StructProto(DemoModel.secret), StructProto(DemoModel.some), StructProto(DemoModel.none), UnionProto(DemoModel.optional)))
        assertEquals(setOf("Api", "Some", "None", "Optional"), files.keys)
        assertFalse("Secret" in generate().keys)
    }

    @Test
    fun `Api file holds the dynamic generation maps and both resolvers`() {
        val api = source("Api")
        // Generic types are keyed with their parameters, so Some appears as "/lang/core/Some<T>".
        assertHas(api, "object DynamicGeneration", "\"/demo/Payment\" to", "\"/lang/core/Some<T>\" to", "\"/demo/IouId\" to", "\"/demo/Currency\" to")
        // Require1_ is the second requirement under pay, coming from the assert reached through
        // checkLimit.
        assertHas(api, "object GuardResolver", "IouProxy.Guards.Pay.Guard0_amount___0", "object RequireResolver", "IouProxy.Requirements.Pay.Require1_")
    }

    @Test
    fun `tag goes into the package only when asked`() {
        try {
            // Tag 1.0 becomes the package segment v1_0; with false the same tag leaves the package
            // untouched.
            Generator.setTag("1.0", true)
            assertEquals("com.valrenia.npl.api.generated.v1_0.demo", generate().getValue("Iou").packageName)
            Generator.setTag("1.0", false)
            assertEquals("com.valrenia.npl.api.generated.demo", generate().getValue("Iou").packageName)
        } finally {
            // Resetting in finally keeps a failed assertion from leaking the tag into other tests.
            Generator.setTag(null, false)
        }
    }

    @Test
    fun `includes are the packaged CodeGeneration and the Optional helpers`(@TempDir dir: File) {
        Generator.generateIncludes(dir)
        val resource = checkNotNull(javaClass.classLoader.getResource("com/valrenia/codegen/CodeGeneration.kt")).readText()
        // The include must match the packaged resource byte for byte, so generated code gets
        // exactly this CodeGeneration.
        assertEquals(resource, dir.resolve("com/valrenia/codegen/CodeGeneration.kt").readText())
        assertHas(dir.resolve("com/valrenia/codegen/CodeGenerationUtils.kt").readText(), "asOptional()", ".some(payload: T)", ".none()")
    }

    @Test
    fun `writeFiles writes one file per spec under its package folders`(@TempDir dir: File) {
        val files: List<FileSpec> = Generator.generateFiles(DemoModel.protos(), true)
        Generator.writeFiles(dir, files)
        files.forEach { assertTrue(dir.resolve(it.packageName.replace('.', '/') + "/" + it.name + ".kt").isFile, it.name) }
        // The count also proves that nothing besides the specs is written.
        assertEquals(files.size, dir.walk().count { it.isFile })
    }

    @Test
    fun `requirement and guard names are valid, cut at 100 characters and point from Guards to Requirements`() {
        val protocol = ProtocolProto(DemoModel.iou, emptyList())
        fun info(message: String, kind: RequireKind) = RequireInfo(2, "id", message, "Pay", protocol, kind)
        // Each of the three characters space, >, space in "x > 0" becomes an underscore, giving
        // x___0, and the index 2 gives the Require2_ prefix.
        assertEquals("IouProxy.Requirements.Pay.Require2_x___0", info("x > 0", RequireKind.REQUIRE).fullyQualifiedClassName.simpleNames.joinToString("."))
        // A 200-character message yields a simple name cut to 100 characters.
        assertEquals(100, info("a".repeat(200), RequireKind.REQUIRE).fullyQualifiedClassName.simpleName.length)
        val guard = info("x > 0", RequireKind.GUARD).toType().toString()
        // The guard object extends the Pay grouping and implements Require, and its ReplaceWith
        // points to the matching object under Requirements.
        assertHas(guard, "object Guard2_x___0 : Pay(), com.valrenia.codegen.Require", "ReplaceWith(expression = \"Requirements.Pay.Require2_x___0\"")
    }

    @Test
    fun `proxy parameters that collide with predefined names get a prefix`() {
        val number = NumberType.typeInstanceRef()
        val action = ActionType("/t/P/act", listOf(Parameter("protocolId", number), Parameter("_protocolId", number), Parameter("caller", number)), UnitType.typeInstanceRef())
        val act = ProxyGenerator.actionFunction(Action("act", action.typeInstanceRef())).toString()
        // The UUID-typed __protocolId is the proxy's own parameter: protocolId and _protocolId are
        // both taken by the action, so underscores are added until the name is free. caller
        // likewise becomes _caller.
        assertHas(act, "__protocolId: java.util.UUID", "_caller: kotlin.String?", "authorizationProvider: com.")
        assertHas(act, "selectAction(__protocolId, \"act\"", "_caller)")
        val type = ProtocolType(TypeId.parse("/t/P"), parties = listOf("authorizationProvider"))
        val create = ProxyGenerator.createProtocolCreator(ProtocolProto(type, emptyList())).toString()
        // A party named authorizationProvider makes the proxy's own authorization parameter become
        // _authorizationProvider.
        assertHas(create, "_authorizationProvider: com.valrenia.platform.client.auth.AuthorizationProvider")
    }
}
