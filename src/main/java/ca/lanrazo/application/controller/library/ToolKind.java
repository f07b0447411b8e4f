package ca.lanrazo.application.controller.library;

import java.util.Locale;

public enum ToolKind {

    /**
     * Discriminators are matched against ToolDto.kind and must stay lowercase and distinct. If one
     * changes, stored tools fall back to FLAT_ENDMILL. The "laser" value is also compared
     * literally by ToolPresetSelectionController.
     */
    FLAT_ENDMILL("flat_endmill", "Flat Endmill", "Flat Endmills"),
    BALL_ENDMILL("ball_endmill", "Ball Endmill", "Ball Endmills"),
    VBIT("vbit", "V-Bit", "V-Bits"),
    TAPERED_BALL("tapered_ball_endmill", "Tapered Ball", "Tapered Ball"),
    BURR("burr_endmill", "Burr", "Burrs"),
    LASER("laser", "Laser", "Lasers");

    private final String discriminator;
    private final String displayName;
    /**
     * Both controllers key their trees by category, so two kinds sharing a category would merge
     * into one group.
     */
    private final String category;

    ToolKind(final String discriminator, final String displayName, final String category) {
        this.discriminator = discriminator;
        this.displayName = displayName;
        this.category = category;
    }

    public String discriminator() {
        return discriminator;
    }

    public String displayName() {
        return displayName;
    }

    /** Plural group label shown in the tree, e.g. {@code "V-Bits"}. */
    public String category() {
        return category;
    }

    /**
     * Resolves the discriminator carried by a {@code ToolDto}. Unknown / {@code null} values fall
     * back to {@link #FLAT_ENDMILL} so a tree row never has an unmappable kind.
     */
    public static ToolKind fromDiscriminator(String discriminator) {
        if (discriminator != null) {
            // Lowercasing with Locale.ROOT keeps matching independent of the default locale;
            // "VBIT" resolves to VBIT.
            String key = discriminator.toLowerCase(Locale.ROOT);
            for (ToolKind kind : values()) {
                if (kind.discriminator.equals(key)) {
                    return kind;
                }
            }
        }
        return FLAT_ENDMILL;
    }

    /** Resolves a display name back to the enum; unknown names fall back to {@link #FLAT_ENDMILL}. */
    public static ToolKind fromDisplayName(String name) {
        // This is an exact, case-sensitive match, so a null name matches nothing and yields
        // FLAT_ENDMILL.
        for (ToolKind kind : values()) {
            if (kind.displayName.equals(name)) {
                return kind;
            }
        }
        return FLAT_ENDMILL;
    }
}
