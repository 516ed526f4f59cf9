/*
 * Exercises the API that the build generated from DemoModel under com.valrenia.npl.api.generated.
 * The tests cover the proxy's create and pay calls, the facade factory, round trips through
 * DynamicGeneration's CodeGeneration, union and notification facades, and mapping a requirement id
 * back to its generated object. Each test builds its own objects; only the empty authorization
 * provider is shared.
 */
package com.valrenia.codegen

import com.valrenia.npl.api.generated.DynamicGeneration
import com.valrenia.npl.api.generated.RequireResolver
import com.valrenia.npl.api.generated.demo.CurrencyEnum
import com.valrenia.npl.api.generated.demo.IouFacade
import com.valrenia.npl.api.generated.demo.IouIdFacade
import com.valrenia.npl.api.generated.demo.IouProxy
import com.valrenia.npl.api.generated.demo.PaymentFacade
import com.valrenia.npl.api.generated.demo.ReminderFacade
import com.valrenia.npl.api.generated.demo.SettlementFacade
import com.valrenia.npl.api.generated.demo.createIouFacade
import com.valrenia.npl.api.generated.lang.core.OptionalFacade
import com.valrenia.npl.lang.runtime.Errors
import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.client.engine.ApplicationClient
import com.valrenia.platform.engine.values.ClientNotification
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientTextValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.util.Optional

/** Uses the API that the build generated from the example's demo model. */
class ExampleTest {
    /**
     * No members are overridden, so every call relies on the interface's defaults.
     */
    private val auth = object : AuthorizationProvider {}

    @Test
    fun `proxy creates a protocol and runs an action on it`() {
        val proxy = IouProxy(ApplicationClient())
        // The arguments follow the protocol's declaration: parties issuer then payee, then the
        // forAmount parameter, then authorization. The result is a ProtocolReference whose
        // typeName is the protocol name.
        val created = proxy.create(Party("alice"), Party("bob"), BigDecimal.TEN, auth)
        assertEquals("/demo/Iou", created.result.typeName)
        // pay returns UnitType, so the converted result is Unit.
        assertEquals(Unit, proxy.pay(created.result.id, BigDecimal.ONE, auth).result)
    }

    @Test
    fun `facade reads back what the factory was given`() {
        val payment = PaymentFacade(BigDecimal.ONE, "first")
        // Fields are passed as facade values, while parties are passed as ClientPartyValue, keyed
        // by party name. State is set to paid explicitly because the factory's default is unpaid.
        val facade = createIouFacade(
            paid = BigDecimal.ONE,
            description = "lunch",
            currency = CurrencyEnum.USD,
            lastPayment = payment,
            nextPayment = OptionalFacade.some(payment),
            history = listOf(BigDecimal.ONE),
            approver = Party("carol"),
            parties = mapOf("issuer" to ClientPartyValue("alice"), "payee" to ClientPartyValue("bob")),
            state = IouFacade.StatesEnum.paid,
        )
        assertEquals("lunch", facade.fields.description)
        assertEquals(CurrencyEnum.USD, facade.fields.currency)
        assertEquals(payment, facade.fields.lastPayment)
        // nextPayment is an OptionalFacade; asOptional turns Some(payment) into
        // Optional.of(payment).
        assertEquals(Optional.of(payment), facade.fields.nextPayment.asOptional())
        assertEquals(listOf(BigDecimal.ONE), facade.fields.history)
        assertEquals(Party("carol"), facade.fields.approver)
        assertEquals(Party("bob"), facade.parties.payee)
        assertEquals(IouFacade.StatesEnum.paid, facade.activeState)
    }

    @Test
    fun `values come back equal from wrap and unwrap`() {
        // generation is a CodeGeneration built from the generated struct, identifier and enum
        // maps, so demo prototypes can be unwrapped.
        val generation = DynamicGeneration.generation
        for (value in listOf(PaymentFacade(BigDecimal.ONE, "x"), CurrencyEnum.EUR, IouIdFacade())) {
            assertEquals(value, generation.unwrap(CodeGeneration.wrap(value)))
        }
        val union = SettlementFacade.Text("x")
        // Wrapping a Text case and building SettlementFacade from the client value gives a Text
        // case again with the same value.
        assertEquals(union.value, (SettlementFacade(CodeGeneration.wrap(union)) as SettlementFacade.Text).value)
        assertEquals(Optional.of("x"), OptionalFacade.some("x").asOptional())
    }

    @Test
    fun `notification facade reads its arguments`() {
        // Arguments are positional in the notification's parameter order; the number in second
        // place becomes the Number case of settlement.
        val event = ClientNotification(ReminderFacade.typeName, listOf(ClientTextValue("due"), ClientNumberValue(BigDecimal.TEN)))
        val arguments = ReminderFacade(event).arguments
        assertEquals("due", arguments.message)
        assertEquals(BigDecimal.TEN, (arguments.settlement as SettlementFacade.Number).value)
    }

    @Test
    fun `resolver maps a requirement id to its object`() {
        // The id is built from the action name and the assert's source text. "amount > 0" as pay's
        // first requirement resolves to the single object Require0_amount___0, hence assertSame.
        assertSame(IouProxy.Requirements.Pay.Require0_amount___0, RequireResolver.fromId(Errors.requireId("/demo/Iou/pay", "amount > 0")))
    }
}
