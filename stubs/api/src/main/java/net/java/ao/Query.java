/* Stand-in for Confluence's API (ActiveObjects), called members only; the host program implements it on H2. */
package net.java.ao;

/** A query's where-clause (SQL, passed through), its parameters and order. */
public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }
}
