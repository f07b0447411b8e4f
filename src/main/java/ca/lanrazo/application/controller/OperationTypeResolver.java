package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.OperationTypeDto;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Resolves an operation "type" reference to its {@link OperationTypeDto}. A
 * reference is normally the canonical type id ({@code "profile"}); it may also
 * be the display name ({@code "Profile"}) or some other casing variant, so the
 * lookup is tolerant: exact type id first, then a normalized match (lowercased,
 * non-alphanumerics stripped) against either the type id or the display name.
 */
final class OperationTypeResolver {

    private OperationTypeResolver() {
    }

    /**
     * Returns empty on a null request or a null type list.
     */
    static Optional<OperationTypeDto> resolve(List<OperationTypeDto> types, String requested) {
        if (requested == null || types == null) {
            return Optional.empty();
        }
        for (OperationTypeDto type : types) {
            // The exact id is tried across all types first, so an exact match wins over an earlier
            // type that only matches after normalization.
            if (type.type().equals(requested)) {
                return Optional.of(type);
            }
        }
        String norm = normalize(requested);
        for (OperationTypeDto type : types) {
            if (normalize(type.type()).equals(norm) || normalize(type.displayName()).equals(norm)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    private static String normalize(String s) {
        // ROOT keeps lowercasing locale-independent. Example: "Profile-2D" becomes "profile2d".
        // Non-ASCII letters are stripped.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
