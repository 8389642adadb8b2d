/*
 * Resolves every space key referenced by stored plugin entities into DecoratorSpace objects and
 * puts them in a map the caller supplies, keyed by space key. fillUpSpaces(Map) walks each
 * repository's entities and pulls keys from level entities, source-key lists and configuration
 * source and ignored-source lists. Every key goes through fillUpSpace, which skips blanks,
 * placeholder keys and keys already in the map, then looks the space up through SpaceManager. The
 * map is filled in place, so a key repeated across entities is looked up only once.
 */
package com.velnezo.confluence.microsoftteams.notifier.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.DecoratorSpace;
import com.velnezo.confluence.microsoftteams.notifier.model.SourceEntity;
import com.velnezo.model.AbstractConfiguration;
import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.SourcePluginEntity;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SpaceUtils {

    private final SpaceManager spaceManager;
    private final List<PluginRepository<? extends PluginEntity>> repositories;

    public SpaceUtils(SpaceManager spaceManager, List<PluginRepository<? extends PluginEntity>> repositories) {
        this.spaceManager = spaceManager;
        this.repositories = repositories;
    }

    public void fillUpSpaces(Map<String, DecoratorSpace> target) {
        // One entity can match more than one of these instanceof checks, and each matching check
        // adds its own keys.
        repositories.forEach(r -> r.getAll().forEach(e -> {
            if (e instanceof LevelPluginEntity) {
                String spaceKey = ((LevelPluginEntity) e).getSourceKey();
                fillUpSpace(spaceKey, target);
            }

            if (e instanceof SourcePluginEntity) {
                List<String> spaceKeys = ((SourcePluginEntity) e).getSourceKeys();
                fillUpSpaces(spaceKeys, target);
            }
            if (e instanceof AbstractConfiguration) {
                fillUpSpaces(((AbstractConfiguration) e).getSources(), target);
                fillUpSpaces(((AbstractConfiguration) e).getIgnoredSources(), target);
            }
        }));
    }

    /**
     * Accepts mixed lists: a SourceEntity gives its space key, a String is used as it stands, and
     * any other element is ignored; a null or empty list does nothing.
     */
    public void fillUpSpaces(List<?> spaceSources, Map<String, DecoratorSpace> target) {
        if (!CollectionUtils.isEmpty(spaceSources)) {
            spaceSources.forEach(s -> {
                if (s instanceof SourceEntity) {
                    fillUpSpace(((SourceEntity) s).getSpaceKey(), target);
                } else if (s instanceof String) {
                    fillUpSpace((String) s, target);
                }
            });
        }
    }

    public void fillUpSpace(String spaceKey, Map<String, DecoratorSpace> target) {
        // The placeholders ALL_SPACES, NO_SPACES and NOT_SET are matched ignoring case and never
        // looked up, but the containsKey test is case-sensitive.
        if (!StringUtils.isBlank(spaceKey)
            && !Configuration.ALL_SPACES.equalsIgnoreCase(spaceKey)
            && !Configuration.NO_SPACES.equalsIgnoreCase(spaceKey)
            && !Configuration.NOT_SET.equalsIgnoreCase(spaceKey)
            && !target.containsKey(spaceKey)) {

            Space space = spaceManager.getSpace(spaceKey);

            // An unknown key is logged at debug and left out of the map, so a later call with the
            // same key looks it up again.
            if (space == null) {
                log.debug("Space is not found by key: {}", spaceKey);
                return;
            }

            target.put(spaceKey, new DecoratorSpace(space));
        }
    }
}
