package ca.lanrazo.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The update check's "is the published version newer than mine" rule. */
class AppVersionTest {

    @ParameterizedTest(name = "{0} newer than {1}: {2}")
    @CsvSource(nullValues = "null", value = {
            "1.10.0, 1.9.2, true",          // numeric, not text, order
            "1.9.2, 1.10.0, false",
            "1.2.0, 1.2.0, false",
            "1.2.1, 1.2, true",             // missing fields count as 0
            "1.2, 1.2.0, false",
            "v1.3.0, 1.2.0, true",          // a leading v is ignored
            "1.2.0, 1.2.0-SNAPSHOT, true",  // the release is newer than its pre-release
            "1.2.0-SNAPSHOT, 1.2.0, false",
            "1.3.0-beta, 1.2.0, true",
            "1.2.0+build7, 1.2.0, false",   // build metadata is not a pre-release
            "null, 1.2.0, false",           // the fetch failed
            "1.2.0, null, false",
            "latest, 1.2.0, false",         // unparsable
            "1..2, 1.0, false",
            "'', 1.0, false",
    })
    void isNewer(String candidate, String current, boolean expected) {
        assertEquals(expected, AppVersion.isNewer(candidate, current));
    }
}
