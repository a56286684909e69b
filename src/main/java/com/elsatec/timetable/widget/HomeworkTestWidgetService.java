/*
 * Creates a HomeworkTestViewsFactory for each adapter intent, from the application context and the
 * intent that carries the widget id.
 */
package com.elsatec.timetable.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class HomeworkTestWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new HomeworkTestViewsFactory(this.getApplicationContext(), intent));
    }
}
