/*
 * Builds hits as maps keyed by plain names like "type" and "category", where Google Analytics uses
 * parameter keys like "&t" and "&ec".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders: each builds a plain map of the hit's fields.
 */
public class HitBuilders {
    protected static class HitBuilder {
        protected final Map<String, String> mFields = new HashMap<String, String>();

        HitBuilder(String type) {
            mFields.put("type", type);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mFields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mFields.put("value", Long.toString(value));
            return this;
        }
    }
}
