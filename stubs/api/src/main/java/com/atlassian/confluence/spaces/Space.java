/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.spaces;

public class Space {
    private long id;
    private String key;
    private String name;

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayTitle() {
        return name;
    }

    public String getUrlPath() {
        return "/display/" + key;
    }
}
