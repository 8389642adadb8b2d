package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.event.PluginContentCreatedEvent;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters;
import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventListener;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.beanutils.PropertyUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HostRoutesTest {
    private static Host host;
    private static final List<String> seen = new ArrayList<>();
    private static final List<Object> events = new ArrayList<>();

    public static class Recorder {
        @EventListener
        public void on(Object event) {
            events.add(event);
            seen.add(event.getClass().getSimpleName() + (event instanceof ConfluenceEvent ? " as " + AuthenticatedUserThreadLocal.get().getName() : ""));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        host = new Host(0, "jdbc:h2:mem:routestest", Site.load(Host.class.getResource("/host/seed.json")));
        host.start();
        host.getEventPublisher().register(new Recorder());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void clear() {
        seen.clear();
        events.clear();
    }

    @Test
    void pageAndBlogPostRoutesPublishTheirEvents() throws Exception {
        long page = id(post("alice", "content/page?spaceKey=DEV&title=Plan&labels=a,b"));
        Map<?, ?> updated = post("bob", "content/page/" + page + "/update?body=new");
        post("bob", "content/page/" + page + "/trash");
        post("admin", "content/page/" + page + "/remove");
        long blog = id(post("alice", "content/blogpost?spaceKey=OPS&title=News"));
        post("alice", "content/blogpost/" + blog + "/update?title=News2");
        post("alice", "content/blogpost/" + blog + "/trash");
        assertEquals(List.of("PageCreateEvent as alice", "PageUpdateEvent as bob", "PageTrashedEvent as bob", "PageRemoveEvent as admin",
                "BlogPostCreateEvent as alice", "BlogPostUpdateEvent as alice", "BlogPostTrashedEvent as alice"), seen);
        assertEquals(2, updated.get("version"));
        assertEquals("bob", updated.get("lastModifier"));
    }

    @Test
    void commentAttachmentLikeAndViewRoutesPublishTheirEvents() throws Exception {
        long page = id(post("alice", "content/page?spaceKey=DEV&title=Doc"));
        long comment = id(post("bob", "content/page/" + page + "/comment?body=Nice"));
        post("bob", "content/comment/" + comment + "/update?body=Nicer");
        long file = id(post("bob", "content/page/" + page + "/attachment?fileName=a.txt"));
        post("bob", "content/attachment/" + file + "/update?comment=v2");
        post("bob", "content/page/" + page + "/view");
        post("bob", "content/page/" + page + "/like");
        assertEquals(List.of("PageCreateEvent as alice", "CommentCreateEvent as bob", "CommentUpdateEvent as bob", "AttachmentCreateEvent as bob",
                "AttachmentUpdateEvent as bob", "PageViewEvent as bob", "LikeCreatedEvent as bob"), seen);
        assertEquals(page, ((ContentEvent) events.get(6)).getContent().getId());
    }

    @Test
    void restrictedContentIsHiddenFromOthers() throws Exception {
        long page = id(post("alice", "content/page?spaceKey=DEV&title=Secret&restrictedTo=alice"));
        var content = ((ContentEvent) events.get(0)).getContent();
        assertFalse(host.getServices().getBean(ContentPermissionManager.class).getContentPermissionSets(content, "View").get(0).isEmpty());
        post("alice", "content/page/" + page + "/task?body=Do+it&assignee=bob&dueDate=2030-01-02");
        SearchTaskParameters all = new SearchTaskParameters();
        InlineTaskService tasks = host.getServices().getBean(InlineTaskService.class);
        try (AutoCloseable as = AuthenticatedUserThreadLocal.asUser(host.getSite().user("bob"))) {
            assertEquals(0, tasks.searchTasks(all).size());
        }
        try (AutoCloseable as = AuthenticatedUserThreadLocal.asUser(host.getSite().user("alice"))) {
            assertEquals("Do it", tasks.searchTasks(all).getResults().get(0).getBody());
        }
    }

    @Test
    void calendarAndQuestionRoutesPublishWhatTheListenersRead() throws Exception {
        post("alice", "content/calendar-event?spaceKey=DEV&name=Standup&start=2030-01-02T09:00:00Z&invitees=bob");
        long question = id(post("alice", "content/question?spaceKey=DEV&title=Why&labels=faq"));
        post("bob", "content/question/" + question + "/answer?body=Because");
        assertEquals(1893574800000L, PropertyUtils.getProperty(events.get(0), "event.startTime.millis"));
        assertEquals("DEV", PropertyUtils.getProperty(events.get(0), "subCalendar.spaceKey"));
        assertEquals(List.of("SubCalendarEventCreated", "PluginContentCreatedEvent as alice", "PluginContentCreatedEvent as bob"), seen);
        assertEquals(question, ((PluginContentCreatedEvent) events.get(2)).getContent().getParent().getId());
    }

    @Test
    void schedulerRouteRunsARegisteredJob() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        SchedulerService scheduler = host.getServices().getBean(SchedulerService.class);
        scheduler.registerJobRunner(JobRunnerKey.of("test-runner"), request -> {
            runs.incrementAndGet();
            return JobRunnerResponse.success();
        });
        scheduler.scheduleJob(JobId.of("test-job"), JobConfig.forJobRunnerKey(JobRunnerKey.of("test-runner"))
                .withSchedule(Schedule.forCronExpression("0 0 0 1 1 ? 2100")));
        Map<?, ?> ran = post("admin", "scheduler/run?jobId=test-job");
        assertEquals(1, runs.get());
        assertEquals("ran", ran.get("result"));
        assertTrue(ran.get("nextRun").toString().startsWith("2100-01-01T00:00"));
    }

    private static long id(Map<?, ?> content) {
        return ((Number) content.get("id")).longValue();
    }

    private static Map<?, ?> post(String user, String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/plugins/" + path))
                .header("X-Remote-User", user).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readValue(response.body(), Map.class);
    }
}
