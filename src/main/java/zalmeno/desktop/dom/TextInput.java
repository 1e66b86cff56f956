package zalmeno.desktop.dom;

import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;

/**
 * A Java representation of a HTML text input element.
 *
 */
public class TextInput extends DOMElement {

    /**
     * Creates a HTML text input box.
     *
     * @param id   the ID of the input
     * @param view the view where the input will be used
     */
    public TextInput(String id, View view, boolean create) {
        // With create false, an existing element is wrapped, and the type is set only when
        // creating.
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        if (create) {
            createElementWithID("input", id, view);
            setAttribute("type", "text");
        }
    }

    /**
     * Creates a HTML text input box.
     *
     * @param id       the ID of the input
     * @param parentId the ID of the parent HTML element
     * @param view     the view where the input will be used
     */
    public TextInput(String id, String parentId, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("input", id, parentId);
        // The type is set after creation, so it applies to the new input.
        setAttribute("type", "text");
    }

    /**
     * Creates a HTML text input box.
     *
     * @param id     the ID of the input
     * @param parent the parent HTML element
     * @param view   the view where the input will be used
     */
    public TextInput(String id, DOMElement parent, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("input", id, parent.getId());
        setAttribute("type", "text");
    }

    /**
     * Same as getElementById: returns null when the id is not in the view.
     */
    public static TextInput retrieveTextInput(String id, View view) {
        return getElementById(id, view);
    }

    /**
     * Sets the text value for the input.
     *
     * @param text the text
     */
    public void setText(String text) {
        // The capacity hint is 10 plus both lengths, e.g. 14 for an expression of 3 characters and
        // a text of 1.
        view.execute(new StringBuilder(jsToEvaluateElement.length() + text.length() + ".value=\"\";".length()).append(jsToEvaluateElement).append(".value=\"").append(JsUtils.escapeJs(text)).append("\";").toString());
    }

    /**
     * Get the value for the HTML element.
     *
     * @return the value to get
     */
    public String getText() {
        // Returns an empty string, never null, when the value is missing or the check fails.
        StringBuilder evalueteJsElement = new StringBuilder(jsToEvaluateElement.length() + ".value".length()).append(jsToEvaluateElement).append(".value");
        Boolean ret = false;
        try {
            ret = (Boolean) view.evaluate(new StringBuilder(evalueteJsElement.length() * 2 + "return ()&&!=null&&!=undefined".length()).append("return (").append(evalueteJsElement).append("!=null&&").append(evalueteJsElement).append("!=undefined)").toString());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        if (ret) {
            String value = (String) view.evaluate(new StringBuilder(evalueteJsElement.length() + "return ".length()).append("return ").append(evalueteJsElement).toString());
            return value == null ? "" : value;
        } else {
            return "";
        }
    }

    /**
     * Gets the element with the given Id if it exists in the view.
     *
     * @param id          the element id
     * @param currentView the view where the element is supposed to be
     * @return the element, or null if it does not exist in the view.
     */
    public static TextInput getElementById(String id, View currentView) {
        if (exist(id, currentView)) {
            // create is false, so wrapping does not add a second element.
            return new TextInput(id, currentView, false);
        } else {
            return null;
        }
    }

    /**
     * Sets the text placed when the tag is empty for the component.
     *
     * @param placeholderText the placeholder text
     */
    public void setPlaceholderText(String placeholderText) {
        // The placeholder shows only while the input's value is empty.
        view.execute(new StringBuilder(jsToEvaluateElement.length() + placeholderText.length() + ".placeholder=\"\";".length()).append(jsToEvaluateElement).append(".placeholder=\"").append(JsUtils.escapeJs(placeholderText)).append("\";").toString());
    }

}
