package ca.lanrazo.application.view.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles wizard step navigation logic including skipping non-applicable
 * steps.
 * <p>
 * This class encapsulates all the logic for determining which step to show
 * next or previous, taking into account conditional step applicability.
 */
final class WizardNavigation {

    private final List<WizardStep> steps;

    WizardNavigation(List<WizardStep> steps) {
        // Copied so indexes stay fixed even if the given list changes.
        this.steps = new ArrayList<>(steps);
    }

    /**
     * Find the next applicable step index starting from the given index.
     *
     * @param startIndex Index to start searching from (inclusive)
     * @param context    Current wizard context
     * @return Index of next applicable step, or -1 if none found
     */
    int findNextApplicableStep(int startIndex, WizardContext context) {
        // Returns -1 when startIndex is at or past the end. startIndex must not be negative.
        for (int i = startIndex; i < steps.size(); i++) {
            if (steps.get(i).isApplicable(context)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find the previous applicable step index starting from the given index.
     *
     * @param startIndex Index to start searching from (inclusive)
     * @param context    Current wizard context
     * @return Index of previous applicable step, or -1 if none found
     */
    int findPreviousApplicableStep(int startIndex, WizardContext context) {
        // Returns -1 when startIndex is negative, which is how index - 1 from the first step
        // reports no previous step. startIndex must be below the step count.
        for (int i = startIndex; i >= 0; i--) {
            if (steps.get(i).isApplicable(context)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find the first applicable step from a given index. If no step is
     * applicable at or after the index, searches from the beginning.
     *
     * @param preferredStart Preferred starting index
     * @param context        Current wizard context
     * @return Index of first applicable step, or -1 if none found
     */
    int findFirstApplicableStep(int preferredStart, WizardContext context) {
        // First try from preferred start
        int index = findNextApplicableStep(preferredStart, context);
        if (index >= 0) {
            return index;
        }
        // If preferred start is past all applicable steps, try from beginning
        return findNextApplicableStep(0, context);
    }

    /**
     * Count total applicable steps.
     *
     * @param context Current wizard context
     * @return Number of applicable steps
     */
    int countApplicableSteps(WizardContext context) {
        int count = 0;
        // Applicability is evaluated again on every call, so counts follow the current context
        // data.
        for (WizardStep step : steps) {
            if (step.isApplicable(context)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Count applicable steps up to (but not including) the given index.
     *
     * @param index   Index to count up to
     * @param context Current wizard context
     * @return Number of applicable steps before index
     */
    int countApplicableStepsBefore(int index, WizardContext context) {
        int count = 0;
        // An index past the end counts all steps.
        for (int i = 0; i < index && i < steps.size(); i++) {
            if (steps.get(i).isApplicable(context)) {
                count++;
            }
        }
        return count;
    }
}
