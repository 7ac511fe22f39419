package com.gemius.sdk.audience;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Stand-in for the Gemius audience SDK's BaseEvent: an audience event's script identifier, type and
 * extra parameters, copyable (clone) and serializable so that it can be queued.
 */
public abstract class BaseEvent implements Cloneable, Serializable {
    public static final long serialVersionUID = 1L;

    public enum EventType {
        FULL_PAGEVIEW
    }

    public String scriptIdentifier;
    public EventType eventType;
    public HashMap<String, String> extraParameters = new HashMap<>();

    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void addExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        BaseEvent copy = (BaseEvent) super.clone();
        copy.extraParameters = new HashMap<>(extraParameters);
        return copy;
    }
}
