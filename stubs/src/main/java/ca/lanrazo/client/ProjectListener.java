// Stand-in for the LanraZo API client, written from the application's callers.
package ca.lanrazo.client;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import java.util.List;

/** Project events; they may arrive on any thread. */
public interface ProjectListener {
    default void onStateChanged(ProjectStateDto state) {}

    default void onSetupChanged(ProjectDto project) {}

    default void onPersistenceChanged(ProjectDto project) {}

    default void onClientsChanged(ProjectDto project) {}

    default void onPartImported(PartStateDto part) {}

    default void onPartChanged(PartStateDto part) {}

    default void onPartDeleted(String partId) {}

    default void onOperationCreated(OperationDto operation) {}

    default void onOperationChanged(OperationDto operation) {}

    default void onOperationDeleted(String operationId) {}

    default void onOperationsReordered(List<OperationDto> operations) {}

    default void onGroupCreated(GroupDto group) {}

    default void onGroupChanged(GroupDto group) {}

    default void onGroupDeleted(String groupId) {}

    default void onToolpathJobStarted(JobDto job) {}

    default void onToolpathJobProgress(JobDto job) {}

    default void onToolpathJobCompleted(JobDto job) {}

    default void onToolpathJobCancelled(JobDto job) {}

    default void onToolpathJobFailed(JobDto job) {}
}
