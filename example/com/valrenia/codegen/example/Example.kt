/*
 * Builds a small prototype model in memory and runs both generators on it. The model holds an IOU
 * protocol with two actions, a helper function, structs, an enum, an identifier, a union, a
 * notification and the generic Optional with Some and None. main takes an output directory and an
 * optional tag, and sets the tag before any generation. It then writes the Kotlin sources, copies
 * the includes into the same kotlin folder, and writes one OpenAPI document per mode. DemoModel's
 * values and its protos() list are also used directly by the generator tests.
 */
package com.valrenia.codegen.example

import com.valrenia.codegen.Generator
import com.valrenia.codegen.OpenApiGenerator
import com.valrenia.npl.lang.Action
import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Annotation
import com.valrenia.npl.lang.DirectMetaTypeRef
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.GenericType
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.ListType
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.OpAssert
import com.valrenia.npl.lang.OpChunk
import com.valrenia.npl.lang.OpCreateFunction
import com.valrenia.npl.lang.OpLoadProto
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PositionalSubstituteRef
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolType.DerivedTypeId
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeId
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.TypeParameter
import com.valrenia.npl.lang.TypeSubstitutionRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.UnitType
import com.valrenia.npl.naming.TypeNameUtils
import java.io.File

/**
 * Builds the demo model by hand, as the compiler would hand it in, and writes what the library
 * generates from it: Kotlin sources and includes under <dir>/kotlin, OpenAPI files under
 * <dir>/openapi/simple and <dir>/openapi/full. An optional second argument is the tag.
 */
fun main(args: Array<String>) {
    // args[0] is required; run with no arguments, this line throws ArrayIndexOutOfBoundsException.
    val out = File(args[0])
    val tag = args.getOrNull(1)
    // The tag is stored in Generator, so it must be set before generateFiles. With true it goes
    // into the package, so tag 1.0 gives com.valrenia.npl.api.generated.v1_0.demo, as
    // GeneratorTest checks.
    if (tag != null) Generator.setTag(tag, true)
    // One list feeds both the Kotlin and the OpenAPI output, so the two always describe the same
    // types.
    val protos = DemoModel.protos()
    val sources = File(out, "kotlin")
    // true asks for facade factories such as createIouFacade, which GeneratorTest shows are left
    // out otherwise and which ExampleTest calls.
    Generator.writeFiles(sources, Generator.generateFiles(protos, true))
    // Includes go under the same root, so the copied CodeGeneration.kt and CodeGenerationUtils.kt
    // sit beside the generated sources that use them.
    Generator.generateIncludes(sources)
    for (mode in listOf("simple", "full")) {
        val dir = File(out, "openapi/$mode").apply { mkdirs() }
        // generate returns null for any mode but simple and full; checkNotNull would turn that
        // into an IllegalStateException instead of writing an empty file.
        OpenApiGenerator.writeToFile(dir, checkNotNull(OpenApiGenerator.generate(protos, tag, mode)))
    }
}

/**
 * Types are public vals so that tests can pick single ones (settlement, secret, some, none,
 * optional, iou) and build other models from them.
 */
object DemoModel {
    /**
     * Carrying this list marks an element as exposed; iou and pay have it, forgive does not, so
     * the generated proxy has pay but no forgive function.
     */
    private val api = listOf(Annotation.API)
    /**
     * One type parameter object is shared by Some, Optional and their applied forms in optionalOf,
     * so all of them refer to the same T.
     */
    private val t = TypeParameter("T")
    /**
     * Some is generic in T with a single member result of type T; optionalOf relies on that member
     * being at index 0.
     */
    val some = StructType("/lang/core/Some", listOf(Member("result", GenericType(t).typeInstanceRef())), listOf(t))
    val none = StructType("/lang/core/None", emptyList())
    /**
     * Optional's Some member is Some applied to its own type arguments, so it still stands for
     * Some<T> here; concrete uses go through optionalOf.
     */
    val optional = UnionType("/lang/core/Optional", listOf(applied(some, some.typeArguments, some), none.typeInstanceRef()), listOf(t))

    val payment = StructType("/demo/Payment", listOf(Member("amount", NumberType.typeInstanceRef()), Member("reference", TextType.typeInstanceRef())))
    val currency = EnumType("/demo/Currency", listOf("EUR", "USD"))
    val iouId = IdentifierType("/demo/IouId")
    /**
     * A union of text and number; the generated SettlementFacade has Text and Number cases, picked
     * by the kind of the wrapped value.
     */
    val settlement = UnionType("/demo/Settlement", listOf(TextType.typeInstanceRef(), NumberType.typeInstanceRef()))
    /**
     * The function type's parameters give the notification's arguments in order, message then
     * settlement, which is how ExampleTest reads a ClientNotification's argument list.
     */
    val reminder = NotificationType(
        "/demo/Reminder",
        FunctionType("/demo/Reminder", listOf(Parameter("message", TextType.typeInstanceRef()), Parameter("settlement", settlement.typeInstanceRef()))),
    )
    /**
     * Secret is only reached through iou's non-public secret member, so the generator leaves it
     * out even though protos() lists it.
     */
    val secret = StructType("/demo/Secret", listOf(Member("code", TextType.typeInstanceRef())))

    private const val IOU = "/demo/Iou"
    /**
     * checkLimit has no parameters of its own; its assert refers to protocol fields and to pay's
     * amount, and pay's updates reach it through OpCreateFunction.
     */
    val checkLimit = FunctionType("/demo/checkLimit")
    val pay = ActionType(TypeNameUtils.buildTypeName(IOU, "pay"), listOf(Parameter("amount", NumberType.typeInstanceRef())), UnitType.typeInstanceRef())
    val forgive = ActionType(TypeNameUtils.buildTypeName(IOU, "forgive"), emptyList(), UnitType.typeInstanceRef())
    /**
     * Only public members become facade fields, so secret, declared with public = false, gets no
     * val in IouFacade.
     */
    val iou = ProtocolType(
        TypeId.parse(IOU),
        parties = listOf("issuer", "payee"),
        parameters = listOf(Parameter("forAmount", NumberType.typeInstanceRef())),
        assignableMembers = listOf(
            Member("paid", NumberType.typeInstanceRef()),
            Member("description", TextType.typeInstanceRef()),
            Member("currency", currency.typeInstanceRef()),
            Member("lastPayment", payment.typeInstanceRef()),
            Member("iouId", iouId.typeInstanceRef()),
            Member("nextPayment", optionalOf(payment)),
            Member("history", ListType(NumberType.typeInstanceRef()).typeInstanceRef()),
            Member("approver", PartyType.typeInstanceRef()),
            Member("secret", secret.typeInstanceRef(), public = false),
        ),
        actions = listOf(Action("pay", pay.typeInstanceRef(), api), Action("forgive", forgive.typeInstanceRef())),
        states = StatesType(listOf(StateValue("unpaid"), StateValue("paid"))).typeInstanceRef(),
        annotations = api,
    )

    /**
     * A new list is built on each call. The two derived enums repeat iou's state names and party
     * names for the States and PartyId ids. pay's own assert becomes requirement 0
     * (Require0_amount___0), and the assert reached through checkLimit gives the Require1_ entry
     * that GeneratorTest looks for.
     */
    fun protos(): List<Proto<out Type>> = listOf(
        ProtocolProto(iou, listOf("pay", "forgive")),
        EnumProto(EnumType(DerivedTypeId.States.derivedFrom(IOU), listOf("unpaid", "paid"))),
        EnumProto(EnumType(DerivedTypeId.PartyId.derivedFrom(IOU), listOf("issuer", "payee"))),
        ActionProto(pay, OpChunk(listOf(OpAssert("amount > 0"), OpCreateFunction(OpLoadProto(checkLimit.typeInstanceRef()))))),
        ActionProto(forgive),
        FunctionProto(checkLimit, OpAssert("paid + amount <= forAmount")),
        StructProto(payment),
        EnumProto(currency),
        IdentifierProto(iouId),
        UnionProto(settlement),
        NotificationProto(reminder),
        StructProto(secret),
        StructProto(some),
        StructProto(none),
        UnionProto(optional),
    )

    /** Optional<T> applied to a type: the union and its Some member carry the substituted type. */
    fun optionalOf(type: Type): TypeInstanceRef {
        // Optional takes one argument, so this single-element list serves both as Some's and as
        // Optional's arguments.
        val arguments = listOf(type.typeInstanceRef())
        // Same name and parameter as Some, but result is substituted with the given type, so for
        // payment the member resolves to Payment.
        val someOf = StructType(some.name, listOf(Member("result", TypeSubstitutionRef(some.members[0].type, type))), listOf(t), arguments)
        val optionalOf = UnionType(optional.name, listOf(applied(some, arguments, someOf), none.typeInstanceRef()), listOf(t), arguments)
        // The reference keeps the generic Optional and the argument next to the resolved union, so
        // generated code knows both the generic type and its concrete form.
        return applied(optional, arguments, optionalOf)
    }

    /**
     * The resolved type is handed in rather than computed, so the caller must build it
     * consistently with generic and arguments.
     */
    private fun applied(generic: Type, arguments: List<TypeInstanceRef>, resolved: Type) =
        PositionalSubstituteRef(DirectMetaTypeRef(generic), arguments, resolved)
}
