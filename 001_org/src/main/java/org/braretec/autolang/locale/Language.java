package org.braretec.autolang.locale;

import java.util.Objects;

/**
 * A language by its code, such as "es", and display name. Two languages with the same code are
 * equal whatever their names, so the default language built as ("en", "en") matches a configured
 * ("en", "English").
 */
public final class Language {
    private final String code;
    private final String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Language other && Objects.equals(code, other.code));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
