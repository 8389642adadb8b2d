/*
 * Serves StatisticsData records as JSON under /statistics by forwarding each request to
 * StatisticService with the boolean argument true. A record can be read by numeric id, or by a key
 * built from a content type and content id; the whole list can be read at once; records are
 * deleted one by one or all together.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component("StatisticController")
@Path("/statistics")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Slf4j
@SuppressWarnings("Duplicates")
public class StatisticController {

	private final StatisticService statisticService;

    @Inject
	public StatisticController(StatisticService statisticService) {
		this.statisticService = statisticService;
	}
	
	@Path("/{contentType}/{contentId}") 
    @GET 
    public StatisticsData get(@PathParam("contentType") StatisticsData.ContentType contentType, @PathParam("contentId") Long contentId) { 
        // JAX-RS turns the contentType segment into a ContentType with the enum's valueOf, so the
        // segment must match a constant name exactly. StatisticsData.getKey then folds the type
        // and id into the single key the service looks up.
        return statisticService.getByKey(StatisticsData.getKey(contentType, contentId), true);
    }
	
	@Path("/{id}")
    @GET 
    public StatisticsData get(@PathParam("id") Integer id) { 
        return statisticService.get(id, true);
    }
	
	@GET
	public List<StatisticsData> getAll() {
		return statisticService.getAll(true);
	}
	
	@DELETE
	public Map<String, Integer> deleteAll() {
		int count = statisticService.deleteAll(true);
		// Returns the number of removed records in a one-entry JSON object, e.g. {"count": 3}
		// after three deletions.
		return Map.of("count", count);
	}

	@DELETE
	@Path("/{id}")
	public StatisticsData delete(@PathParam("id") Integer id) {
		return statisticService.delete(id, true);
	}
	
}
