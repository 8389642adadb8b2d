// Confluence stand-in: the site's users, groups and spaces, read from the seed file.
package host;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Site {
    public static final String ADMINISTRATORS = "confluence-administrators";

    record SeedSpace(String key, String name, List<String> administrators) {
    }

    record Seed(List<HostUser> users, List<SeedSpace> spaces) {
    }

    private final Map<String, HostUser> users = new LinkedHashMap<>();
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private final Map<String, List<String>> spaceAdministrators = new LinkedHashMap<>();

    public static Site load(URL seedFile) throws IOException {
        Seed seed = new ObjectMapper().readValue(seedFile, Seed.class);
        Site site = new Site();
        seed.users().forEach(user -> site.users.put(user.name(), user));
        for (SeedSpace s : seed.spaces()) {
            Space space = new Space(s.key());
            space.setName(s.name());
            space.setId(site.spaces.size() + 1);
            site.spaces.put(s.key(), space);
            site.spaceAdministrators.put(s.key(), s.administrators());
        }
        return site;
    }

    /** Null for an unknown or missing name (anonymous). */
    public HostUser user(String name) {
        return name == null ? null : users.get(name);
    }

    public Collection<HostUser> users() {
        return users.values();
    }

    public Space space(String key) {
        return key == null ? null : spaces.get(key);
    }

    public Collection<Space> spaces() {
        return spaces.values();
    }

    public List<String> groups(User user) {
        HostUser known = user == null ? null : user(user.getName());
        return known == null ? List.of() : known.groups();
    }

    public boolean isAdministrator(User user) {
        return groups(user).contains(ADMINISTRATORS);
    }

    /** A space's administrators are those the seed names for it, and the site's administrators. */
    public boolean isSpaceAdministrator(User user, String spaceKey) {
        return isAdministrator(user) || user != null && spaceAdministrators.getOrDefault(spaceKey, List.of()).contains(user.getName());
    }
}
