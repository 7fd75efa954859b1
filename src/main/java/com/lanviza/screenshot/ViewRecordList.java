/*
 * Lists hidden-view records for a capture; allCaptured is true when every record reports captured,
 * which holds for an empty list.
 */
package com.lanviza.screenshot;

import java.util.ArrayList;

@SuppressWarnings({"IfCanBeSwitch", "TryFinallyCanBeTryWithResources", "CatchMayIgnoreException", "StringEquality"})
public class ViewRecordList extends ArrayList<ViewRecord> {

    public boolean allCaptured() {
        for (ViewRecord viewRecord : this) {
            if (!viewRecord.isCaptured()) {
                return false;
            }
        }

        return true;
    }

    public boolean isNotEmpty() {
        return size() > 0;
    }

}
