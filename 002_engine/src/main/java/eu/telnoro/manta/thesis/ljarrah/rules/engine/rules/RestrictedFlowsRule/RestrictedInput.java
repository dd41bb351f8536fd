package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * POJO class holding columns for which restricted data flow analysis is performed
 */
public class RestrictedInput
{

    /* Parameters to be supplied by a client application */

    /** Start objects list for the forward lineage scan */
    private final List<String> startPaths;

    /** Mandatory rejected paths (list may be empty if permittedPaths list is nonempty) */
    private final List<String> rejectedPaths;

    /** Permitted paths */
    private final List<String> permittedPaths;

    public List<String> getStartPaths() {
        return startPaths;
    }

    public List<String> getRejectedPaths() {
        return rejectedPaths;
    }

    public List<String> getPermittedPaths() {
        return permittedPaths;
    }

    /**
     * Private constructor based on the builder
     *
     * @param builder a builder from which rule parameters are obtained
     */
    private RestrictedInput(RestrictedInputBuilder builder) {
        this.startPaths = builder.startPaths;
        this.rejectedPaths = builder.rejectedPaths;
        this.permittedPaths = builder.permittedPaths;
    }

    /** Provide a handle for a new builder */
    public static RestrictedInputBuilder builder() {
        return new RestrictedInputBuilder();
    }

    /**
     * Builder providing all client parameters for {@link RestrictedInput} class
     */
    public static final class RestrictedInputBuilder {
        private List<String> startPaths;
        /**
         * Empty defaults mean an unset list is never null after build().
         */
        private List<String> rejectedPaths = List.of();
        private List<String> permittedPaths = List.of();

        private RestrictedInputBuilder() {
        }

        public RestrictedInputBuilder startPaths(List<String> startPaths) {
            // Checked eagerly so a bad value fails at the call site rather than at build().
            Validate.notEmpty(startPaths, "'startPaths' must not be empty");
            this.startPaths = startPaths;
            return this;
        }

        public RestrictedInputBuilder rejectedPaths(List<String> rejectedPaths) {
            // Null is normalised to an empty list, so an explicit null behaves like not calling
            // this method.
            this.rejectedPaths = rejectedPaths == null ? List.of() : rejectedPaths;
            return this;
        }


        public RestrictedInputBuilder  permittedPaths(List<String> permittedPaths) {
            this.permittedPaths = permittedPaths == null ? List.of() : permittedPaths;
            return this;
        }

        public RestrictedInput build() {
            RestrictedInput restrictedInput = new RestrictedInput(this);
            validate(restrictedInput);
            return restrictedInput;
        }

        /**
         * Validate rule parameters.
         *
         * @param restrictedInput rule parameters
         */
        private void validate(RestrictedInput restrictedInput) {
            // Checked again here because startPaths may never have been set, leaving the field
            // null.
            Validate.notEmpty(restrictedInput.startPaths,
                    "'startPaths' must not be empty");
            // At least one of the two lists must be non-empty; both may be, and only emptiness is
            // checked, not overlap between them.
            boolean valid = false;
            if (restrictedInput.rejectedPaths != null && ! restrictedInput.rejectedPaths.isEmpty()) {
                valid = true;
            } else if (restrictedInput.permittedPaths != null && ! restrictedInput.permittedPaths.isEmpty()) {
                valid = true;
            }
            if (!valid) {
                throw new IllegalArgumentException("At least one of 'rejectedPaths' or 'permittedPaths' must not be empty");
            }
        }
    }

}
