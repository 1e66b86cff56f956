package zalmeno.desktop.dom;

import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A Java representation of a HTML select element.
 *
 */
public class ComboBox extends DOMElement {

    /**
     * Options are keyed by value in insertion order. select(String) uses this order as the option
     * index, so it must match the order of the options in the page. A duplicate value replaces the
     * earlier option but keeps its position.
     */
    private LinkedHashMap<String, Option> optionMap = new LinkedHashMap<>();

    /**
     * Creates a HTML Combobox.
     *
     * @param id   the ID of the combobox
     * @param view the view where the combobox will be used
     */
    public ComboBox(String id, View view, boolean create) {
        // The capacity is 27 plus the id length, e.g. 31 for "name". It is only a hint; the
        // builder grows if escaping lengthens the id. With create false, an element already in the
        // page is wrapped.
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        if (create) {
            createElementWithID("select", id, view);
        }
    }

    /**
     * Creates a HTML Combobox.
     *
     * @param id       the ID of the combobox
     * @param parentId the ID of the parent HTML element
     * @param view     the view where the combobox will be used
     */
    public ComboBox(String id, String parentId, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("select", id, parentId);
    }

    /**
     * Creates a HTML Combobox.
     *
     * @param id     the ID of the combobox
     * @param parent the parent HTML element
     * @param view   the view where the combobox will be used
     */
    public ComboBox(String id, DOMElement parent, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("select", id, parent.getId());
    }

    /**
     * Sets the value for the HTML element.
     *
     * @param value the value to set
     */
    public void setValue(String value) {
        // The capacity hint is 37 plus both lengths, e.g. 39 for id "c" and value "x".
        view.execute(new StringBuilder(id.length() + value.length() + "document.getElementById(\"\").value=\"\";".length())
                .append("document.getElementById(\"")
                .append(JsUtils.escapeJs(id))
                .append("\").value=\"")
                .append(JsUtils.escapeJs(value))
                .append("\";")
                .toString());
    }

    /**
     * Get the value for the HTML element.
     *
     * @return the value to get
     */
    public String getValue() {
        // The first evaluation guards against a null or undefined value. If it throws, the error
        // is logged and null is returned.
        StringBuilder evalueteJsElement = new StringBuilder(jsToEvaluateElement.length() + ".value".length()).append(jsToEvaluateElement).append(".value");
        Boolean ret = false;
        try {
            ret = (Boolean) view.evaluate(new StringBuilder(evalueteJsElement.length() * 2 + "return ()&&!=null&&!=undefined".length()).append("return (").append(evalueteJsElement).append("!=null&&").append(evalueteJsElement).append("!=undefined)").toString());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        if (ret) {
            return (String) view.evaluate(new StringBuilder(evalueteJsElement.length() + "return ".length()).append("return ").append(evalueteJsElement).toString());
        } else {
            return null;
        }
    }

    /**
     * Gets the selected Option of the combo.
     *
     * @return the selected Option
     */
    public Option getSelectedOption() {
        StringBuilder evalueteJsElement = new StringBuilder(jsToEvaluateElement.length() + ".value".length()).append(jsToEvaluateElement).append(".value");
        Boolean ret = false;
        try {
            ret = (Boolean) view.evaluate(new StringBuilder(evalueteJsElement.length() * 2 + "return ()&&!=null&&!=undefined".length()).append("return (").append(evalueteJsElement).append("!=null&&").append(evalueteJsElement).append("!=undefined)").toString());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        if (ret) {
            String value = (String) view.evaluate(new StringBuilder(evalueteJsElement.length() + "return ".length()).append("return ").append(evalueteJsElement).toString());
            // A value equal to the text "null" is treated as no selection.
            if (value.equals("null")) {
                return null;
            }
            return optionMap.get(value);
        } else {
            return null;
        }
    }

    /**
     * Gets an option element.
     *
     * @param value the value of the option
     * @return the option with the given value
     */
    public Option getOption(String value) {
        return optionMap.get(value);
    }

    /**
     * Selects an option in the list.
     *
     * @param index the index of the option
     */
    public void select(int index) {
        view.execute(new StringBuilder(jsToEvaluateElement.length() + ".selectedIndex=".length()).append(jsToEvaluateElement).append(".selectedIndex=").append(index).toString());
    }

    /**
     * Selects an option in the list.
     *
     * @param value the value of the option
     */
    public void select(String value) {
        // Stops at the first match. A value not in the map selects nothing.
        int i = 0;
        boolean found = false;
        for (Iterator<String> it = optionMap.keySet().iterator(); !found && it.hasNext();) {
            if (it.next().equals(value)) {
                found = true;
                select(i);
            }
            i++;
        }
    }

    /**
     * Only the Java-side map is updated.
     */
    public void addOption(Option option) {
        optionMap.put(option.getValue(), option);
    }

    public void addOptions(List<Option> options) {
        for (Option op : options) {
            optionMap.put(op.getValue(), op);
        }
    }

    public List<Option> getOptions() {
        return new ArrayList<>(optionMap.values());
    }

    public void removeOption(String value) {
        Option op = optionMap.remove(value);
        // The option is removed from the page only when it was in the map.
        if (op != null) {
            op.remove();
        }
    }

    public void empty() {
        // Clears the page list first, then the map, so both end up empty.
        clearSelect();
        optionMap.clear();
    }

    public void clearSelect() {
        view.execute(new StringBuilder(id.length() + "clearSelect(\"\");".length()).append("clearSelect(\"").append(JsUtils.escapeJs(id)).append("\");").toString());
    }

}
