/*
 * Builds a legacy message-card JSON payload by writing fields straight into one shared JSONObject,
 * which convertToString serializes. Facts and actions are collected in their own arrays, but this
 * class never puts those arrays into the card, so they appear only once a subclass places them
 * there. Sections are attached on the first addSection call.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCard {
    protected JSONObject card = new JSONObject();
    protected JSONArray facts = new JSONArray();
    protected JSONArray actions = new JSONArray();
    protected JSONArray sections = new JSONArray();

    public MessageCard() throws JSONException {
        card.put("@type", "MessageCard");
        card.put("@context", "http://schema.org/extensions");
    }

    public void setSummary(String summary) throws JSONException {
        card.put("summary", summary);
    }

    public void setTitle(String title) throws JSONException {
        card.put("title", title);
    }

    public void setText(String text) throws JSONException {
        card.put("text", text);
    }

    public void addViewAction(String name, String target) throws JSONException {
        addAction("ViewAction", name, target);
    }

    private void addAction(String type, String name, String target) throws JSONException {
        JSONObject action = new JSONObject();
        action.put("@type", type);
        action.put("name", name);
        action.put("@context", "http://schema.org");

        // The target is stored as a one-element JSON array rather than a plain string.
        JSONArray actionTargets = new JSONArray();
        actionTargets.put(target);
        action.put("target", actionTargets);

        // The action is appended by reference, so it shows in the output only if this actions
        // array is already in the card or is put there later.
        actions.put(action);
    }

    public void addFact(String name, String value) throws JSONException {
        // A null name or value drops the fact silently instead of failing.
        if (name == null || value == null) {
            return;
        }
        JSONObject fact = new JSONObject();
        fact.put("name", name);
        fact.put("value", value);
        facts.put(fact);
    }

    public void addSection(JSONArray section) throws JSONException {
        // Each call puts the same growing array back under "sections". Each argument becomes one
        // nested array entry in it, not a section object.
        sections.put(section);
        card.put("sections", sections);
    }

    public String convertToString() throws JSONException {
        return card.toString();
    }
}
