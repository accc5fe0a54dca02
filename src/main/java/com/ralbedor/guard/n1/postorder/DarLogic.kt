package com.ralbedor.guard.n1.postorder

import java.util.regex.Pattern

/**
 * For "Checkpoint #3 Gate (OK)", group 1 is 3 and group 2 is Gate.
 */
object DarLogic {
    // Matches a displayed checkpoint "Checkpoint #N <name>" or
    // "Checkpoint #N <name> (STATUS)"; the trailing status is not captured.
    private val CP_DISPLAYED = Pattern.compile("""^Checkpoint #(\d+) (.+?)(?: \([^)]*\))?$""")

}
