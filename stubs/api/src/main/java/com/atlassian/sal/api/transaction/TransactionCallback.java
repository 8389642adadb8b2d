/* Stand-in for Confluence's API (SAL), called members only. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
