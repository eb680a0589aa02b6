package ru.cyvino;

import java.util.List;

import ru.cyvino.database.model.Task;

public class GroupScreenHolder {
    /**
     * Links each screen's holder to the previous one, forming a back chain.
     */
    public GroupScreenHolder previousGroup;
    public int screenNumber;
    public List<Task> tasks;
}
