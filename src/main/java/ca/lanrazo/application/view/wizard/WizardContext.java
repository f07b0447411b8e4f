package ca.lanrazo.application.view.wizard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The data a wizard collects, keyed by names such as {@code "machine.name"}, plus the wizard type
 * and the current step. Saved as JSON by {@link WizardSessionManager} so a session can be resumed.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class WizardContext {

    private String wizardType;
    private String sessionId;
    private int currentStepIndex;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public WizardContext(String wizardType) {
        this.wizardType = wizardType;
        this.sessionId = UUID.randomUUID().toString();
    }

    /** For Jackson. */
    private WizardContext() {
    }

    public String getWizardType() {
        return wizardType;
    }

    /** Identifies the saved session file of this context. */
    public String getSessionId() {
        return sessionId;
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setCurrentStepIndex(int currentStepIndex) {
        this.currentStepIndex = currentStepIndex;
    }

    /** The live data map. */
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The value under key, or null when absent. A number is converted to the requested number
     * type, so values read back from JSON (Integer for 5, Double for 5.0) come out as stored.
     */
    public <T> T getData(String key, Class<T> type) {
        Object value = data.get(key);
        if (value instanceof Number n && !type.isInstance(n)) {
            return type.cast(convert(n, type));
        }
        return type.cast(value);
    }

    /** The value under key, or defaultValue when absent or null. */
    public <T> T getData(String key, Class<T> type, T defaultValue) {
        T value = getData(key, type);
        return value != null ? value : defaultValue;
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }

    private static Object convert(Number n, Class<?> type) {
        if (type == Integer.class) return n.intValue();
        if (type == Double.class) return n.doubleValue();
        if (type == Long.class) return n.longValue();
        if (type == Float.class) return n.floatValue();
        if (type == Short.class) return n.shortValue();
        if (type == Byte.class) return n.byteValue();
        // Any other requested type fails in the caller's cast.
        return n;
    }
}
