// Confluence stand-in: the transaction template; the work runs in one transaction on the ActiveObjects database.
package host.service;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import host.ao.Database;

public class HostTransactionTemplate implements TransactionTemplate {
    private final Database db;

    public HostTransactionTemplate(Database db) {
        this.db = db;
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return db.inTransaction(action);
    }
}
