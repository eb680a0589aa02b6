/*
 * Declares a callback that receives a selected tab's string name, plus an accessor for the current
 * task.
 */
package ru.cyvino;

import ru.cyvino.database.model.Task;

public interface OnTabSelectInterface {
    void onTabSelect(String tab);

    Task getCurrentTask();
}
