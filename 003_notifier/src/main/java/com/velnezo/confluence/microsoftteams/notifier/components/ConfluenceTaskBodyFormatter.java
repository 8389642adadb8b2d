/*
 * Turns the storage-format body of a Confluence task into a single Markdown bullet that links to
 * the page holding the task. parseTaskBody first keeps the inner text of the first span.
 * parseUsers then swaps user-mention tags for user names, and parseDate swaps time tags for short
 * dates in the site locale and default time zone. addLinkAndListToTaskBody trims the result and
 * wraps it as a link to the base URL plus the page path. The base URL is read once at construction
 * and reused for every task.
 */
package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfluenceTaskBodyFormatter {

    private final UserAccessor userAccessor;
    private final LocaleManager localeManager;
    private final TimeZoneManager timeZoneManager;
    private final PageManager pageManager;
    /**
     * The absolute base URL is captured once in the constructor, and because the field is final,
     * later changes to it are not seen by this instance.
     */
    private final String baseUrl;

    @Autowired
    public ConfluenceTaskBodyFormatter(@ComponentImport UserAccessor userAccessor,
                                        @ComponentImport PageManager pageManager,
                                        @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                       @ComponentImport LocaleManager localeManager,
                                       @ComponentImport TimeZoneManager timeZoneManager) {
                     
        this.userAccessor = userAccessor;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.pageManager = pageManager;
        this.baseUrl = webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public String parseTaskBody(Task task) {
        // A missing task or missing body gives null, not an empty bullet.
        if (task == null || task.getBody() == null)
            return null;

        String body = task.getBody();

        // The groups are non-greedy: the tag's attributes land in group 1, and the text up to the
        // first closing span lands in group 2. With nested spans the text stops at the inner
        // closing tag, and any text outside the first span is dropped.
        Pattern pattern = Pattern.compile("<span(.*?)>(.*?)</span>");
        Matcher matcher = pattern.matcher(body);

        String response = "";
        // groupCount is fixed by the pattern at 2, so only find decides the branch, and
        // group(groupCount) is the inner text. For <span class="x">Call back</span> the response
        // becomes "Call back"; a body with no span is used whole.
        if (matcher.find() && matcher.groupCount() > 0) {
            response = matcher.group(matcher.groupCount());
        } else {
            response = body;
        }

        response = this.parseUsers(response);
        response = this.parseDate(response);

        log.debug("parseTaskBody() -> " + response);

        // Trimming removes whitespace left at either end of the text after the tags have been
        // replaced.
        return addLinkAndListToTaskBody(response.trim(), task.getContentId());

    }

    /**
     * If the page is missing, getPageLink returns an empty path and the link is the base URL.
     */
    private String addLinkAndListToTaskBody(String response, long contentId){
    	final String pageLink = getPageLink(contentId);

        final String fullLink = baseUrl + pageLink;

        // Produces a Markdown list item holding a link. For example, text "Call back" on a page
        // with path P gives "* [Call back](" + base URL + P + ")".
        return "* [" + response + "](" + fullLink + ")";
    }

    private String getPageLink(long pageId){
        // getAbstractPage covers both pages and blog posts. A null result falls back to an empty
        // path.
        final SpaceContentEntityObject page = pageManager.getAbstractPage(pageId);
        if(page == null){
            return "";
        }
        return page.getUrlPath();
    }

    private String parseUsers(String response) {
        String out = response;

        // Matches only this exact self-closing mention form, with one space before the slash; any
        // other attribute layout is left as raw markup.
        Pattern pattern = Pattern.compile("<ac:link><ri:user ri:userkey=\"(.*?)\" /></ac:link>");
        Matcher matcher = pattern.matcher(response);

        // The matcher scans the original input while out is rewritten, so the rewrites never shift
        // the positions the matcher works from.
        if (matcher.find() == false) {
            log.debug("parseUsers() no match found for body " + response);
        } else if (matcher.groupCount() < 1) {
            log.debug("parseUsers() not enough groups found for body " + response);
        } else {
            do {
                String userKey = matcher.group(1);
                ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
                String userName = null;
                if (user != null) {
                    userName = user.getName();
                } else {
                    log.debug("parseUsers() user with key " + userKey + " not found");
                    // An unknown user key is kept as its raw text, so the mention is replaced
                    // rather than removed.
                    userName = matcher.group(1);
                }

                //Add space before if char before is not space
                int pos = out.indexOf(matcher.group(0));
                // For "ask" followed directly by a mention of user admin, this gives "ask admin".
                // A tag at the very start of the text gets no space.
                if (pos > 0 && out.charAt(pos - 1) != ' ') {
                    userName = " " + userName;
                }

                // replace swaps every copy of the same tag in one go. When the matcher later
                // reaches a duplicate, indexOf returns -1, no space is added, and the replace
                // finds nothing to change.
                out = out.replace(matcher.group(0), userName);

            } while (matcher.find());
        }

        return out;
    }

    private String parseDate(String response) {
        String out = response;

        // Only the self-closing time tag with a datetime attribute is recognised; its value is
        // group 1.
        Pattern pattern = Pattern.compile("<time datetime=\"(.*?)\" />");
        Matcher matcher = pattern.matcher(response);

        if (matcher.find() == false) {
            log.debug("parseDate() no match found for body " + response);
        } else if (matcher.groupCount() < 1) {
            log.debug("parseDate() not enough groups found for body " + response);
        } else {
            do {
                String dateStr = matcher.group(1);
                try {
                    // Expects yyyy-MM-dd, e.g. "2024-03-05"; any trailing text after the date is
                    // ignored by parse. Midnight is taken in the zone formatDate reads it in.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    dateFormat.setTimeZone(timeZoneManager.getDefaultTimeZone());
                    Date date = dateFormat.parse(matcher.group(1));
                    // If formatDate fails it returns an empty string, so the tag disappears from
                    // the text.
                    dateStr = formatDate(date);
                } catch (ParseException e) {
                    // On a parse failure, dateStr still holds the raw attribute value, and that
                    // value replaces the tag.
                    log.error(e.getMessage(), e);
                }
                int pos = out.indexOf(matcher.group(0));
                if (pos > 0 && out.charAt(pos - 1) != ' ') {
                    dateStr = " " + dateStr;
                }
                out = out.replace(matcher.group(0), dateStr);
            } while (matcher.find());
        }

        return out;
    }

    private String formatDate(Date date) {
        try {
            // This is the same default zone the parser used, so the parsed midnight maps back to
            // the same calendar day.
            ZoneId zone = timeZoneManager.getDefaultTimeZone().toZoneId();
            LocalDate localDate = LocalDate.from(date.toInstant().atZone(zone));

            // Uses the SHORT localized style in the site default locale, so the day and month
            // order, the separators and the year length all follow that locale.
            return getDateTimeFormatter(FormatStyle.SHORT).format(localDate);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return "";
    }

    private DateTimeFormatter getDateTimeFormatter(FormatStyle formatStyle) {
        return DateTimeFormatter.ofLocalizedDate(formatStyle).withLocale(localeManager.getSiteDefaultLocale());
    }
}
