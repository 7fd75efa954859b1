package com.lanviza.screenshot;

import java.util.ArrayList;

/**
 * Holds the regions of hidden views for one capture; masking only proceeds when every region still
 * reports captured.
 */
class RegionList extends ArrayList<ViewRecord> {

    public boolean allCaptured() {
        boolean result = true;
        for ( ViewRecord item : this ) {
            // An empty list counts as captured, so a capture with nothing to hide is never rejected
            // here.
            result = result && item.isCaptured();
        }
        return result;
    }

}
