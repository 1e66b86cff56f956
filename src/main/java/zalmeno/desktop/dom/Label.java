package zalmeno.desktop.dom;

import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;

/**
 * A Java representation of a HTML label element.
 *
 */
public class Label extends DOMElement {

    /**
     * Creates a HTML label.
     *
     * @param id   the ID of the label
     * @param view the view where the label will be used
     */
    public Label(String id, View view, boolean create) {
        // The capacity is 27 plus the id length. With create false, a label already in the page is
        // wrapped without creating one.
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        if (create) {
            createElementWithID("label", id, view);
        }
    }

    /**
     * Creates a HTML label.
     *
     * @param id       the ID of the label
     * @param parentId the ID of the parent HTML element
     * @param view     the view where the label will be used
     */
    public Label(String id, String parentId, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("label", id, parentId);
    }

    /**
     * Creates a HTML label.
     *
     * @param id     the ID of the label
     * @param parent the parent HTML element
     * @param view   the view where the label will be used
     */
    public Label(String id, DOMElement parent, View view) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("label", id, parent.getId());
    }

    /**
     * Creates a HTML label with the content of an HTML block.
     *
     * @param id       the ID of the label
     * @param parentId the ID of the parent HTML element
     * @param view     the view where the label will be used
     * @param block    the html block to appendIt
     */
    public Label(String id, String parentId, View view, HTMLBlock block) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("label", id, parentId);
        // The block's HTML is written only after the label is created and appended, so the element
        // exists by then. A null block leaves the label empty.
        if (block != null) {
            this.setInnerHTML(block.getHtml());
        }
    }

    /**
     * Creates a HTML label with the content of an HTML block.
     *
     * @param id     the ID of the label
     * @param parent the parent HTML element
     * @param view   the view where the label will be used
     * @param block  the html block to appendIt
     */
    public Label(String id, DOMElement parent, View view, HTMLBlock block) {
        super(new StringBuilder(id.length() + "document.getElementById(\"\")".length()).append("document.getElementById(\"").append(JsUtils.escapeJs(id)).append("\")"), view, id);
        createElementWithIDAndAppendIt("label", id, parent.getId());
        if (block != null) {
            this.setInnerHTML(block.getHtml());
        }
    }

    /**
     * Gets the text content of this Label.
     *
     * @return the label text content.
     */
    @Override
    public String getTextContent() {
        // Returns null, not an empty string, when textContent is null or undefined or when the
        // check fails.
        StringBuilder evalueteJsElement = new StringBuilder(jsToEvaluateElement.length() + ".textContent".length()).append(jsToEvaluateElement).append(".textContent");
        Boolean ret = false;
        try {
            ret = (Boolean) view.evaluate(new StringBuilder(evalueteJsElement.length() * 2 + "return ()&&!=null&&!=undefined".length()).append("return (").append(evalueteJsElement).append("!=null&&").append(evalueteJsElement).append("!=undefined)").toString());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        // The null check covers an evaluate result of null.
        if (ret != null && ret) {
            String value = (String) view.evaluate(new StringBuilder(evalueteJsElement.length() + "return ".length()).append("return ").append(evalueteJsElement).toString());
            return value == null ? null : value;
        } else {
            return null;
        }
    }

}
