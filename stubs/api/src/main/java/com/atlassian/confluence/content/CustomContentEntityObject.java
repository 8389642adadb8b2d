/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.content;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class CustomContentEntityObject extends SpaceContentEntityObject {
    private String pluginModuleKey;
    private CustomContentEntityObject parent;

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public void setPluginModuleKey(String pluginModuleKey) {
        this.pluginModuleKey = pluginModuleKey;
    }

    public CustomContentEntityObject getParent() {
        return parent;
    }

    public void setParent(CustomContentEntityObject parent) {
        this.parent = parent;
    }
}
