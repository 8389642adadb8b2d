// WIQL evaluation for the Azure DevOps replacement: select ... from WorkItems [where ...] [order by ...], over work items in their REST shape.
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Wiql {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\[[^\\]]+]|'(?:[^']|'')*'|@\\w+|<>|!=|[=(),]|[\\w.\\-]+)\\s*");

    private final List<String> tokens = new ArrayList<>();
    private final String project;
    private int pos;

    private Wiql(String query, String project) {
        Matcher m = TOKEN.matcher(query);
        int end = 0;
        while (end < query.length() && m.region(end, query.length()).lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (end < query.length()) {
            throw new IllegalArgumentException("Unexpected text in the query: " + query.substring(end));
        }
        this.project = project;
    }

    /**
     * Runs a query: the matching work items, sorted and cut to $top. {@code project} is what {@code @project}
     * stands for (null when the request names no project); {@code top} of zero or less means no limit.
     */
    static List<JsonNode> run(String query, List<? extends JsonNode> items, String project, Integer top) {
        Wiql w = new Wiql(query, project);
        w.expect("select");
        do {
            w.field();
        } while (w.accept(","));
        w.expect("from");
        if (!w.accept("workitems")) {
            throw new IllegalArgumentException("Only flat queries (from WorkItems) are supported");
        }
        Predicate<JsonNode> where = w.accept("where") ? w.or() : i -> true;
        Comparator<JsonNode> order = Comparator.comparingInt(i -> i.path("id").asInt());
        if (w.accept("order")) {
            w.expect("by");
            Comparator<JsonNode> sort = null;
            do {
                String f = w.field();
                Comparator<JsonNode> c = (a, b) -> compare(text(a, f), text(b, f));
                c = w.accept("desc") ? c.reversed() : c;
                w.accept("asc");
                sort = sort == null ? c : sort.thenComparing(c);
            } while (w.accept(","));
            order = sort.thenComparing(order);
        }
        if (w.pos < w.tokens.size()) {
            throw new IllegalArgumentException("Unexpected " + w.tokens.get(w.pos));
        }
        return items.stream().map(JsonNode.class::cast).filter(where).sorted(order)
                .limit(top == null || top <= 0 ? Long.MAX_VALUE : top).toList();
    }

    private Predicate<JsonNode> or() {
        Predicate<JsonNode> p = and();
        while (accept("or")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<JsonNode> and() {
        Predicate<JsonNode> p = condition();
        while (accept("and")) {
            p = p.and(condition());
        }
        return p;
    }

    private Predicate<JsonNode> condition() {
        if (accept("(")) {
            Predicate<JsonNode> p = or();
            expect(")");
            return p;
        }
        String f = field();
        String op = next().toLowerCase();
        if (op.equals("contains")) {
            expect("words");
            String v = value();
            return i -> containsWords(text(i, f), v);
        }
        if (op.equals("in")) {
            expect("(");
            List<String> vs = new ArrayList<>();
            do {
                vs.add(value());
            } while (accept(","));
            expect(")");
            return i -> values(i, f).stream().anyMatch(s -> vs.stream().anyMatch(v -> compare(s, v) == 0));
        }
        if (op.equals("=")) {
            String v = value();
            return i -> values(i, f).stream().anyMatch(s -> compare(s, v) == 0);
        }
        if (op.equals("<>") || op.equals("!=")) {
            String v = value();
            return i -> values(i, f).stream().noneMatch(s -> compare(s, v) == 0);
        }
        // Only Contains Words, In, = and <> are known here. Azure DevOps WIQL also has <, >, <=,
        // >=, Contains, Under and others, which fail here.
        throw new IllegalArgumentException("Unknown operator " + op);
    }

    /** True when the words of {@code phrase} occur in order as whole words of {@code text}. */
    static boolean containsWords(String text, String phrase) {
        List<String> t = words(text.replaceAll("<[^>]*>", " ")), p = words(phrase);
        for (int i = 0; !p.isEmpty() && i + p.size() <= t.size(); i++) {
            int j = 0;
            while (j < p.size() && t.get(i + j).equals(p.get(j))) {
                j++;
            }
            if (j == p.size()) {
                return true;
            }
        }
        return false;
    }

    private static List<String> words(String s) {
        return List.of(s.toLowerCase().split("[^\\p{L}\\p{N}_]+")).stream().filter(w -> !w.isEmpty()).toList();
    }

    private static JsonNode field(JsonNode item, String name) {
        if (name.equalsIgnoreCase("System.Id")) {
            return item.path("id");
        }
        for (Iterator<String> it = item.path("fields").fieldNames(); it.hasNext(); ) {
            String key = it.next();
            if (key.equalsIgnoreCase(name)) {
                return item.path("fields").get(key);
            }
        }
        return null;
    }

    /** The text a field compares by; an identity compares by display name, unique name or "Name <unique>". */
    private static List<String> values(JsonNode item, String name) {
        JsonNode v = field(item, name);
        if (v != null && v.isObject()) {
            String display = v.path("displayName").asText(), unique = v.path("uniqueName").asText();
            return List.of(display, unique, display + " <" + unique + ">");
        }
        return List.of(v == null || v.isNull() ? "" : v.asText());
    }

    private static String text(JsonNode item, String name) {
        return values(item, name).get(0);
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    private String field() {
        String t = next();
        if (!t.startsWith("[")) {
            throw new IllegalArgumentException("Expected a [field] but found " + t);
        }
        return t.substring(1, t.length() - 1).trim();
    }

    private String value() {
        String t = next();
        if (t.equalsIgnoreCase("@project")) {
            if (project == null) {
                throw new IllegalArgumentException("@project needs a project in the request");
            }
            return project;
        }
        // Only @project is expanded here. Other macros such as @Me and @Today are rejected, though
        // Azure DevOps WIQL accepts them.
        if (t.startsWith("@") || t.startsWith("[")) {
            throw new IllegalArgumentException("Unsupported value " + t);
        }
        return t.startsWith("'") ? t.substring(1, t.length() - 1).replace("''", "'") : t;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of the query");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected " + word + (pos < tokens.size() ? " but found " + tokens.get(pos) : ""));
        }
    }
}
