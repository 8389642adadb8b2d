/*
 * Lists the selectable output formats for Azure date values, each pairing a display pattern with
 * the SimpleDateFormat pattern that renders it. formattedDate parses an incoming timestamp string
 * by trying DATE_PATTERNS in order, then renders the result with format. When nothing parses, it
 * returns the input unchanged rather than failing. NONE overrides both methods to skip parsing and
 * formatting.
 */
package com.velnezo.confluence.azure.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import static org.apache.commons.lang3.StringUtils.isBlank;

@Getter
@Slf4j
public enum AzureDateTimeFormat {

    DATE_FORMAT_1("dd-mmm-yy", "dd-MMM-yy"),
    DATE_FORMAT_2("mm/dd/yyyy", "MM/dd/yyyy"),
    DATE_FORMAT_3("m/dd/yy", "M/dd/yy"),
    DATE_TIME_FORMAT_1("dddd, m/d/yy h:mm AM/PM", "EEEE, M/d/yy h:mm a"),
    DATE_TIME_FORMAT_2("ddd, mmmm dd, yyyy hh:mm:ss", "E, MMMM dd, yyyy HH:mm:ss"),
    NONE("none", "none") {
        @Override
        public String format(final Date date) {
            // Renders with Date.toString instead of a pattern, since NONE has no real Java format.
            return date == null ? "" : String.valueOf(date);
        }

        @Override
        public String formattedDate(final String dateToFormat) {
            // Passes the text through unparsed; only blank input turns into an empty string.
            return isBlank(dateToFormat) ? "" : dateToFormat;
        }
    };

    private final String displayFormat;
    private final String javaFormat;
    /**
     * Tried in order: first with milliseconds, then without. X accepts an ISO offset such as Z, so
     * a timestamp without fractional seconds fails the first pattern and parses with the second.
     */
    public static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};

    AzureDateTimeFormat(final String displayFormat, final String javaFormat) {
        this.displayFormat = displayFormat;
        this.javaFormat = javaFormat;
    }

    /**
     * Blank input gives an empty string. A value that matches neither pattern is logged and
     * returned as given, and so is one that makes formatting throw.
     */
    public String formattedDate(final String dateToFormat) {
        if (isBlank(dateToFormat)) {
            return "";
        }
        Date date = null;
        try {
            for (int i = 0; i < DATE_PATTERNS.length; i++) {
                try {
                    DateFormat inputDateFormat = new SimpleDateFormat(DATE_PATTERNS[i]);
                    date = inputDateFormat.parse(dateToFormat);
                    break;
                } catch (Exception e) {
                    log.debug("Can not parse date: {} using format: {}", dateToFormat, DATE_PATTERNS[i]);
                    continue;
                }
            }
            if (date == null) {
                log.error("Can not parse, {}, no suitable format", dateToFormat);
                return dateToFormat;
            }
            return format(date);
        } catch (Exception e) {
            log.error("Can not parse: " + dateToFormat, e);
            return dateToFormat;
        }
    }

    public String format(final Date date) {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        final DateFormat dateFormat = new SimpleDateFormat(javaFormat);
        return date == null ? "" : dateFormat.format(date);
    }
}
