/*
 * Views that can carry configured help entries; getEntries looks them up by name().
 */
package com.cyteto.v20.gui;

public enum HelpMenuViews {
    CompactTimeTracker,
    TimeTracker,
    ProjectPlanning,
    CapacityPlanning,
    ScenarioPlanning;
}
