/*
 * Date formats that turn ISO-8601 timestamp strings into display text. Each constant pairs a label
 * with a SimpleDateFormat pattern: formattedDate parses the input and format renders it, while
 * NONE passes values through.
 */
package com.velnezo.confluence.common.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public enum LinkDateTimeFormat {
    DATE_FORMAT_1("dd-mmm-yy", "dd-MMM-yy"),
    DATE_FORMAT_2("mm/dd/yyyy", "MM/dd/yyyy"),
    DATE_FORMAT_3("m/dd/yy", "M/dd/yy"),
    DATE_TIME_FORMAT_1("dddd, m/d/yy h:mm AM/PM", "EEEE, M/d/yy h:mm a"),
    DATE_TIME_FORMAT_2("ddd, mmmm dd, yyyy hh:mm:ss", "E, MMMM dd, yyyy HH:mm:ss"), NONE("none", "none") {
        @Override
        public String format(Date date) {
            // Uses Date.toString rather than a pattern.
            return date == null ? "" : String.valueOf(date);
        }

        @Override
        public String formattedDate(String dateToFormat) {
            return StringUtils.isBlank(dateToFormat) ? "" : dateToFormat;
        }
    };

    @Getter
    private final String displayFormat;
    @Getter
    private final String javaFormat;

    LinkDateTimeFormat(String displayFormat, String javaFormat) {
        this.displayFormat = displayFormat;
        this.javaFormat = javaFormat;
    }

    public String formattedDate(String dateToFormat) {
        if (StringUtils.isBlank(dateToFormat)) {
            return "";
        }
        try {
            // Expects milliseconds and an ISO zone such as Z or +02:00; a fresh formatter on each
            // call means no instance is shared between threads.
            return format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").parse(dateToFormat));
        } catch (Exception e) {
            log.error("Can not parse: " + dateToFormat, e);
            // Unparseable input comes back unchanged.
            return dateToFormat;
        }
    }

    public String format(Date date) {
        // NONE overrides this because 'none' is rejected as a SimpleDateFormat pattern.
        DateFormat dateFormat = new SimpleDateFormat(javaFormat);
        return date == null ? "" : dateFormat.format(date);
    }

}
