/*
 * Holds one text string as a BaseValue.
 */
package abbi.io.abbisdk;

public class TextValue extends BaseValue {

    public String text;

    public TextValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
