/*
 * Turns Confluence Questions and Answers activity into notifications. Two listener methods
 * recognise question or answer events through QuestionType, build a QuestionAndAnswerEventInfo and
 * pass it to EventNotifier. Generic Confluence events are read reflectively through bean
 * properties such as question, answer and trigger. Plugin content creation events are read from
 * the created entity, its labels and its parents. New questions are processed two seconds later on
 * a ten-thread scheduled pool that this listener owns, answers on the calling thread, and destroy
 * must run so the pool stops taking work.
 */
package com.velnezo.confluence.microsoftteams.notifier.listeners;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.event.PluginContentCreatedEvent;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.velnezo.confluence.microsoftteams.notifier.api.EventNotifier;
import com.velnezo.confluence.microsoftteams.notifier.components.EventProcessorChecker;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionAndAnswerEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfluenceQuestionsAndAnswersEventListener extends AutoSubscribingEventListener {

    /**
     * Thread count of the scheduled pool that runs delayed question processing.
     */
    private static final int POOL_SIZE = 10;
    /**
     * Delay before a created question is processed, counted in seconds because it is passed with
     * TimeUnit.SECONDS below.
     */
    private static final long QUESTION_DELAY = 2L;

    private final EventNotifier eventNotifier;
    private final EventProcessorChecker eventProcessorChecker;
    /**
     * The pool is created per listener instance and shut down when the bean is destroyed.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(POOL_SIZE);
    private final SpaceManager spaceManager;

    @Inject
    public ConfluenceQuestionsAndAnswersEventListener(EventPublisher eventPublisher,
                                                      EventNotifier eventNotifier,
                                                      EventProcessorChecker eventProcessorChecker,
                                                      SpaceManager spaceManager) {

        super(eventPublisher);
        this.eventNotifier = eventNotifier;
        this.eventProcessorChecker = eventProcessorChecker;
        this.spaceManager = spaceManager;
    }

    @EventListener
    public void questionOrAnswerEvent(ConfluenceEvent event) {
        // Events that QuestionType does not map to a question or answer are ignored. Any other
        // event goes to the reflective processEvent, and an exception there, including one from a
        // missing property, is logged instead of reaching the event publisher.
        Optional<QuestionType> questionTypeOptional = QuestionType.from(event);
        if (!questionTypeOptional.isPresent()) {
            return;
        }

        try {
            processEvent(event, questionTypeOptional.get());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @EventListener
    public void questionOrAnswerEvent(PluginContentCreatedEvent event) {
        CustomContentEntityObject content = event.getContent();
        Optional<QuestionType> questionTypeOptional = QuestionType.from(content);

        // The content must be recognised as a question or answer, and the checker must also accept
        // the event.
        if (questionTypeOptional.isPresent() && eventProcessorChecker.shouldProcessEvent(event)) {
            if (QuestionType.QUESTION.equals(questionTypeOptional.get())) {
                // Questions run on the pool after QUESTION_DELAY, so failures are caught and
                // logged inside the task. Answers are handled at once on the publishing thread
                // without such a catch.
                executorService.schedule(() -> {
                    try {
                        processEvent(content, questionTypeOptional.get());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }, QUESTION_DELAY, TimeUnit.SECONDS);
            } else {
                processEvent(content, questionTypeOptional.get());
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // shutdown stops new tasks. Under a scheduled pool's default policy, question tasks that
        // are already delayed still run afterwards.
        executorService.shutdown();
    }

    @SuppressWarnings("unchecked")
    private void processEvent(final ConfluenceEvent confluenceEvent, final QuestionType questionType) {
        // Properties are read by name through commons-beanutils, so this method works with any
        // event type that has getters like getQuestion, getAnswer and getTrigger.
        PropertyUtilsBean propertyUtilsBean = BeanUtilsBean.getInstance().getPropertyUtils();

        Object question = getPropertySafe(propertyUtilsBean, confluenceEvent, "question");
        if (question == null) {
            log.debug("Can't find the question object");
            return;
        }

        // The id is unboxed from Long, so a missing id throws here, and the public handler then
        // logs the exception.
        long questionId = (Long) getPropertySafe(propertyUtilsBean, question, "id");
        String spaceKey = (String) getPropertySafe(propertyUtilsBean, question, "spaceKey");
        List<String> topics = new ArrayList<>();

        String content = "";
        String title = null;
        // Example: space key DEV and question id 42 give /display/DEV/qa/questions/42, while a
        // blank key gives /qa/questions/42.
        String pageUrlSuffix = (StringUtils.isBlank(spaceKey) ? "" : "/display/" + spaceKey)
                + "/qa/questions/" + questionId;

        ConfluenceUser trigger = (ConfluenceUser) getPropertySafe(propertyUtilsBean, confluenceEvent, "trigger");

        // For an answer the space key is taken from the answer object, and the suffix gains
        // /answers/ plus the answer id, e.g. /display/DEV/qa/questions/42/answers/7. The title
        // stays null and topics stay an empty list.
        if (questionType == QuestionType.ANSWER) {
            Object answer = getPropertySafe(propertyUtilsBean, confluenceEvent, "answer");
            content = (String) getPropertySafe(propertyUtilsBean, answer, "bodyText");
            spaceKey = (String) getPropertySafe(propertyUtilsBean, answer, "spaceKey");
            long answerId = (Long) getPropertySafe(propertyUtilsBean, answer, "id");
            pageUrlSuffix = (StringUtils.isBlank(spaceKey) ? "" : "/display/" + spaceKey)
                    + "/qa/questions/" + questionId
                    + "/answers/" + answerId;
        } else if (questionType == QuestionType.QUESTION) {
            title = (String) getPropertySafe(propertyUtilsBean, question, "title");
            content = (String) getPropertySafe(propertyUtilsBean, question, "bodyText");
            // tagNames becomes null if the property cannot be read.
            topics = (List<String>) getPropertySafe(propertyUtilsBean, question, "tagNames");
        }

        // abbreviate keeps text of up to 200 characters, cuts longer text to 197 characters plus
        // an ellipsis, and passes null through.
        String abbrContent = StringUtils.abbreviate(content, 200);

        Space space = spaceManager.getSpace(spaceKey);

        QuestionAndAnswerEventInfo createdContentInfo = new QuestionAndAnswerEventInfo();
        createdContentInfo.setTrigger(trigger);
        createdContentInfo.setSpace(space);
        createdContentInfo.setQuestionType(questionType);
        createdContentInfo.setAbbreviateContent(abbrContent);
        createdContentInfo.setTitle(title);
        createdContentInfo.setUrlPath(pageUrlSuffix);
        createdContentInfo.setTopics(topics);
        eventNotifier.notifyQuestionAndAnswerEvent(createdContentInfo);
    }

    /**
     * Builds the same info from a created content entity. The creator is the trigger, the space
     * comes from the content, and topics are the labels of the content and its ancestors.
     */
    private void processEvent(final CustomContentEntityObject content, final QuestionType questionType) {
        String abbrContent = StringUtils.abbreviate(content.getBodyAsStringWithoutMarkup(), 200);
        if (questionType == QuestionType.ANSWER) {
            // For answers the text comes from getAnswerContent. That text is already cut to 200
            // characters, or is null if QuestionType does not see the entity as an answer.
            abbrContent = StringUtils.abbreviate(getAnswerContent(content), 200);
        }
        String title = null;
        if (questionType == QuestionType.QUESTION) {
            title = content.getDisplayTitle();
        }

        QuestionAndAnswerEventInfo createdContentInfo = new QuestionAndAnswerEventInfo();
        createdContentInfo.setTrigger(content.getCreator());
        createdContentInfo.setSpace(content.getSpace());
        createdContentInfo.setQuestionType(questionType);
        createdContentInfo.setAbbreviateContent(abbrContent);
        createdContentInfo.setTitle(title);
        createdContentInfo.setUrlPath(getURL(content));
        createdContentInfo.setTopics(getTopics(content, questionType));
        eventNotifier.notifyQuestionAndAnswerEvent(createdContentInfo);
    }

    /**
     * Any failure, such as an absent property or a null target, is logged at warn level and
     * becomes null, so callers must tolerate null results.
     */
    private Object getPropertySafe(PropertyUtilsBean propertyUtilsBean, Object target, String propertyName) {
        try {
            return propertyUtilsBean.getProperty(target, propertyName);
        } catch (Exception e) {
            log.warn("Can't get property {} from {}", propertyName, target);
            return null;
        }
    }


    private String getURL(CustomContentEntityObject content) {
        try {
            return content.getUrlPath();
        } catch (Exception e) {
            // If the entity cannot produce its URL path, a relative path is built from the id,
            // e.g. questions/123.
            return "questions/" + content.getIdAsString();
        }
    }

    private String getAnswerContent(SpaceContentEntityObject content) {
        if (content instanceof CustomContentEntityObject) {
            CustomContentEntityObject questionOrAnswer = (CustomContentEntityObject) content;
            if (QuestionType.isAnswerEvent(questionOrAnswer)) {
                return StringUtils.abbreviate(content.getBodyAsStringWithoutMarkup(), 200);
            }
        }
        return null;
    }

    private List<String> getTopics(CustomContentEntityObject content, QuestionType questionType) {
        // Collects the labels of the content and all of its parents
        Set<String> result = new LinkedHashSet<>();

        CustomContentEntityObject current = content;
        // Walks up the parent chain until getParent returns null. The LinkedHashSet drops repeated
        // label names and keeps the content's own labels ahead of its parents' labels, though
        // order within one level follows an unordered set.
        while (current != null) {
            result.addAll(getLabels(current));
            current = current.getParent();
        }

        return new ArrayList<>(result);
    }

    private Set<String> getLabels(CustomContentEntityObject content) {
        if (content == null) {
            return Collections.emptySet();
        }
        // Only label names are kept, and the set removes repeats within one entity.
        return content.getLabels().stream().map(Label::getName).collect(Collectors.toSet());
    }

}
