package com.velnezo.model;

import java.util.List;

/**
 * An entity shared with a list of users.
 */
public interface UserPluginEntity {

    /**
     * Users compare by key only, so display names don't affect matching.
     */
    List<User> getUsers();

    void setUsers(List<User> users);
}
