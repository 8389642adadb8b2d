// Confluence stand-in: the content routes under /confluence/plugins/content. Each stores the content in memory as
// the acting user and publishes the Confluence event that the edit, view, like, comment, upload, task, calendar or
// question would publish. Paths (POST; parameters in the query or a form body):
//   page | blogpost                ?spaceKey&title[&body][&labels=a,b][&parentId][&restrictedTo=alice,bob][&date][&suppress]
//   question                       ?spaceKey&title[&body][&labels]
//   calendar-event                 ?spaceKey&name[&action=created|updated|removed][&calendar][&typeName][&description]
//                                   [&start][&end][&allDay][&invitees=alice,bob][&timeZone]
//   {kind}/{id}/update             [?title][&body][&labels][&restrictedTo][&comment (attachment)][&date][&suppress]
//   {kind}/{id}/trash | remove     (remove purges pages and blog posts, and removes comments and attachments)
//   {kind}/{id}/comment            ?body          {kind}/{id}/attachment ?fileName[&comment]
//   {kind}/{id}/like | unlike | view               {kind}/{id}/task ?body[&assignee][&dueDate]
//   task/{id}/complete             question/{id}/answer ?body
// Dates are ISO: 2025-06-10 or 2025-06-10T09:00:00Z; {kind} is page, blogpost, comment, ... (the id decides).
package host.content;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.event.PluginContentCreatedEvent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.like.LikeCreatedEvent;
import com.atlassian.confluence.event.events.like.LikeRemovedEvent;
import com.atlassian.confluence.extra.calendar3.events.SubCalendarEvent;
import com.atlassian.confluence.extra.calendar3.events.SubCalendarEventCreated;
import com.atlassian.confluence.extra.calendar3.events.SubCalendarEventRemoved;
import com.atlassian.confluence.extra.calendar3.events.SubCalendarEventUpdated;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import host.Host;
import host.RouteSupport;
import host.Site;
import host.service.HostContentPermissionManager;
import host.service.HostPageManager;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class ContentRoutes implements HttpHandler {
    public static final String PATH = "/plugins/content";
    public static final String QUESTION = "com.atlassian.confluence.plugins.confluence-questions:question";
    public static final String ANSWER = "com.atlassian.confluence.plugins.confluence-questions:answer";
    private static final Logger log = LoggerFactory.getLogger(ContentRoutes.class);

    private final Site site;
    private final EventPublisher events;
    private final HostPageManager pages;
    private final HostContentPermissionManager restrictions;
    private final HostInlineTaskService tasks;
    /** Comments, attachments, questions, answers, and trashed pages and blog posts, by id. */
    private final Map<Long, ContentEntityObject> others = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000);

    public ContentRoutes(Site site, EventPublisher events, HostPageManager pages, HostContentPermissionManager restrictions,
                         HostInlineTaskService tasks) {
        this.site = site;
        this.events = events;
        this.pages = pages;
        this.restrictions = restrictions;
        this.tasks = tasks;
    }

    /** Registers the CQL search and inline-task services over the host's content, and serves the routes. */
    public static void register(Host host, ConfigurableListableBeanFactory beans, HostPageManager pages, HostContentPermissionManager restrictions) {
        HostInlineTaskService tasks = new HostInlineTaskService(pages, restrictions);
        beans.registerSingleton("cqlSearchService", new HostCqlSearchService(host.getSite(), pages, restrictions));
        beans.registerSingleton("inlineTaskService", tasks);
        host.route(PATH, new ContentRoutes(host.getSite(), host.getEventPublisher(), pages, restrictions, tasks));
        log.info("Content routes at {}{}/page, /blogpost, /question, /calendar-event and /{kind}/{id}/{action}", Host.CONTEXT, PATH);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            RouteSupport.json(exchange, 200, answer(exchange));
        } catch (NoSuchElementException e) {
            RouteSupport.json(exchange, 404, Map.of("message", String.valueOf(e.getMessage())));
        } catch (IllegalArgumentException | DateTimeParseException e) {
            RouteSupport.json(exchange, 400, Map.of("message", String.valueOf(e.getMessage())));
        } catch (SecurityException e) {
            RouteSupport.json(exchange, 401, Map.of("message", e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /**
     * Any named user may create, change or remove content here, where Confluence first checks the
     * user's space and content permissions.
     */
    private Object answer(HttpExchange exchange) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            throw new SecurityException("Name the acting user (header X-Remote-User or parameter os_username)");
        }
        Map<String, String> q = RouteSupport.params(exchange);
        String[] path = RouteSupport.subPath(exchange).split("/");
        Object result = path.length == 1 ? create(path[0], q, user)
                : path.length == 3 ? act(path[0], Long.parseLong(path[1]), path[2], q, user) : null;
        if (result == null) {
            throw new NoSuchElementException("No such content route");
        }
        return result;
    }

    private Object create(String kind, Map<String, String> q, ConfluenceUser user) {
        switch (kind) {
            case "page":
                Page page = fill(new Page(), q, user);
                if (q.containsKey("parentId")) {
                    page.setParent(pages.getPage(Long.parseLong(q.get("parentId"))));
                }
                pages.save(page).setUrlPath("/display/" + page.getSpaceKey() + "/" + encode(page.getTitle()));
                restrict(page, q);
                events.publish(new PageCreateEvent(this, page, suppress(q)));
                return describe(page);
            case "blogpost":
                BlogPost post = pages.save(fill(new BlogPost(), q, user));
                post.setUrlPath("/display/" + post.getSpaceKey() + "/" + new SimpleDateFormat("yyyy/MM/dd").format(post.getCreationDate())
                        + "/" + encode(post.getTitle()));
                restrict(post, q);
                events.publish(new BlogPostCreateEvent(this, post, suppress(q)));
                return describe(post);
            case "question":
                CustomContentEntityObject question = store(fill(new CustomContentEntityObject(), q, user));
                question.setPluginModuleKey(QUESTION);
                question.setUrlPath("/questions/" + question.getId());
                events.publish(new PluginContentCreatedEvent(this, question));
                return describe(question);
            case "calendar-event":
                return calendarEvent(q, user);
            default:
                return null;
        }
    }

    private Object act(String kind, long id, String action, Map<String, String> q, ConfluenceUser user) {
        if (kind.equals("task")) {
            Task task = tasks.get(id);
            if (task == null) {
                throw new NoSuchElementException("No task " + id);
            }
            if (!action.equals("complete")) {
                return null;
            }
            task.setStatus(TaskStatus.CHECKED);
            task.setCompleteUser(user.getName());
            return task;
        }
        ContentEntityObject content = pages.getAbstractPage(id) != null ? pages.getAbstractPage(id) : others.get(id);
        if (content == null) {
            throw new NoSuchElementException("No content " + id);
        }
        switch (action) {
            case "update":
                return update(content, q, user);
            case "trash":
                Supplier<Object> trashed = pick(content, () -> new PageTrashedEvent(this, (Page) content, user, suppress(q)),
                        () -> new BlogPostTrashedEvent(this, (BlogPost) content, user, suppress(q)), null, null);
                pages.remove(id);
                others.put(id, content);
                events.publish(trashed.get());
                return describe(content);
            // Pages and blog posts are purged here whether or not they were trashed first;
            // Confluence purges them only from the trash.
            case "remove":
                Supplier<Object> removed = pick(content, () -> new PageRemoveEvent(this, (Page) content, suppress(q)),
                        () -> new BlogPostRemoveEvent(this, (BlogPost) content, suppress(q)), () -> new CommentRemoveEvent(this, (Comment) content, suppress(q)),
                        () -> new AttachmentRemoveEvent(this, List.of((Attachment) content), suppress(q)));
                pages.remove(id);
                others.remove(id);
                events.publish(removed.get());
                return describe(content);
            case "comment":
                container(content);
                Comment comment = store(created(new Comment(), require(q, "body"), user, q));
                comment.setContainer(content);
                comment.setTitle("Re: " + content.getTitle());
                comment.setUrlPath(content.getUrlPath() + (content.getUrlPath().contains("?") ? "&" : "?")
                        + "focusedCommentId=" + comment.getId() + "#comment-" + comment.getId());
                events.publish(new CommentCreateEvent(this, comment, suppress(q)));
                return describe(comment);
            case "attachment":
                container(content);
                // Only the attachment's name and comment are kept here; unlike Confluence, no file
                // data or size is stored.
                Attachment attachment = store(created(new Attachment(), null, user, q));
                attachment.setTitle(require(q, "fileName"));
                attachment.setContainer(content);
                attachment.setVersionComment(q.get("comment"));
                attachment.setUrlPath("/download/attachments/" + id + "/" + encode(attachment.getTitle()));
                events.publish(new AttachmentCreateEvent(this, List.of(attachment), suppress(q)));
                return describe(attachment);
            // Likes are not recorded here, so liking twice publishes two events; Confluence keeps
            // one like per user.
            case "like":
                events.publish(new LikeCreatedEvent(this, content));
                return describe(content);
            case "unlike":
                events.publish(new LikeRemovedEvent(this, content));
                return describe(content);
            case "view":
                events.publish(pick(content, () -> new PageViewEvent(this, (Page) content), () -> new BlogPostViewEvent(this, (BlogPost) content), null, null).get());
                return describe(content);
            // The task lives only in the task service and the content's body stays as it was; in
            // Confluence, tasks are markup in the body.
            case "task":
                container(content);
                Task task = new Task();
                task.setId(ids.incrementAndGet());
                task.setContentId(id);
                task.setBody(require(q, "body"));
                task.setStatus(TaskStatus.UNCHECKED);
                task.setCreator(user.getName());
                task.setAssignee(q.get("assignee"));
                task.setDueDate(q.containsKey("dueDate") ? date(q.get("dueDate")) : null);
                task.setCreateDate(q.containsKey("date") ? date(q.get("date")) : new Date());
                tasks.add(task);
                return task;
            case "answer":
                if (!(content instanceof CustomContentEntityObject question) || !QUESTION.equals(question.getPluginModuleKey())) {
                    throw new IllegalArgumentException("Content " + id + " is no question");
                }
                CustomContentEntityObject answer = store(created(new CustomContentEntityObject(), require(q, "body"), user, q));
                answer.setPluginModuleKey(ANSWER);
                answer.setParent(question);
                answer.setSpace(question.getSpace());
                answer.setTitle(question.getTitle());
                answer.setUrlPath(question.getUrlPath() + "/answers/" + answer.getId());
                events.publish(new PluginContentCreatedEvent(this, answer));
                return describe(answer);
            default:
                return null;
        }
    }

    private Object update(ContentEntityObject content, Map<String, String> q, ConfluenceUser user) {
        Supplier<Object> updated = pick(content, () -> new PageUpdateEvent(this, (Page) content, suppress(q)),
                () -> new BlogPostUpdateEvent(this, (BlogPost) content, suppress(q)), () -> new CommentUpdateEvent(this, (Comment) content, suppress(q)),
                () -> new AttachmentUpdateEvent(this, List.of((Attachment) content), suppress(q)));
        if (q.containsKey("title")) {
            content.setTitle(q.get("title"));
        }
        if (q.containsKey("body")) {
            content.setBodyAsString(q.get("body"));
        }
        if (q.containsKey("labels")) {
            content.setLabels(labels(q.get("labels")));
        }
        restrict(content, q);
        // The content is changed in place, so no earlier version survives, where Confluence keeps
        // each old version as its own object.
        content.setVersion(content.getVersion() + 1);
        content.setLastModifier(user);
        content.setLastModificationDate(q.containsKey("date") ? date(q.get("date")) : new Date());
        if (content instanceof Attachment attachment) {
            attachment.setVersionComment(q.get("comment"));
        }
        events.publish(updated.get());
        return describe(content);
    }

    /** The event that fits the content's kind; none for a kind the action is not for. */
    private static Supplier<Object> pick(ContentEntityObject content, Supplier<Object> forPage, Supplier<Object> forPost,
                                         Supplier<Object> forComment, Supplier<Object> forAttachment) {
        Supplier<Object> event = content instanceof Page ? forPage : content instanceof BlogPost ? forPost
                : content instanceof Comment ? forComment : content instanceof Attachment ? forAttachment : null;
        if (event == null) {
            throw new IllegalArgumentException("Not for a " + content.getClass().getSimpleName());
        }
        return event;
    }

    private static void container(ContentEntityObject content) {
        if (!(content instanceof SpaceContentEntityObject)) {
            throw new IllegalArgumentException("Not on a " + content.getClass().getSimpleName());
        }
    }

    private Object calendarEvent(Map<String, String> q, ConfluenceUser user) {
        Space space = space(q);
        DateTime start = q.containsKey("start") ? new DateTime(date(q.get("start"))) : DateTime.now();
        DateTime end = q.containsKey("end") ? new DateTime(date(q.get("end"))) : start.plusHours(1);
        Set<SubCalendarEvent.Invitee> invitees = names(q.get("invitees")).stream()
                .map(name -> new SubCalendarEvent.Invitee(site.user(name))).collect(Collectors.toSet());
        SubCalendarEvent.Event event = new SubCalendarEvent.Event(q.getOrDefault("typeName", "Events"), require(q, "name"),
                q.get("description"), Boolean.parseBoolean(q.get("allDay")), start, end, invitees);
        SubCalendarEvent.SubCalendar calendar = new SubCalendarEvent.SubCalendar(q.getOrDefault("calendar", space.getName() + " Calendar"),
                q.getOrDefault("timeZone", ZoneId.systemDefault().getId()), space.getKey());
        SubCalendarEvent published = switch (q.getOrDefault("action", "created")) {
            case "created" -> new SubCalendarEventCreated(event, user, calendar);
            case "updated" -> new SubCalendarEventUpdated(event, user, calendar);
            case "removed" -> new SubCalendarEventRemoved(event, user, calendar);
            default -> throw new IllegalArgumentException("action is created, updated or removed");
        };
        events.publish(published);
        return Map.of("event", published.getClass().getSimpleName(), "name", event.getName(), "calendar", calendar.getName(), "spaceKey", space.getKey());
    }

    private <T extends SpaceContentEntityObject> T fill(T content, Map<String, String> q, ConfluenceUser user) {
        content.setSpace(space(q));
        content.setTitle(require(q, "title"));
        content.setLabels(labels(q.getOrDefault("labels", "")));
        return created(content, q.get("body"), user, q);
    }

    private static <T extends ContentEntityObject> T created(T content, String body, ConfluenceUser user, Map<String, String> q) {
        Date date = q.containsKey("date") ? date(q.get("date")) : new Date();
        content.setBodyAsString(body);
        content.setCreator(user);
        content.setLastModifier(user);
        content.setCreationDate(date);
        content.setLastModificationDate(date);
        return content;
    }

    private <T extends ContentEntityObject> T store(T content) {
        content.setId(ids.incrementAndGet());
        others.put(content.getId(), content);
        return content;
    }

    private void restrict(ContentEntityObject content, Map<String, String> q) {
        if (q.containsKey("restrictedTo")) {
            restrictions.restrictViewing(content, names(q.get("restrictedTo")));
        }
    }

    private Space space(Map<String, String> q) {
        Space space = site.space(require(q, "spaceKey"));
        if (space == null) {
            throw new NoSuchElementException("No space " + q.get("spaceKey"));
        }
        return space;
    }

    private static Map<String, Object> describe(ContentEntityObject content) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", content.getId());
        d.put("type", content instanceof CustomContentEntityObject c ? c.getPluginModuleKey() : content.getClass().getSimpleName().toLowerCase());
        d.put("title", content.getTitle());
        d.put("spaceKey", content instanceof SpaceContentEntityObject s ? s.getSpaceKey()
                : content instanceof Comment c ? ((SpaceContentEntityObject) c.getContainer()).getSpaceKey() : ((Attachment) content).getSpaceKey());
        d.put("version", content.getVersion());
        d.put("creator", content.getCreator() == null ? null : content.getCreator().getName());
        d.put("lastModifier", content.getLastModifier() == null ? null : content.getLastModifier().getName());
        d.put("urlPath", content.getUrlPath());
        return d;
    }

    private static String require(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Parameter " + name + " is required");
        }
        return value;
    }

    private static boolean suppress(Map<String, String> q) {
        return Boolean.parseBoolean(q.get("suppress"));
    }

    private static List<String> names(String list) {
        return list == null ? List.of() : Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static List<Label> labels(String list) {
        return names(list).stream().map(Label::new).collect(Collectors.toList());
    }

    /** 2025-06-10 (the start of that day here) or 2025-06-10T09:00:00Z. */
    static Date date(String iso) {
        return Date.from(iso.length() == 10 ? LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant() : OffsetDateTime.parse(iso).toInstant());
    }

    private static String encode(String title) {
        return URLEncoder.encode(title, StandardCharsets.UTF_8);
    }
}
