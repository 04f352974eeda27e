/*
 * Runs a Task on its own thread, keeping a reference to it.
 */
package app.config2;

public class TaskThread extends Thread
{
    public TaskThread(Task task)
    {
        super(task);
        this.task = task;
    }

    private final Task task;
}
