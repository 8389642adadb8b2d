package com.velnezo.model;

import com.velnezo.report.PayloadDataHolder;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The new versions of the products and apps an update report names.
 */
@Data
public class VersionPayloadHolder implements PayloadDataHolder {
    private List<AppVersion> productVersions = new ArrayList<>();
    private List<AppVersion> pluginVersions = new ArrayList<>();

    @Override
    public boolean isEmpty() {
        // Empty only when neither list holds a version.
        return productVersions.isEmpty() && pluginVersions.isEmpty();
    }
}
