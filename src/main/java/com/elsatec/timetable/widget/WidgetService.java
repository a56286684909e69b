/*
 * Creates a TimetableViewsFactory for the timetable widget's list, from the application context
 * and the adapter intent.
 */
package com.elsatec.timetable.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new TimetableViewsFactory(this.getApplicationContext(), intent));
    }
}
