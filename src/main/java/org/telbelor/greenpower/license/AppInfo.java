/*
 * Holds one installed app's display label, process name and system flag, and orders apps by label
 * so that lists of them sort by the name the user sees.
 */
package org.telbelor.greenpower.license;

public final class AppInfo implements Comparable {

    private String label;
    private String processName;
    private boolean system;

    /**
     * If either label is null, the NullPointerException is swallowed and the two apps compare as
     * equal (0).
     */
    private int compareByLabel(AppInfo another) {
        int result = 0;
        try {
            result = this.label.compareTo(another.label);
        } catch (Exception ignored) {}
        return result;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String _label) {
        this.label = _label;
    }

    public final String getProcessName() {
        return processName;
    }

    public final void setProcessName(String _processName) {
        this.processName = _processName;
    }

    public final boolean isSystem() {
        return system;
    }

    public final void setSystem(boolean _system) {
        this.system = _system;
    }

    @Override
    public final int compareTo(Object another) {
        // Casts without checking, so comparing with an object that is not an AppInfo throws
        // ClassCastException.
        final AppInfo appInfo = (AppInfo) another;
        return this.compareByLabel(appInfo);
    }

    @Override
    public final String toString() {
        return label;
    }
}
