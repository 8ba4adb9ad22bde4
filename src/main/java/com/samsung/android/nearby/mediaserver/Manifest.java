/*
 * Groups three custom permission name strings as constants under Manifest.permission, so code can
 * refer to them by field rather than by their literal values.
 */
package com.samsung.android.nearby.mediaserver;

public final class Manifest {
    public final static class permission {
        public final static String READ =
                "conv.svc.sec.nearby.config.READ";
        public final static String WRITE =
                "conv.svc.sec.nearby.config.WRITE";
        public final static String MEDIASHARE =
                "conv.svc.sec.nearby.MEDIASHARE";
    }
}
