// Confluence stand-in: starts the host program. Settings (system properties): host.port (default 1990),
// host.db (the H2 JDBC URL of the ActiveObjects database, default jdbc:h2:./data/host). It first starts the
// outside-server replacements (host.outside.OutsideServers) unless -Doutside=false. Stops on Ctrl-C.
package host;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (!"false".equals(System.getProperty("outside"))) {
            host.outside.OutsideServers.startAll();
        }
        Host host = new Host(Integer.getInteger("host.port", 1990), System.getProperty("host.db", "jdbc:h2:./data/host"),
                Site.load(Main.class.getResource("/host/seed.json")));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "host-stop"));
        host.start();
    }
}
