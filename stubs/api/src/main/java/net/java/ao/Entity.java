/* Stand-in for Confluence's API (ActiveObjects), called members only; the host program implements it on H2. */
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
