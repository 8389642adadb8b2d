package com.velnezo.statistics.service;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.velnezo.component.TenantIdProvider;
import com.velnezo.statistics.annotations.StatisticsEntity;
import com.velnezo.statistics.annotations.StatisticsField;
import com.velnezo.statistics.annotations.StatisticsRuleLevel;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository.AppStatistics;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository.EntityStatistics;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Counts the stored configurations of each {@link StatisticsEntity} class of the product's model
 * packages: by rule type ({@link StatisticsRuleLevel} field) and by the values of their
 * {@link StatisticsField} fields, with the installation, plug-in and licence they come from.
 */
public abstract class AbstractStatisticsService implements StatisticsService {

    protected final StatisticsEntityRepository statisticsEntityRepository;
    protected final PluginAccessor pluginAccessor;
    protected final ApplicationProperties applicationProperties;
    protected final PluginLicenseManager pluginLicenseManager;
    protected final TenantIdProvider tenantIdProvider;

    protected AbstractStatisticsService(StatisticsEntityRepository statisticsEntityRepository, PluginAccessor pluginAccessor,
                                        ApplicationProperties applicationProperties, PluginLicenseManager pluginLicenseManager,
                                        TenantIdProvider tenantIdProvider) {
        this.statisticsEntityRepository = statisticsEntityRepository;
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.tenantIdProvider = tenantIdProvider;
    }

    @Override
    public AppStatistics getStatistics() {
        AppStatistics statistics = new AppStatistics();
        statistics.setDate(new Date());
        statistics.setTenantId(tenantIdProvider.getTenantId());
        statistics.setHostApp(getHostApp());
        statistics.setHostVersion(applicationProperties.getVersion());
        statistics.setPluginKey(getPluginKey());
        // Null when the accessor does not know the plugin key.
        statistics.setPluginVersion(Optional.ofNullable(pluginAccessor.getPlugin(getPluginKey()))
                .map(plugin -> plugin.getPluginInformation().getVersion()).orElse(null));
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // No licence, or an invalid one, counts as unlicensed.
        statistics.setLicensed(license.isDefined() && license.get().isValid());
        statistics.setSendStatistics(isSendStatistics());
        // With collecting off, the header figures are returned unsaved and without an id. The
        // stored row is left as it is.
        if (!isCollectStatistics()) {
            return statistics;
        }
        findStatisticsEntities().forEach(type -> statistics.getEntities().add(collect(type)));
        // The stored row's id is reused so that the save replaces it, keeping one row per plugin
        // key.
        AppStatistics stored = statisticsEntityRepository.getByKey(getPluginKey());
        statistics.setId(stored == null ? null : stored.getId());
        return statisticsEntityRepository.save(statistics);
    }

    /** The value of the entity's {@link StatisticsRuleLevel} field as a string; null without one. */
    protected String getRuleType(Object entity) {
        // With several rule level fields the subclass's field comes first, because fields lists
        // the class before its superclasses.
        return fields(entity.getClass(), StatisticsRuleLevel.class).stream().findFirst()
                .map(field -> read(field, entity)).map(String::valueOf).orElse(null);
    }

    protected abstract boolean isCollectStatistics();

    protected abstract boolean isSendStatistics();

    /** All stored configurations of the class. */
    protected abstract <T> List<T> getAllEntities(Class<T> clazz);

    protected abstract String[] getPackagesToScan();

    protected abstract String getHostApp();

    protected abstract String getPluginKey();

    private EntityStatistics collect(Class<?> type) {
        EntityStatistics figures = new EntityStatistics(type.getAnnotation(StatisticsEntity.class).value());
        List<Field> statisticsFields = fields(type, StatisticsField.class);
        for (Object entity : getAllEntities(type)) {
            figures.setCount(figures.getCount() + 1);
            // An entity without a rule level counts under "null".
            figures.getRuleTypes().merge(String.valueOf(getRuleType(entity)), 1, Integer::sum);
            for (Field field : statisticsFields) {
                Object value = read(field, entity);
                // A collection adds one for each element, e.g. tags [a, b] and [a] give a=2, b=1.
                // An empty collection adds nothing, and a null value counts as "null".
                Collection<?> values = value instanceof Collection<?> list ? list : Collections.singletonList(value);
                values.forEach(v -> figures.getFields().computeIfAbsent(field.getName(), name -> new TreeMap<>())
                        .merge(String.valueOf(v), 1, Integer::sum));
            }
        }
        return figures;
    }

    private List<Class<?>> findStatisticsEntities() {
        ClassLoader loader = getClass().getClassLoader();
        // false turns off the default component filters, so only @StatisticsEntity classes match.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // Uses the subclass's class loader so that the product's own model classes are found.
        scanner.setResourceLoader(new DefaultResourceLoader(loader));
        scanner.addIncludeFilter(new AnnotationTypeFilter(StatisticsEntity.class));
        // Sorted by class name so the entities come in the same order on every run.
        return Arrays.stream(getPackagesToScan())
                .flatMap(pkg -> scanner.findCandidateComponents(pkg).stream())
                .<Class<?>>map(definition -> ClassUtils.resolveClassName(definition.getBeanClassName(), loader))
                .sorted(Comparator.comparing(Class::getName))
                .toList();
    }

    /** The fields of the class and its superclasses that carry the annotation. */
    private static List<Field> fields(Class<?> type, Class<? extends Annotation> annotation) {
        List<Field> found = new ArrayList<>();
        // Stops at Object. Fields of every superclass are included, the subclass's first.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Arrays.stream(c.getDeclaredFields()).filter(f -> f.isAnnotationPresent(annotation)).forEach(found::add);
        }
        return found;
    }

    @SneakyThrows
    private static Object read(Field field, Object entity) {
        // Needed for private fields. @SneakyThrows passes an IllegalAccessException on unchecked.
        field.setAccessible(true);
        return field.get(entity);
    }
}
