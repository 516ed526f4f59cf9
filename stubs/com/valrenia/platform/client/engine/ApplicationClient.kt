// Plain in-memory stand-in for the engine server's client: it creates protocol references and
// accepts actions on the protocols that it created; it runs no protocol code.
package com.valrenia.platform.client.engine

import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientProtocolReferenceValue
import com.valrenia.platform.engine.values.ClientProtocolState
import com.valrenia.platform.engine.values.ClientUnitValue
import com.valrenia.platform.engine.values.ClientValue
import java.util.UUID

/** The answer to a command. */
class CommandResult(val result: ClientValue, val commandId: UUID, val resultingStates: List<ClientProtocolState>)

class ApplicationClient {
    private val protocols = mutableMapOf<UUID, String>()

    @Suppress("UNUSED_PARAMETER")
    fun createProtocol(
        prototypeId: String,
        parties: List<ClientPartyValue>,
        arguments: List<ClientValue>,
        authorizationProvider: AuthorizationProvider,
        observers: Map<String, ClientPartyValue>,
    ): CommandResult {
        val id = UUID.randomUUID()
        protocols[id] = prototypeId
        return CommandResult(ClientProtocolReferenceValue(id, prototypeId), UUID.randomUUID(), emptyList())
    }

    @Suppress("UNUSED_PARAMETER")
    fun selectAction(
        protocolId: UUID,
        action: String,
        arguments: List<ClientValue>,
        authorizationProvider: AuthorizationProvider,
        caller: String?,
    ): CommandResult {
        require(protocolId in protocols) { "Unknown protocol $protocolId" }
        return CommandResult(ClientUnitValue, UUID.randomUUID(), emptyList())
    }
}
