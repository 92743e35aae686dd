/*
 * Builds a string from a template with %s, %d and %c placeholders, filled strictly in order by
 * typed append calls. advance copies literal text up to the next placeholder and records its
 * letter, so the buffer always ends just before the next value. Calling the wrong append throws.
 * finish copies the remaining text once all values are in, or when values are skipped.
 */
package userapp;

public class TextFormatter {

    public StringBuffer getBuffer() {
        return buffer;
    }

    private StringBuffer buffer;

    private String template;

    private int position;

    private boolean done;

    private char specifier;

    private static final String NO_SPECIFIERS_MSG = "out of format specifiers";

    /**
     * No template is set, so every append throws IllegalStateException until setTemplate is
     * called.
     */
    public TextFormatter(int len) {
        buffer = new StringBuffer(len);
        done = true;
    }

    public TextFormatter(int len, String template) {
        buffer = new StringBuffer(len);
        setTemplate(template);
    }

    public TextFormatter setTemplate(String template) {
        this.template = template;
        return reset();
    }

    /**
     * Clears the output and immediately copies the template's leading literal text. Example: "Hi
     * %s, %d%%" leaves "Hi " with the specifier 's' pending.
     */
    private TextFormatter reset() {
        buffer.delete(0, buffer.length());
        position = 0;
        done = false;
        advance();
        return this;
    }

    /**
     * Continuing the example, appendString("Al") gives "Hi Al, ", then appendInt(5) gives "Hi Al,
     * 5%" and the formatter is done.
     */
    public TextFormatter appendString(String val) {
        if (done) {
            throw new IllegalStateException(NO_SPECIFIERS_MSG);
        } else if (specifier != 's') {
            throw new IllegalArgumentException("not a string");
        }
        buffer.append(val);
        advance();
        return this;
    }

    public TextFormatter appendInt(int val) {
        if (done) {
            throw new IllegalStateException(NO_SPECIFIERS_MSG);
        } else if (specifier != 'd') {
            throw new IllegalArgumentException("not an int");
        }
        buffer.append(val);
        advance();
        return this;
    }

    public TextFormatter appendChar(char val) {
        if (done) {
            throw new IllegalStateException(NO_SPECIFIERS_MSG);
        } else if (specifier != 'c') {
            throw new IllegalArgumentException("not a char");
        }
        buffer.append(val);
        advance();
        return this;
    }

    // Copies literal text up to the next specifier; "%%" becomes a single '%'
    private void advance() {
        // A template must not end with a lone '%': reading the character after it would throw
        // StringIndexOutOfBoundsException.
        while (!done) {
            int index = template.indexOf('%', position);
            if (index < 0) {
                index = template.length();
                done = true;
            }
            buffer.append(template.substring(position, index++));
            position = index;
            if (!done) {
                specifier = template.charAt(position++);
                if (specifier != '%') {
                    break;
                }
                buffer.append('%');
            }
        }
    }

    public String toString() {
        return buffer.toString();
    }

    /**
     * If values are still pending, the pending specifier letter is dropped and the rest of the
     * template is appended raw, with any "%%" kept as two characters.
     */
    public String finish() {
        if (!done) {
            buffer.append(template.substring(position));
            done = true;
        }
        return buffer.toString();
    }

    public boolean hasMore() {
        return !done;
    }

    public char currentSpecifier() {
        return done ? Character.MIN_VALUE : specifier;
    }

    /**
     * Edits the already-built output in place; the index must be within the current buffer length.
     */
    public TextFormatter setCharAt(int index, char value) {
        buffer.setCharAt(index, value);
        return this;
    }
}
