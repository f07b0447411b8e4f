package ca.lanrazo.application.view.dialog;

import javax.annotation.Nullable;

/**
 * A parsed dialog form: either a typed value on success, or a message on failure.
 *
 * @param value the parsed result on success
 * @param error a user-facing message; null on success
 */
public record FormResult<T>(@Nullable T value, @Nullable String error) {

    public static <T> FormResult<T> ok(T value) {
        return new FormResult<>(value, null);
    }

    public static <T> FormResult<T> error(String error) {
        return new FormResult<>(null, error);
    }

    public boolean isOk() {
        // Success depends only on error, so ok(null) counts as success with a null value.
        return error == null;
    }
}
