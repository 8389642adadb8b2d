// Starts the four outside-server replacements (Azure DevOps, GitHub, GitLab, Teams webhook), each on its own 127.0.0.1 port.
package host.outside;

import java.io.IOException;
import java.util.List;

/** Ports from the settings azure.port (8081), github.port (8082), gitlab.port (8083) and teams.port (8084). */
public final class OutsideServers {

    private OutsideServers() {
    }

    public static List<OutsideServer> startAll() throws IOException {
        return List.of(new AzureServer().start(), new GitHubServer().start(), new GitLabServer().start(), new TeamsServer().start());
    }

    public static void main(String[] args) throws IOException {
        startAll();
    }
}
