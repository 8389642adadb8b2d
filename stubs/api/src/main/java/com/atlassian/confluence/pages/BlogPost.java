/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class BlogPost extends SpaceContentEntityObject {
}
