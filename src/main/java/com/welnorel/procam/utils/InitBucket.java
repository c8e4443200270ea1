/*
 * Tracks initialization steps and reports when all registered ones are done: addProcess registers
 * a step, markComplete records a step only if it was registered, and isComplete compares the two
 * set sizes. The size check works because completed can only hold members of toBeCompleted.
 */
package com.welnorel.procam.utils;

import java.util.HashSet;
import java.util.Set;

public class InitBucket {
    private volatile Set<InitProcesses> toBeCompleted = new HashSet();
    private volatile Set<InitProcesses> completed = new HashSet();

    public void addProcess(InitProcesses paramInitProcesses)
    {
        this.toBeCompleted.add(paramInitProcesses);
    }

    /**
     * With nothing registered both sets are empty and this returns true; registering a new step
     * after that makes it false until the step is marked.
     */
    public boolean isComplete()
    {
        return this.completed.size() == this.toBeCompleted.size();
    }

    public void markComplete(InitProcesses paramInitProcesses)
    {
        if (this.toBeCompleted.contains(paramInitProcesses))
        {
            this.completed.add(paramInitProcesses);
        }
    }

    public static enum InitProcesses{
        MUSIC_AUTOPLAY_LIST, BACKGROUND_IMAGE, BAND_INFO, DYNAMIC_CONFIG, BUTTON_GRID_BACKGROUND, HEADER_IMAGE;
    }
}
