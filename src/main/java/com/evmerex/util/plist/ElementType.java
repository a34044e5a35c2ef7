package com.evmerex.util.plist;

/**
 * Kinds of element, with the XML tag that names each of them.
 */
public enum ElementType {
    PLIST("plist"),
    DICTIONARY("dict"),
    KEY("key"),
    ARRAY("array"),
    STRING("string"),
    INTEGER("integer"),
    REAL("real"),
    BOOLEAN("true", "false"),
    DATE("date"),
    DATA("data"),
    UID("uid"),
    UNKNOWN();

    private final String[] tags;

    ElementType(String... tags) {
        this.tags = tags;
    }

    /**
     * The type an XML tag stands for; a tag no type knows gives UNKNOWN.
     */
    public static ElementType getType(String tag) {
        for (ElementType type : values()) {
            for (String t : type.tags) {
                if (t.equals(tag)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
