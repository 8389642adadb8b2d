// Confluence stand-in: the scheduler. Registered job runners run their cron jobs on schedule, one at a time, on the
// scheduler's thread; host routes list the jobs and run one now:
//   GET  /confluence/plugins/scheduler/jobs
//   POST /confluence/plugins/scheduler/run?jobId=<id>   (answers when the job has run)
package host.scheduler;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import host.Host;
import host.RouteSupport;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;

public class HostScheduler implements SchedulerService, HttpHandler {
    public static final String PATH = "/plugins/scheduler";
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private static final class Job {
        final JobId id;
        final JobConfig config;
        final Cron cron;
        volatile ZonedDateTime nextRun;
        volatile ScheduledFuture<?> future;

        Job(JobId id, JobConfig config, Cron cron) {
            this.id = id;
            this.config = config;
            this.cron = cron;
        }
    }

    /** Registers the scheduler as the host's SchedulerService, stopped with the host's services, and serves its routes. */
    public static void register(Host host, ConfigurableListableBeanFactory beans) {
        HostScheduler scheduler = new HostScheduler();
        beans.registerSingleton("schedulerService", scheduler);
        ((DefaultSingletonBeanRegistry) beans).registerDisposableBean("schedulerService", scheduler.executor::shutdownNow);
        host.route(PATH, scheduler);
        log.info("Scheduler jobs at {}{}/jobs, run one by POST {}{}/run?jobId=...", Host.CONTEXT, PATH, Host.CONTEXT, PATH);
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Cron cron;
        try {
            // Only cron schedules are read here. An interval schedule, which the Atlassian
            // scheduler also runs, has no cron info and is refused as a bad schedule.
            cron = new Cron(jobConfig.getSchedule().getCronScheduleInfo().getCronExpression());
        } catch (RuntimeException e) {
            throw new SchedulerServiceException("Bad schedule of " + jobId + ": " + e.getMessage());
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig, cron);
        jobs.put(jobId, job);
        plan(job);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    private void plan(Job job) {
        // The cron is evaluated in the JVM's default time zone. The schedule's own time zone,
        // which the Atlassian scheduler honours, is not read.
        job.nextRun = job.cron.next(ZonedDateTime.now());
        if (job.nextRun != null && jobs.get(job.id) == job) {
            job.future = executor.schedule(() -> {
                run(job);
                plan(job);
            }, ZonedDateTime.now().until(job.nextRun, ChronoUnit.MILLIS), TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the job with its registered runner, as no user; a failure is logged. */
    private String run(Job job) {
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        if (runner == null) {
            log.warn("Job {}: no runner registered for {}", job.id, job.config.getJobRunnerKey());
            return "no runner registered for " + job.config.getJobRunnerKey();
        }
        try {
            log.info("Running job {}", job.id);
            runner.runJob(() -> job.id);
            return "ran";
        } catch (RuntimeException e) {
            log.error("Job {} failed", job.id, e);
            return "failed: " + e;
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String action = RouteSupport.subPath(exchange);
            if (action.equals("jobs")) {
                RouteSupport.json(exchange, 200, jobs.values().stream().map(HostScheduler::describe).toList());
                return;
            }
            Job job = action.equals("run") ? jobs.get(JobId.of(String.valueOf(RouteSupport.params(exchange).get("jobId")))) : null;
            if (job == null) {
                RouteSupport.json(exchange, 404, Map.of("message", "No such job or route; GET jobs lists the jobs"));
                return;
            }
            String result = executor.submit(() -> run(job)).get();
            Map<String, Object> answer = describe(job);
            answer.put("result", result);
            RouteSupport.json(exchange, 200, answer);
        } catch (InterruptedException | ExecutionException e) {
            RouteSupport.json(exchange, 500, Map.of("message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, Object> describe(Job job) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("jobId", job.id.toString());
        d.put("jobRunnerKey", job.config.getJobRunnerKey().toString());
        d.put("cron", job.config.getSchedule().getCronScheduleInfo().getCronExpression());
        d.put("nextRun", String.valueOf(job.nextRun));
        return d;
    }
}
