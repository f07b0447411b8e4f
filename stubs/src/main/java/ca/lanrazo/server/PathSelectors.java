// Stand-in for the LanraZo API server: path selectors (globs on names and tags), written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Matches paths against a {@link PathSelectorDto}. Name fields are comma-separated globs ({@code *}, {@code ?}, case
 * insensitive) on the path's name (blank reads "Path N", as the GUI shows it) and on the part's name. A path's tags are
 * {@code part} (the part name), {@code name}, {@code closed} ({@code true}/{@code false}), {@code direction}
 * ({@code cw}/{@code ccw}) and {@code group} (each path group holding it); a tag criterion is {@code key=glob}.
 */
final class PathSelectors {

    private PathSelectors() {
    }

    /** The ids of the part's paths the selector matches, in part order; all of them for a null selector. */
    static List<String> matches(PathSelectorDto selector, PartStateDto part) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < part.paths().size(); i++) {
            PathDto path = part.paths().get(i);
            if (selector == null || matches(selector, part, path, i)) {
                ids.add(path.id());
            }
        }
        return ids;
    }

    private static boolean matches(PathSelectorDto s, PartStateDto part, PathDto path, int index) {
        String name = path.name() == null || path.name().isBlank() ? "Path " + (index + 1) : path.name();
        String partName = part.part().name() == null ? "" : part.part().name();
        if (!included(s.nameInclude(), name) || excluded(s.nameExclude(), name)
                || !included(s.partNameInclude(), partName) || excluded(s.partNameExclude(), partName)) {
            return false;
        }
        if (s.includeTags() != null) {
            for (Map.Entry<String, String> e : s.includeTags().entrySet()) {
                if (!anyTag(part, path, name, e.getKey(), e.getValue())) {
                    return false;
                }
            }
        }
        if (s.excludeTags() != null) {
            for (Map.Entry<String, String> e : s.excludeTags().entrySet()) {
                if (anyTag(part, path, name, e.getKey(), e.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean anyTag(PartStateDto part, PathDto path, String name, String key, String glob) {
        List<String> values = new ArrayList<>();
        switch (key.toLowerCase(Locale.ROOT)) {
            case "part" -> values.add(part.part().name() == null ? "" : part.part().name());
            case "name" -> values.add(name);
            case "closed" -> values.add(Boolean.toString(path.closed()));
            case "direction" -> values.add(path.direction() == null ? "" : path.direction());
            case "group" -> collectGroups(part.part().pathGroups(), path.id(), values);
            default -> {
                // an unknown tag matches nothing
            }
        }
        return values.stream().anyMatch(v -> glob(glob, v));
    }

    private static void collectGroups(List<PathGroupDto> groups, String pathId, List<String> names) {
        for (PathGroupDto g : groups) {
            if (g.pathIds().contains(pathId)) {
                names.add(g.name() == null ? "" : g.name());
            }
            if (g.children() != null) {
                collectGroups(g.children(), pathId, names);
            }
        }
    }

    private static boolean included(String globs, String value) {
        return globs == null || globs.isBlank() || glob(globs, value);
    }

    private static boolean excluded(String globs, String value) {
        return globs != null && !globs.isBlank() && glob(globs, value);
    }

    /** Whether the value matches any of the comma-separated globs. */
    static boolean glob(String globs, String value) {
        for (String g : globs.split(",")) {
            StringBuilder regex = new StringBuilder();
            for (char c : g.trim().toCharArray()) {
                switch (c) {
                    case '*' -> regex.append(".*");
                    case '?' -> regex.append('.');
                    default -> regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }
}
