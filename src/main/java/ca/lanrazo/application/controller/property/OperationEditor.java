package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;

import java.util.Map;

/**
 * The operation mutations reachable from the property sheet.
 */
public interface OperationEditor {

    /** Set the operation's properties. */
    void updateProperties(String operationId, Map<String, Object> properties);

    /** Set the operation's tabs. */
    void setTabs(String operationId, TabsSpecDto tabs);

    /** Set the operation's entry strategy. */
    void setEntryStrategy(String operationId, EntryStrategyDto strategy);

    /** Rename the operation. */
    void rename(String operationId, String name);

    /** Enable or disable the operation. */
    void setEnabled(String operationId, boolean enabled);

    /** Set the operation's path selector. */
    void setSelector(String operationId, PathSelectorDto selector);

    /** Assign the tool preset the operation references. */
    void setToolPreset(String operationId, String presetId);
}
