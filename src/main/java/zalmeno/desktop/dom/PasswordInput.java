package zalmeno.desktop.dom;

import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;

/**
 * A Java representation of a HTML password input element.
 *
 */
public class PasswordInput extends DOMElement {

    /**
     * Creates a HTML Password input box.
     *
     * @param id       the ID of the input
     * @param parentId the ID of the parent HTML element
     * @param view     the view where the input will be used
     */
    public PasswordInput(String id, String parentId, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("input", id, parentId);
        // The type is set after the element is created, so it applies to the new input.
        setAttribute("type", "password");
    }

    /**
     * Creates a HTML Password input box.
     *
     * @param id     the ID of the input
     * @param parent the parent HTML element
     * @param view   the view where the input will be used
     */
    public PasswordInput(String id, DOMElement parent, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("input", id, parent.getId());
        setAttribute("type", "password");
    }

    /**
     * With create false, the existing element is wrapped and its type is not changed.
     */
    public PasswordInput(String id, View view, boolean create) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        if (create) {
            createElementWithID("input", id, view);
            setAttribute("type", "password");
        }
    }

    /**
     * Same as getElementById: returns null when the id is not in the view.
     */
    public static PasswordInput retrieveTextInput(String id, View view) {
        return getElementById(id, view);
    }

    /**
     * Sets the text value for the input.
     *
     * @param text the text
     */
    public void setText(String text) {
        // The capacity hint is 12 plus both lengths, e.g. 16 for an expression of 3 characters and
        // a text of 1.
        view.execute(new StringBuilder(jsToEvaluateElement.length() + text.length() + ".value = \"\";".length()).append(jsToEvaluateElement).append(".value = \"").append(JsUtils.escapeJs(text)).append("\";").toString());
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
    public static PasswordInput getElementById(String id, View currentView) {
        if (exist(id, currentView)) {
            // create is false, so nothing is added to the page.
            return new PasswordInput(id, currentView, false);
        } else {
            return null;
        }

    }
}
