package com.valrenia.codegen

import java.math.BigDecimal

/**
 * An amount of a symbol; unit names the symbol.
 */
data class Amount(val amount: BigDecimal, val unit: String)
