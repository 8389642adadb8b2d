/* Stand-in for Confluence's API (SAL), called members only; the host program implements it. */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
