/*
 * ViewTracker keeps a trail of view names in static state tied to the file given to init; each
 * update appends the name and ":::", and reset empties the trail.
 */
package com.galtario.audition.com.galtario.audition.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class ViewTrackerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entriesAppendWithSeparatorAndResetEmpties() throws Exception {
        ViewTracker.init(tmp.newFile("views"));
        ViewTracker.updateCurrentView("FileSelector");
        ViewTracker.updateCurrentView("MainActivity");
        assertEquals("FileSelector:::MainActivity:::", ViewTracker.getCurrentView());

        ViewTracker.reset();
        assertEquals("", ViewTracker.getCurrentView());
    }
}
