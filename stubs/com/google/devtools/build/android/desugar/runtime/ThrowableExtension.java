// Stand-in for the desugar runtime's ThrowableExtension (added by Android's build tools, served by
// no registry here).
package com.google.devtools.build.android.desugar.runtime;

public class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
