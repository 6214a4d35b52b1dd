/*
 * Orders programs by ascending startTime, so recalculate can take the first later start as the
 * upcoming program.
 */
package com.calmetor.audioplayer;

import java.util.Comparator;

class SortByDate implements Comparator<OSDProgramManager.Program> {
    final OSDProgramManager programManager;

    SortByDate(OSDProgramManager programManager) {
        this.programManager = programManager;
    }

    @Override
    public int compare(OSDProgramManager.Program a, OSDProgramManager.Program b) {
        return Long.compare(a.startTime, b.startTime);
    }
}
