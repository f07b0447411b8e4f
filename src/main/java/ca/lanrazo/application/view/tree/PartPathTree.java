package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Projects a {@link ProjectStateDto.PartStateDto} into a tree of paths and (arbitrarily nested)
 * groups for display.
 *
 * <p>A group owns a set of paths by ID. Build an index of the part's paths by id, then walk the
 * groups emitting {@link GroupNode}s with their owned {@link PathNode} children.</p>
 */
public final class PartPathTree {

    private PartPathTree() {
    }

    /** A node in the part/path/group tree: either a path leaf or a group. */
    public sealed interface Node permits GroupNode, PathNode {
    }

    /** A group: its own metadata plus ordered child nodes (paths and nested groups). */
    public record GroupNode(PathGroupDto group, List<Node> children) implements Node {
    }

    /** A leaf carrying the full path so callers can render its label. */
    public record PathNode(PathDto path) implements Node {
    }

    /**
     * Build the tree for one part. Top-level result is the part's groups in order; any path not owned
     * by any group is appended last as an ungrouped {@link PathNode}. Paths are emitted under their
     * owning group via {@link PathGroupDto#pathIds()}.
     */
    public static List<Node> build(ProjectStateDto.PartStateDto part) {
        // A duplicated path id keeps the last path seen.
        Map<String, PathDto> pathsById = new HashMap<>();
        for (PathDto p : part.paths()) {
            pathsById.put(p.id(), p);
        }

        List<Node> nodes = new ArrayList<>();
        // Collects every id that any group lists, even ids with no matching path, so those ids are
        // never emitted as ungrouped.
        Set<String> grouped = new LinkedHashSet<>();
        for (PathGroupDto group : part.part().pathGroups()) {
            nodes.add(toGroupNode(group, pathsById, grouped));
        }
        // Ungrouped paths follow all groups, in the part's path order.
        for (PathDto p : part.paths()) {
            if (!grouped.contains(p.id())) {
                nodes.add(new PathNode(p));
            }
        }
        return nodes;
    }

    private static GroupNode toGroupNode(PathGroupDto group, Map<String, PathDto> pathsById, Set<String> grouped) {
        List<Node> children = new ArrayList<>();
        // A path listed by several groups appears under each of them. An id missing from the part
        // adds no child.
        for (String pid : group.pathIds()) {
            grouped.add(pid);
            PathDto path = pathsById.get(pid);
            if (path != null) {
                children.add(new PathNode(path));
            }
        }
        // A group's own paths come before its nested groups. Recursion follows children with no
        // visited set, so nesting must be acyclic.
        for (PathGroupDto child : group.children()) {
            children.add(toGroupNode(child, pathsById, grouped));
        }
        return new GroupNode(group, children);
    }

    /**
     * Resolve every path id at or beneath {@code group} (the group plus all nested sub-groups),
     * de-duplicated, in tree order.
     */
    public static List<String> allPathIds(PathGroupDto group) {
        // Unlike build, keeps ids that match no path, and a duplicate keeps its first position.
        // E.g. a group [p1, p2] with a child [p2, p3] gives [p1, p2, p3].
        List<String> out = new ArrayList<>();
        collect(group, new LinkedHashSet<>(), out);
        return out;
    }

    private static void collect(PathGroupDto group, Set<String> seen, List<String> out) {
        for (String pid : group.pathIds()) {
            if (seen.add(pid)) {
                out.add(pid);
            }
        }
        for (PathGroupDto child : group.children()) {
            collect(child, seen, out);
        }
    }
}
