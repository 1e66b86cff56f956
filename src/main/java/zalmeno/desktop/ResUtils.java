/*
 * Turns a controller's HTML document into a finished page by walking its script, link and img tags
 * and resolving each reference against the controller's main resource path. With inline set,
 * scripts become embedded text, stylesheets become style elements in the head with their @import
 * statements flattened recursively, and images become base64 data URIs. Without it, each reference
 * is rewritten to an index?controllerId=... URL that carries the resolved path. The styles list
 * passed through every call records stylesheet paths already emitted. CSS variable substitution
 * reads static state filled by setCssVariables, so that call must come first to take effect.
 */
package zalmeno.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle resource files like css, js, images etc.
 */
public class ResUtils {

    /**
     * Class logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ResUtils.class);
    private static final Pattern CSS_IMPORT_PATTERN = Pattern.compile("@import \"[^\"]+\";");
    private static final Pattern CSS_IMPORT_PATTERN_ALT = Pattern.compile("@import url\\(\"[^\"]+\"\\);");

    /**
     * Static and shared by every composition; null or empty turns substitution off.
     */
    private static Map<String, String> cssVariables = null;
    private static Pattern cssVariablePatterns = null;

    /**
     * Keys go into the regex unquoted, so they are read as regex syntax; keys main and bg give
     * \$\{main\}|\$\{bg\}. A null or empty map keeps the old pattern, but replaceCssVariables then
     * skips substitution because it checks the map first.
     */
    public static void setCssVariables(Map<String, String> cssVariables) {
        ResUtils.cssVariables = cssVariables;
        if (cssVariables != null && !cssVariables.isEmpty()) {
            StringBuilder regex = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> variable : ResUtils.cssVariables.entrySet()) {
                if (!first) {
                    regex.append("|");
                }
                regex.append("\\$\\{").append(variable.getKey()).append("\\}");
                first = false;
            }
            cssVariablePatterns = Pattern.compile(regex.toString());
        }
    }

    /**
     * Transforms an input stream to a byte array.
     *
     * @param in    the input stream.
     * @param close is true if the stream must be close
     * @return a byte array.
     * @throws IOException if closing the stream fails.
     */
    public static byte[] toByteArray(InputStream in, boolean close) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len = 0;
        try {
            // Read failures are logged and swallowed, so the method returns whatever bytes arrived
            // before the error; only closing can throw.
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            if (close && in != null) {
                in.close();
            }
        }

        return os.toByteArray();
    }

    /**
     * Transforms an input stream to a string.
     *
     * @param in    the input stream.
     * @param close is true if the stream must be close.
     * @return a string.
     */
    public static String toString(InputStream in, boolean close) {
        try {
            // Decodes with the platform default charset; the empty string comes back only when
            // closing the stream fails.
            return new String(toByteArray(in, close));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Transforms an input stream to a string in a Base64 encoding.
     *
     * @param in    the input stream.
     * @param close is true if the stream must be close.
     * @return a string.
     */
    public static String toB64String(InputStream in, boolean close) {
        try {
            return new String(Base64.getEncoder().encode(toByteArray(in, close)));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Compose the given html file.
     *
     * @param controller The view to be composed.
     * @param inline     is true if the resources must be included inline in the HTML file
     *                   and false otherwise.
     * @param styles     The styles already set.
     * @return The composed HTML file.
     * @throws IOException Thrown when an internal exception happens.
     */
    public static Document composeHtml(BaseController controller, boolean inline, List<String> styles) throws IOException {
        String mainResource = controller.getMainResource();
        Document html = controller.getHtmlDocument();

        // The tag lists are snapshots taken before any change, so removing links or appending
        // style elements does not disturb the loops below.
        Elements scripts = html.getElementsByTag("script");
        Elements csss = html.getElementsByTag("link");
        Elements imgs = html.getElementsByTag("img");

        for (int i = 0; i < scripts.size(); i++) {
            Element script = scripts.get(i);
            composeScript(script, controller, inline, mainResource);
        }

        for (int i = 0; i < csss.size(); i++) {
            Element css = csss.get(i);
            composeCss(html, css, controller, inline, mainResource, styles);
        }

        for (int i = 0; i < imgs.size(); i++) {
            Element img = imgs.get(i);
            composeImg(img, controller, inline, mainResource);
        }

        return html;
    }

    /**
     * Scripts without a src are left alone. Inline, the file is looked up on disk first and then
     * on the classpath; if neither yields a stream, the tag keeps its original src.
     */
    private static void composeScript(Element script, BaseController controller, boolean inline, String mainResource) throws UnsupportedEncodingException {
        String src = script.attributes().get("src");
        if (src != null && !src.isEmpty()) {
            String resolvedResource = resolveRelativePathForResource(mainResource, src);
            if (inline) {
                InputStream is = null;
                File resFile = new File(resolvedResource);
                if (resFile.exists()) {
                    try {
                        is = new FileInputStream(resFile);
                    } catch (FileNotFoundException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                } else {
                    is = ResUtils.class.getResourceAsStream(resolvedResource);
                }
                if (is != null) {
                    // Each "$controller$." prefix becomes a per-controller name: with id 7,
                    // $controller$.init() turns into controller_7_init(). The text goes in as a
                    // data node so jsoup writes it unescaped.
                    String text = ResUtils.toString(is, true).replace("$controller$.", "controller_" + controller.getId() + "_");
                    script.attributes().remove("src");
                    DataNode dataScript = DataNode.createFromEncoded(text, "");
                    script.appendChild(dataScript);
                }
            } else {
                // The resolved path is URL-encoded as UTF-8 into the js parameter, e.g.
                // /views/app.js becomes %2Fviews%2Fapp.js.
                script.attr("src", "index?controllerId=" + controller.getId() + "&js=" + URLEncoder.encode(resolvedResource, "UTF-8"));
            }
        }
    }

    /**
     * Every link with a non-empty href is treated as a stylesheet, whatever its rel. Inline lookup
     * uses only the classpath; a missing resource leaves the link untouched.
     */
    private static void composeCss(Document html, Element css, BaseController controller, boolean inline, String mainResource, List<String> styles) throws UnsupportedEncodingException {
        String href = css.attributes().get("href");
        if (href != null && !href.isEmpty()) {
            String resolvedResource = resolveRelativePathForResource(mainResource, href);
            // A stylesheet already emitted, directly or through an @import, is skipped and its
            // link element stays as it is.
            if (styles.contains(resolvedResource)) {
                return;
            }
            if (inline) {
                InputStream is = ResUtils.class.getResourceAsStream(resolvedResource);
                if (is == null) {
                    return;
                }
                // The link is dropped and its content ends up in style elements appended to the
                // head, so its place in the document is not kept.
                css.remove();
                ResUtils.resolveCssImport(ResUtils.toString(is, true), resolvedResource, styles, html);
            } else {
                css.attr("href", "index?controllerId=" + controller.getId() + "&css=" + URLEncoder.encode(resolvedResource, "UTF-8"));
            }
        }
    }

    public static void resolveCssImport(String css, String cssFilePath, List<String> styles, Document html) {
        css = replaceCssVariables(css);
        if (!css.contains("@import")) {
            Element newCss = html.head().appendElement("style");
            newCss.attr("id", cssFilePath);
            newCss.appendChild(DataNode.createFromEncoded(css, ""));
            styles.add(cssFilePath);
            return;
        }
        StringBuilder output = new StringBuilder(css);
        Matcher matcher = CSS_IMPORT_PATTERN.matcher(css);
        int firstIndex = 0;
        boolean set = false;
        List<AbstractMap.SimpleImmutableEntry<Integer, Integer>> toRemove = new ArrayList<>();
        while (matcher.find()) {
            String mat = matcher.group();
            // The path is the text between the first and last double quote of the statement.
            String fileName = mat.substring(mat.indexOf("\"") + 1, mat.lastIndexOf("\""));
            if (firstIndex == 0 && !set) {
                firstIndex = matcher.start();
                set = true;
            }
            int lastIndex = 0;
            // Paths resolve against the importing sheet, not the page: in /ui/css/main.css,
            // base.css becomes /ui/css/base.css unless a file of that name exists in the working
            // directory.
            String res = ResUtils.resolveRelativePathForResource(cssFilePath, fileName);
            // An import already emitted is not loaded again, but its statement is still cut out
            // below.
            if (!styles.contains(res)) {
                InputStream is = ResUtils.class.getResourceAsStream(res);
                if (is != null) {
                    // Marked before recursing, so an import cycle stops once each sheet in it has
                    // been marked instead of recursing forever.
                    styles.add(res);
                    String text = ResUtils.toString(is, true);
                    resolveCssImport(text, res, styles, html);
                }

            }
            lastIndex = matcher.end();
            // Offsets refer to the css after variable substitution, which is also what output was
            // built from.
            toRemove.add(new AbstractMap.SimpleImmutableEntry<>(matcher.start(), lastIndex));
        }
        matcher = CSS_IMPORT_PATTERN_ALT.matcher(css);
        while (matcher.find()) {
            String mat = matcher.group();
            String fileName = mat.substring(mat.indexOf("\"") + 1, mat.lastIndexOf("\""));
            if ((firstIndex == 0 && !set) || firstIndex > matcher.start()) {
                firstIndex = matcher.start();
                set = true;
            }
            int lastIndex = 0;
            String res = ResUtils.resolveRelativePathForResource(cssFilePath, fileName);
            if (!styles.contains(res)) {
                InputStream is = ResUtils.class.getResourceAsStream(res);
                if (is != null) {
                    styles.add(res);
                    String text = ResUtils.toString(is, true);
                    resolveCssImport(text, res, styles, html);
                }
            }
            lastIndex = matcher.end();
            toRemove.add(new AbstractMap.SimpleImmutableEntry<>(matcher.start(), lastIndex));
        }
        // Offsets refer to the unmodified css. Sorted by start, deleting from the end of the list
        // keeps the earlier ranges in place.
        toRemove.sort((a, b) -> Integer.compare(a.getKey(), b.getKey()));
        for (int i = toRemove.size() - 1; i >= 0; --i) {
            output.delete(toRemove.get(i).getKey(), toRemove.get(i).getValue());
        }
        Element newCss = html.head().appendElement("style");
        newCss.attr("id", cssFilePath);
        newCss.appendChild(DataNode.createFromEncoded(output.toString(), ""));
        // For an imported sheet this adds the path a second time, since it was already added
        // before the recursive call.
        styles.add(cssFilePath);
    }

    private static String replaceCssVariables(String css) {
        if (cssVariables != null && !cssVariables.isEmpty() && cssVariablePatterns != null) {
            StringBuffer parsedCss = new StringBuffer();
            Matcher varMatcher = cssVariablePatterns.matcher(css);
            // Each match drops its ${ and } to look up the value; quoteReplacement keeps $ and \
            // in values literal. With main mapped to #fff, color:${main} becomes color:#fff.
            while (varMatcher.find()) {
                varMatcher.appendReplacement(parsedCss, Matcher.quoteReplacement(cssVariables.get(varMatcher.group().substring(2, varMatcher.group().length() - 1))));
            }
            varMatcher.appendTail(parsedCss);
            return parsedCss.toString();
        }

        return css;
    }

    private static void composeImg(Element img, BaseController controller, boolean inline, String mainResource) throws IOException {
        String src = img.attributes().get("src");
        if (src != null && !src.isEmpty() && !src.startsWith("data:image/")) {
            String resolvedResource = resolveRelativePathForResource(mainResource, src);
            if (inline) {
                // Inline images come only from the classpath, with the MIME type taken from the
                // URL connection; a missing resource or empty data leaves src unchanged.
                URL res = ResUtils.class.getResource(resolvedResource);
                if (res != null) {
                    URLConnection uc = res.openConnection();
                    String type = uc.getContentType();
                    String sImg = ResUtils.toB64String(uc.getInputStream(), true);
                    if (sImg != null && !sImg.isEmpty()) {
                        img.attr("src", "data:" + type + ";base64, " + sImg);
                    }
                }
            } else {
                img.attr("src", "index?controllerId=" + controller.getId() + "&img=" + URLEncoder.encode(resolvedResource, "UTF-8"));
            }
        }
    }

    /**
     * A path naming an existing file in the working directory wins and is returned absolute. Paths
     * starting with / are kept; others join the directory of mainResource, e.g. /views/home.html
     * and js/app.js give /views/js/app.js.
     */
    private static String resolveRelativePathForResource(String mainResource, String resource) {
        File resFile = new File(resource);
        if (resFile.exists()) {
            return resFile.getAbsolutePath();
        }
        if (!resource.startsWith("/")) {
            if (mainResource.contains("/")) {
                String root = mainResource.substring(0, mainResource.lastIndexOf("/") + 1);
                return root + resource;
            } else {
                return resource;
            }
        } else {
            return resource;
        }
    }

}
