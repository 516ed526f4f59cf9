/*
 * Reads the generated OpenAPI YAML as a Jackson tree and checks it for the DemoModel protos.
 * Simple mode gives one path per protocol creation and per action with engine-style operations and
 * no shared parameters. Full mode adds component schemas built from the protos and request bodies
 * that refer to them. Any other mode, or null, gives no document.
 */
package com.valrenia.codegen

import com.fasterxml.jackson.databind.JsonNode
import com.valrenia.codegen.example.DemoModel
import io.swagger.v3.core.util.Yaml
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OpenApiGeneratorTest {
    private val protos = DemoModel.protos()
    /**
     * Path keys are the engine path plus "#" and the protocol name, so each protocol gets its own
     * entries under a shared engine route.
     */
    private val create = "/api/engine/protocols#/demo/Iou"
    private val pay = "/api/engine/protocols/{protocolId}/actions/pay#/demo/Iou"

    /**
     * The tag "2.0" passed here is expected back as info.version.
     */
    private fun generate(mode: String): JsonNode = Yaml.mapper().readTree(OpenApiGenerator.generate(protos, "2.0", mode))

    @Test
    fun `simple mode copies the engine's operations per protocol and action`() {
        val api = generate("simple")
        assertEquals("2.0", api["info"]["version"].asText())
        assertEquals(
            setOf(create, pay, "/api/engine/protocols/{protocolId}/actions/forgive#/demo/Iou"),
            api["paths"].fieldNames().asSequence().toSet(),
        )
        val payOp = api["paths"][pay]["post"]
        assertEquals(listOf("protocolId"), payOp["parameters"].map { it["name"].asText() })
        // The operation id replaces each slash with an underscore, so action /demo/Iou/pay gives
        // action__demo_Iou_pay.
        assertEquals("action__demo_Iou_pay", payOp["operationId"].asText())
        assertTrue(payOp["security"][0].has("bearerAuth"))
        assertEquals("create__demo_Iou", api["paths"][create]["post"]["operationId"].asText())
        assertEquals(0, api["components"]["parameters"].size())
    }

    @Test
    fun `full mode builds schemas from the protos and operations that use them`() {
        val api = generate("full")
        val schemas = api["components"]["schemas"]
        for (name in listOf("demo_Iou", "demo_Payment", "demo_IouId", "demo_Settlement", "demo_Currency", "lang_core_Optional")) {
            assertTrue(schemas.has(name), name)
        }
        assertEquals(listOf("EUR", "USD"), schemas["demo_Currency"]["enum"].map { it.asText() })
        // Union members become properties named by their index, so Optional's first member, Some,
        // is unionType0.
        assertEquals("#/components/schemas/lang_core_Some", schemas["lang_core_Optional"]["properties"]["unionType0"]["\$ref"].asText())
        val createBody = api["paths"][create]["post"]["requestBody"]["content"]["application/json"]["schema"]
        assertEquals("#/components/schemas/demo_Iou", createBody["\$ref"].asText())
        val payBody = api["paths"][pay]["post"]["requestBody"]["content"]["application/json"]["schema"]
        assertEquals("number", payBody["properties"]["amount"]["type"].asText())
        // Full mode adds version and caller after protocolId, while simple mode has only
        // protocolId.
        assertEquals(listOf("protocolId", "version", "caller"), api["paths"][pay]["post"]["parameters"].map { it["name"].asText() })
    }

    @Test
    fun `any other mode gives null`() {
        assertNull(OpenApiGenerator.generate(protos, "2.0", "other"))
        assertNull(OpenApiGenerator.generate(protos, "2.0", null))
    }
}
