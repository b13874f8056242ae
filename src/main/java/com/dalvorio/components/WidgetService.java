/*
 * Supplies each widget's list adapter by handing the application context and the binding intent,
 * which carries the widget id, to HistoryWidgetFactory.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class WidgetService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return (new HistoryWidgetFactory(getApplicationContext(), intent));
  }

}
