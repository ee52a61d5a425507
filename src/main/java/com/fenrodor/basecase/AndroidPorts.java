package com.fenrodor.basecase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Catalog of Android port APKs that a card may carry, and the install plan for them. */
final class AndroidPorts {
    /** Free space kept beyond an APK's size: install needs about twice the APK plus headroom. */
    private static final long HEADROOM = 200L * 1024 * 1024;

    static final class PortSpec {
        final String fileName, packageName, displayName, sha256;
        final long versionCode, apkBytes;

        PortSpec(String fileName, String packageName, String displayName, String sha256,
                long versionCode, long apkBytes) {
            this.fileName = fileName; this.packageName = packageName; this.displayName = displayName;
            this.sha256 = sha256; this.versionCode = versionCode; this.apkBytes = apkBytes;
        }
    }

    static final class PlanEntry {
        final PortSpec spec;
        final String action;

        PlanEntry(PortSpec spec, String action) { this.spec = spec; this.action = action; }
    }

    /** No port is approved in this build. */
    static final List<PortSpec> CATALOG = Collections.emptyList();

    private AndroidPorts() {}

    static long requiredBytes(long apkBytes) {
        return 2 * apkBytes + HEADROOM;
    }

    static boolean hasEnoughSpace(long freeBytes, long apkBytes) {
        return freeBytes >= requiredBytes(apkBytes);
    }

    /** ALREADY at or above the catalog version, INSTALL when it fits in free space, else SKIP. */
    static List<PlanEntry> plan(long freeBytes, List<String> present, Map<String, Long> installed) {
        List<PlanEntry> plan = new ArrayList<>();
        for (PortSpec spec : CATALOG) {
            if (!present.contains(spec.fileName)) continue;
            Long have = installed.get(spec.packageName);
            String action = have != null && have >= spec.versionCode ? "ALREADY"
                    : hasEnoughSpace(freeBytes, spec.apkBytes) ? "INSTALL" : "SKIP";
            plan.add(new PlanEntry(spec, action));
        }
        return plan;
    }
}
