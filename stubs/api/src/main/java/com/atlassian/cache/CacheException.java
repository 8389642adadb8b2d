/* Stand-in for Confluence's API, called members only. */
package com.atlassian.cache;

public class CacheException extends RuntimeException {
}
