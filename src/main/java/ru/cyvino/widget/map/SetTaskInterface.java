/*
 * Declares two methods that each take a Task and return nothing.
 */
package ru.cyvino.widget.map;

import ru.cyvino.database.model.Task;

public interface SetTaskInterface {
    void setTask(Task task);

    void setTaskInFuture(Task task);
}
