package com.velnezo.ao;

/**
 * Store of one kind of plug-in setting, kept as JSON in {@link com.velnezo.ao.entity.PluginSettingEntity} rows.
 */
public interface PluginSettingRepository<T> extends PluginRepository<T> {
}
