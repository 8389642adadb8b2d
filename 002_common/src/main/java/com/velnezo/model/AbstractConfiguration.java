package com.velnezo.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A configuration that takes its content from sources and leaves out the ignored ones.
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class AbstractConfiguration<S extends Source> extends AbstractPluginEntity {
    protected List<S> sources = new ArrayList<>();
    /**
     * Sources to leave out, of the same type S as sources.
     */
    protected List<S> ignoredSources = new ArrayList<>();
}
