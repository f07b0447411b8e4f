package ca.lanrazo.application.controller.tree;

import ca.lanrazo.api.dto.OperationDto;

import java.util.List;

/**
 * The project-tree mutations the GUI routes to the host.
 */
public interface TreeMutator {

    // -- Operations --
    /** The current operations, grouped ones included. */
    List<OperationDto> operations();
    /**
     * Deletes one operation by id. ProjectTreeController clears the selection before calling this.
     */
    void deleteOperation(String operationId);
    /**
     * Enables or disables one operation. HandleTreeMutator forwards it unchanged to the project.
     */
    void setOperationEnabled(String operationId, boolean enabled);
    /** Reorders the top-level operations into the given id order. */
    void reorderOperations(List<String> operationIdsInOrder);
    /** Reorders the operations within a group into the given id order. */
    void reorderOperationsInGroup(String groupId, List<String> orderedIds);
    /** Reassigns an operation to a group, or pulls it out to top level with a {@code null} group id. */
    void moveOperationToGroup(String operationId, String groupId);

    // -- Groups --
    void createGroup(String name);
    /**
     * Deletes a group by id. The tree controller forwards it without clearing the selection.
     */
    void deleteGroup(String groupId);
    /**
     * Renames a group by id.
     */
    void renameGroup(String groupId, String name);

    // -- Model: parts + paths --
    /** Deletes a whole part. */
    void deletePart(String partId);
    /** Renames a path. */
    void renamePath(String partId, String pathId, String name);
}
