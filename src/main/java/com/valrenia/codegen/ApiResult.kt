package com.valrenia.codegen

import com.valrenia.platform.engine.values.ClientProtocolState
import java.util.UUID

/**
 * What a proxy call gives back: the converted result, the engine's command id and the states that
 * the command left.
 */
data class ApiResult<T>(val result: T, val commandId: UUID, val resultingStates: List<ClientProtocolState>)
