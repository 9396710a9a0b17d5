// Stand-in for Mojang's Brigadier (com.mojang.brigadier): a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) {
            throw new CommandSyntaxException("Expected '" + c + "' at position " + cursor + ": " + string);
        }
        cursor++;
    }

    public String readUnquotedString() {
        int start = cursor;
        // Accepts any Unicode letter or digit; Brigadier allows only ASCII ones, plus _-.+.
        while (canRead() && (Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** One unquoted word, or a "quoted string" in which \ escapes the next character. */
    public String readString() throws CommandSyntaxException {
        // Unlike Brigadier, ' doesn't open a quote and any escaped character is kept.
        if (!canRead() || peek() != '"') {
            return readUnquotedString();
        }
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        for (cursor++; canRead(); ) {
            char c = string.charAt(cursor++);
            if (escaped) {
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string at position " + cursor + ": " + string);
    }
}
