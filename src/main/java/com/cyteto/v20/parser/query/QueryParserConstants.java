/*
 * Defines the token kind numbers of the query grammar, and in tokenImage a display string for each
 * kind, indexed by that number.
 */
package com.cyteto.v20.parser.query;

/**
 * Each constant's value is also the index of its image in tokenImage. For example, AND = 8 maps to
 * the quoted text AND at index 8.
 */
public interface QueryParserConstants {

    int EOF                                = 0;
    /**
     * Kinds 1 to 5 have no named constant; tokenImage holds the whitespace characters space,
     * carriage return, tab, newline and form feed at those indices.
     */
    int MINUS                              = 6;
    int PLUS                               = 7;
    int AND                                = 8;
    int OR                                 = 9;
    int NOT                                = 10;
    int EQUAL                              = 11;
    int NOT_EQUAL                          = 12;
    int LESS                               = 13;
    int LESS_OR_EQUAL                      = 14;
    int GREATER                            = 15;
    int GREATER_OR_EQUAL                   = 16;
    int LIKE                               = 17;
    int STARTS_WITH                        = 18;
    int ENDS_WITH                          = 19;
    int CONTAINS                           = 20;
    int SORT                               = 21;
    int ASC                                = 22;
    int DESC                               = 23;
    int DISTINCT                           = 24;
    int SHOW                               = 25;
    /**
     * BINARY_OPERATOR and every kind from LITERAL on have bracketed names as their images rather
     * than quoted text, while UNARY_OPERATOR's image is the single character !.
     */
    int BINARY_OPERATOR                    = 26;
    int UNARY_OPERATOR                     = 27;
    int LITERAL                            = 28;
    int DIGIT                              = 29;
    int DATE                               = 30;
    int INTEGER_LITERAL                    = 31;
    int FLOAT_LITERAL                      = 32;
    int TRUE                               = 33;
    int FALSE                              = 34;
    int STRING_LITERAL                     = 35;
    int IDENTIFIER                         = 36;
    int LETTER                             = 37;
    int ESCAPED_IDENTIFIER                 = 38;
    int INPUT                              = 39;
    int ESCAPED_INPUT                      = 40;
    int CONTEXT                            = 41;
    int ESCAPED_CONTEXT                    = 42;

    /**
     * DEFAULT stands apart from the token kinds and shares the value 0 with EOF.
     */
    int DEFAULT                            = 0;

    /**
     * Has 49 entries. Indices 0 to 42 line up with the constants above, and 43 to 48 are the
     * punctuation tokens ., :, (, ), -> and , which have no named constant.
     */
    String[] tokenImage = {
        "<EOF>",
        "\" \"",
        "\"\\r\"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\f\"",
        "\"-\"",
        "\"+\"",
        "\"AND\"",
        "\"OR\"",
        "\"NOT\"",
        "\"=\"",
        "\"!=\"",
        "\"<\"",
        "\"<=\"",
        "\">\"",
        "\">=\"",
        "\"LIKE\"",
        "\"STARTS_WITH\"",
        "\"ENDS_WITH\"",
        "\"CONTAINS\"",
        "\"SORT\"",
        "\"ASC\"",
        "\"DESC\"",
        "\"DISTINCT\"",
        "\"SHOW\"",
        "<BINARY_OPERATOR>",
        "\"!\"",
        "<LITERAL>",
        "<DIGIT>",
        "<DATE>",
        "<INTEGER_LITERAL>",
        "<FLOAT_LITERAL>",
        "<TRUE>",
        "<FALSE>",
        "<STRING_LITERAL>",
        "<IDENTIFIER>",
        "<LETTER>",
        "<ESCAPED_IDENTIFIER>",
        "<INPUT>",
        "<ESCAPED_INPUT>",
        "<CONTEXT>",
        "<ESCAPED_CONTEXT>",
        "\".\"",
        "\":\"",
        "\"(\"",
        "\")\"",
        "\"->\"",
        "\",\"",
    };

}
