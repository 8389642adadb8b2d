package com.velnezo.confluence.common.validation;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.validation.beanvalidation.SpringConstraintValidatorFactory;

/**
 * The shared bean validator. Once the plug-in's Spring context is known, constraint validators are
 * made by it, so their injected fields are filled.
 */
@Component
public class ValidationConfiguration implements ApplicationContextAware {

    private static volatile ApplicationContext applicationContext;
    private static volatile Validator validator;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
        // Drops any validator built before the context was known, so the next call builds one
        // whose constraint validators Spring makes.
        validator = null;
    }

    public static Validator getValidator() {
        Validator result = validator;
        // Two threads may each build one at first. The later assignment is kept.
        if (result == null) {
            HibernateValidatorConfiguration configuration = Validation.byProvider(HibernateValidator.class).configure();
            ApplicationContext context = applicationContext;
            // Without a context, Hibernate's default factory makes the constraint validators, and
            // their injected fields stay unset.
            if (context != null) {
                configuration.constraintValidatorFactory(
                        new SpringConstraintValidatorFactory(context.getAutowireCapableBeanFactory()));
            }
            result = configuration.buildValidatorFactory().getValidator();
            validator = result;
        }
        return result;
    }
}
