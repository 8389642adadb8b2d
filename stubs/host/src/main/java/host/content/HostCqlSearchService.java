// Confluence stand-in: CQL search over the host's current pages and blog posts, with the clauses the plug-ins
// build: "type = page|blogpost", "id in (...)", "creator in (...)" (each also with "=" or "in"), joined by "and",
// "or" and parentheses, then "order by created desc".
package host.content;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import host.Site;
import host.service.HostContentPermissionManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class HostCqlSearchService implements CQLSearchService {
    /**
     * Only a trailing "order by created desc" is recognised. Any other order by clause reaches the
     * parser and fails, whereas Confluence's CQL can sort by other fields.
     */
    private static final Pattern ORDER = Pattern.compile("(?i)\\border\\s+by\\s+created\\s+desc\\s*$");
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|,|=|[^\\s(),=]+)");

    private final Site site;
    private final PageManager pages;
    private final HostContentPermissionManager restrictions;

    public HostCqlSearchService(Site site, PageManager pages, HostContentPermissionManager restrictions) {
        this.site = site;
        this.pages = pages;
        this.restrictions = restrictions;
    }

    @Override
    public PageResponse<Content> searchContent(String cql, PageRequest pageRequest) {
        Matcher order = ORDER.matcher(cql);
        boolean ordered = order.find();
        String where = ordered ? cql.substring(0, order.start()) : cql;
        Predicate<SpaceContentEntityObject> matches = where.isBlank() ? c -> true : new Parser(where).parse();
        Stream<SpaceContentEntityObject> all = site.spaces().stream()
                .flatMap(space -> Stream.concat(pages.getPages(space, true).stream(), pages.getBlogPosts(space, true).stream()));
        List<SpaceContentEntityObject> found = new ArrayList<>(all.filter(matches)
                .filter(c -> restrictions.canView(c, AuthenticatedUserThreadLocal.get())).toList());
        if (ordered) {
            found.sort(Comparator.comparing(SpaceContentEntityObject::getCreationDate).reversed());
        }
        // Results carry only id and type, with no title, space or expansions, unlike Confluence's
        // search results.
        return HostPageResponse.of(found.stream().map(c -> new Content(ContentId.of(c.getId()), type(c))).toList(), pageRequest);
    }

    private static ContentType type(SpaceContentEntityObject content) {
        return content instanceof Page ? ContentType.PAGE : ContentType.BLOG_POST;
    }

    /** or := and ("or" and)*; and := primary ("and" primary)*; primary := "(" or ")" | field ("=" | "in") value(s). */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int at;

        Parser(String cql) {
            Matcher m = TOKEN.matcher(cql);
            while (m.lookingAt()) {
                tokens.add(m.group(1));
                m.region(m.end(), cql.length());
            }
            if (!cql.substring(m.regionStart()).isBlank()) {
                throw new IllegalArgumentException("Can't read the CQL at: " + cql.substring(m.regionStart()));
            }
        }

        Predicate<SpaceContentEntityObject> parse() {
            Predicate<SpaceContentEntityObject> p = or();
            if (at < tokens.size()) {
                throw new IllegalArgumentException("Unexpected CQL token: " + tokens.get(at));
            }
            return p;
        }

        private Predicate<SpaceContentEntityObject> or() {
            Predicate<SpaceContentEntityObject> p = and();
            while (accept("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<SpaceContentEntityObject> and() {
            Predicate<SpaceContentEntityObject> p = primary();
            while (accept("and")) {
                p = p.and(primary());
            }
            return p;
        }

        private Predicate<SpaceContentEntityObject> primary() {
            if (accept("(")) {
                Predicate<SpaceContentEntityObject> p = or();
                expect(")");
                return p;
            }
            Function<SpaceContentEntityObject, String> field = field(next());
            List<String> values = new ArrayList<>();
            String op = next().toLowerCase();
            if (op.equals("in")) {
                expect("(");
                do {
                    values.add(next());
                } while (accept(","));
                expect(")");
            } else if (op.equals("=")) {
                values.add(next());
            } else {
                throw new IllegalArgumentException("Unsupported CQL operator: " + op);
            }
            return c -> values.stream().anyMatch(v -> v.equalsIgnoreCase(field.apply(c)));
        }

        /**
         * Only type, id and creator, with "=" or "in", are understood here; anything else throws,
         * whereas Confluence's CQL accepts many more fields and operators.
         */
        private static Function<SpaceContentEntityObject, String> field(String name) {
            return switch (name.toLowerCase()) {
                case "type" -> c -> type(c).getType();
                case "id" -> SpaceContentEntityObject::getIdAsString;
                case "creator" -> c -> c.getCreator() == null ? null : c.getCreator().getName();
                default -> throw new IllegalArgumentException("Unsupported CQL field: " + name);
            };
        }

        private boolean accept(String token) {
            if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(token)) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected '" + token + "' in the CQL");
            }
        }

        private String next() {
            if (at >= tokens.size()) {
                throw new IllegalArgumentException("The CQL ends too early");
            }
            return tokens.get(at++);
        }
    }
}
