package com.velnezo.confluence.microsoftteams.notifier.ao.entity;

import com.velnezo.ao.entity.PersistenceEntity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Extend {@link Entity} and {@link PersistenceEntity} to provide all necessary implementations to allow storage.
 * Add {@link Preload} annotation to indicate that all properties should be preloaded by default when querying for an entity.
 */
@Preload
@Table("mwf_stat")
public interface StatisticsEntity extends Entity, PersistenceEntity {

	/**
	 * The ID is auto-incremented by the database, so new rows must not set it.
	 */
	@NotNull
	@AutoIncrement
	@PrimaryKey("ID")
	public int getID();

	/**
	 * Type, tag and key are indexed lookup columns and cannot be null.
	 */
	@NotNull
	@Indexed
	public String getType();

	public void setType(String type);

	@NotNull
	@Indexed
	public String getTag();

	public void setTag(String tag);

	@NotNull
	@Indexed
	public String getKey();

	public void setKey(String key);

	/**
	 * The content has no length limit and cannot be null.
	 */
	@StringLength(StringLength.UNLIMITED)
	@NotNull
	String getContent();

	void setContent(String content);

}
