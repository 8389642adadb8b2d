package com.velnezo.confluence.azure.model;

import lombok.Getter;

public class ReleaseRequest extends GeneralRequest {
    /**
     * Boxed Integer, so a caller can pass null as well as a number.
     */
    @Getter
    private final Integer limit;

    public ReleaseRequest(String organizationID, String projectName, String id, Integer limit) {
        super(organizationID, projectName, id);
        this.limit = limit;
    }
}
