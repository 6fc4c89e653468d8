package bg.market.replication.timing;

import java.util.regex.Pattern;

/** A request path as a template: ids put as one placeholder, so the rows of one endpoint group together. */
public final class PathTemplate {

    /** What stands in for an id segment. */
    static final String ID = "{id}";

    private static final Pattern ID_SEGMENT = Pattern.compile(
            "\\d+|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private PathTemplate() {
    }

    /** The path without its query, each UUID or number segment as {@value #ID}, nothing that breaks a CSV row. */
    public static String of(String path) {
        if (path == null) {
            return "";
        }
        int query = path.indexOf('?');
        String[] segments = (query < 0 ? path : path.substring(0, query)).split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (ID_SEGMENT.matcher(segments[i]).matches()) {
                segments[i] = ID;
            }
        }
        return String.join("/", segments).replaceAll("[,\"\r\n]", "_");
    }
}
