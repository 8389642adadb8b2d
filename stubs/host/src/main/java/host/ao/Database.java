// Confluence stand-in: the embedded H2 database behind ActiveObjects, with its transactions and model versions.
package host.ao;

import com.atlassian.sal.api.transaction.TransactionCallback;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.h2.jdbcx.JdbcConnectionPool;

public class Database implements AutoCloseable {
    /** The code's where-clauses name the columns TYPE, TAG and KEY unquoted; of these only KEY is an H2 keyword. */
    private static final String NON_KEYWORDS = ";NON_KEYWORDS=KEY";

    private final JdbcConnectionPool pool;
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public Database(String url) {
        pool = JdbcConnectionPool.create(url + NON_KEYWORDS, "sa", "");
        update("CREATE TABLE IF NOT EXISTS HOST_AO_MODEL_VERSION (PLUGIN_KEY VARCHAR PRIMARY KEY, MODEL_VERSION INT)");
    }

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Runs on the thread's transaction if one is open, else on a connection of its own. */
    public <T> T with(Work<T> work) {
        try {
            Connection open = transaction.get();
            if (open != null) {
                return work.run(open);
            }
            try (Connection connection = pool.getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public <T> T inTransaction(TransactionCallback<T> callback) {
        if (transaction.get() != null) {
            return callback.doInTransaction();
        }
        try (Connection connection = pool.getConnection()) {
            connection.setAutoCommit(false);
            transaction.set(connection);
            try {
                T result = callback.doInTransaction();
                connection.commit();
                return result;
            } catch (RuntimeException | Error e) {
                connection.rollback();
                throw e;
            } finally {
                transaction.remove();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public int update(String sql, Object... params) {
        return with(c -> {
            try (PreparedStatement statement = c.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return statement.executeUpdate();
            }
        });
    }

    public int modelVersion(String pluginKey) {
        return with(c -> {
            try (PreparedStatement s = c.prepareStatement("SELECT MODEL_VERSION FROM HOST_AO_MODEL_VERSION WHERE PLUGIN_KEY = ?")) {
                s.setString(1, pluginKey);
                try (ResultSet rs = s.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }

    public void setModelVersion(String pluginKey, int version) {
        if (update("UPDATE HOST_AO_MODEL_VERSION SET MODEL_VERSION = ? WHERE PLUGIN_KEY = ?", version, pluginKey) == 0) {
            update("INSERT INTO HOST_AO_MODEL_VERSION (PLUGIN_KEY, MODEL_VERSION) VALUES (?, ?)", pluginKey, version);
        }
    }

    @Override
    public void close() {
        pool.dispose();
    }
}
