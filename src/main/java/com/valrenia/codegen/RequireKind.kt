/*
 * Keyword for single-object names and for the enclosing group.
 */
package com.valrenia.codegen

public enum class RequireKind(public val keyword: String, public val pluralizedKeyword: String) {
    REQUIRE("Require", "Requirements"),
    GUARD("Guard", "Guards"),
}
