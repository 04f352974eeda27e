package app.config2;

/**
 * A runnable unit of work, run by a {@link TaskThread}.
 */
public interface Task extends Runnable
{
}
