package com.valrenia.codegen

/**
 * Entity and access claims of a party.
 */
data class Party(val entity: Map<String, Set<String>>, val access: Map<String, Set<String>>) {
    /**
     * This is shorthand for a party with a single "party" entity claim and no access claims.
     */
    constructor(party: String) : this(mapOf("party" to setOf(party)), emptyMap())
}
