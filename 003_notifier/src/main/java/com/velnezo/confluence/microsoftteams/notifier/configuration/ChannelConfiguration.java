/*
 * Mutable holder for one channel's notification settings, read and written through plain accessors
 * that do no validation; every field except the enabled flag starts null until set.
 */
package com.velnezo.confluence.microsoftteams.notifier.configuration;

public class ChannelConfiguration {
	private String id;

	private String events;
	private String webhookUrl;
	private String spaceKey;
	private String pathFilter;
	private String name;
	/**
	 * Starts true, so a new instance counts as enabled; as a boxed Boolean it can still be set to
	 * null, which callers unboxing it must handle.
	 */
	private Boolean enabled = true;

	public String getId() {
		return id;
	}

	public String getEvents() {
		return events;
	}

	public String getWebhookUrl() {
		return webhookUrl;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public String getPathFilter() {
		return pathFilter;
	}

	public String getName() {
		return name;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public void setWebhookUrl(String webhookUrl) {
		this.webhookUrl = webhookUrl;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public void setPathFilter(String pathFilter) {
		this.pathFilter = pathFilter;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// Builds the text through the getters, so any unset field prints as "null".
		return "ChannelConfiguration(id=" + getId() + ", events=" + getEvents() + ", webhookUrl=" + getWebhookUrl() + ", spaceKey="
				+ getSpaceKey() + ", pathFilter=" + getPathFilter() + ", name=" + getName() + ", enabled=" + getEnabled() + ")";
	}
}
