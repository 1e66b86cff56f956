/*
 * Presents a JavaScript array-like expression in a view as a list of DOMElement wrappers, fetching
 * each item only on request. The size is set by package code rather than computed here, and get
 * uses it as the bound before asking the page whether the indexed item exists.
 */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DOMElementList {

    private static final Logger logger = LoggerFactory.getLogger(DOMElementList.class);
    private int size = 0;
    private StringBuilder jsToEvaluateElement;
    private View view;

    DOMElementList(StringBuilder jsToEvaluateElement, View view) {
        this.jsToEvaluateElement = jsToEvaluateElement;
        this.view = view;
    }

    public int getSize() {
        return size;
    }

    void setSize(int size) {
        this.size = size;
    }

    /**
     * With expression x and index 2 it evaluates return (x[2]!=null&&x[2]!=undefined) and wraps
     * x[2] only if that is true; an index at or beyond size, or an evaluation error, which is
     * logged, yields null.
     */
    public DOMElement get(int index) {
        if (index < size) {
            StringBuilder evalueteJsElement = new StringBuilder(jsToEvaluateElement.length() + "[]".length()).append(jsToEvaluateElement).append("[").append(index).append("]");
            Boolean ret = false;
            try {
                ret = (Boolean) view.evaluate(new StringBuilder(evalueteJsElement.length() * 2 + "return ()&&!=null&&!=undefined".length()).append("return (").append(evalueteJsElement).append("!=null&&").append(evalueteJsElement).append("!=undefined)").toString());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            if (ret) {
                return new DOMElement(evalueteJsElement, view);
            } else {
                return null;
            }

        } else {
            return null;
        }
    }
}
