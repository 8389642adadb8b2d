// Confluence stand-in: a user of the site, from the seed file; the user key is the user name.
package host;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import java.util.List;

public record HostUser(String name, String fullName, String email, List<String> groups) implements ConfluenceUser {
    @Override
    public UserKey getKey() {
        return new UserKey(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }
}
