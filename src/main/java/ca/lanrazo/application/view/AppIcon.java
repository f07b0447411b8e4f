package ca.lanrazo.application.view;

import java.net.URL;

import javafx.scene.image.Image;

/**
 * The LanraZo application icon loader.
 * <p>
 * To re-skin the app, replace the class-path PNG {@value #RESOURCE}; it is loaded at runtime
 * through {@link #url()} / {@link #load()}.
 */
public final class AppIcon {

    /** Class-path location of the icon asset. */
    public static final String RESOURCE = "/ca/lanrazo/application/icons/lanrazo-256.png";

    private AppIcon() {
    }

    /** Class-path URL of the icon asset, or {@code null} when the resource is absent. */
    public static URL url() {
        // The leading slash resolves RESOURCE from the class-path root, not relative to this
        // package.
        return AppIcon.class.getResource(RESOURCE);
    }

    /** Loads the icon image, or returns {@code null} when the resource is absent. */
    public static Image load() {
        URL url = url();
        // A missing resource gives null instead of an exception.
        return url == null ? null : new Image(url.toExternalForm());
    }
}
