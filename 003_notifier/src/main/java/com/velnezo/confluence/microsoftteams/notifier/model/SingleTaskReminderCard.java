/*
 * Puts the inherited actions and facts arrays into the card at construction, so later
 * addViewAction and addFact calls appear in the output.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleTaskReminderCard extends MessageCard {
    public SingleTaskReminderCard() throws JSONException {
        JSONObject section = new JSONObject();
        card.put("potentialAction", actions);
        section.put("facts", facts);
        sections.put(section);
        card.put("sections", sections);
    }
}
