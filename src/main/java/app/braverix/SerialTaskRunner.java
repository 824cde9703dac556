/*
 * Runs submitted callables one at a time on the given executor by chaining each one onto the
 * previous Play services Task. submit and submitChained, under one lock, add a continuation to
 * lastTask and then replace lastTask with a copy whose outcome is discarded. A failing job
 * therefore doesn't fail the jobs after it, while its caller still sees the failure on the
 * returned task. The flag set by the constructor's first job lets assertOnWorker check the current
 * thread.
 */
package app.braverix;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Executes tasks serially on the provided background executor.
 */
public class SerialTaskRunner
{
    /**
     * Tail of the chain; it starts as an already-completed task, so the first submission runs
     * right away.
     */
    private Task lastTask = Tasks.forResult(null);
    private final Object lock = new Object();
    /**
     * Set only on the thread that runs the constructor's first job; any other thread reads null.
     */
    private final ThreadLocal workerFlag = new ThreadLocal<>();
    private final Executor executor;

    public SerialTaskRunner(Executor executor)
    {
        this.executor = executor;
        executor.execute(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        workerFlag.set(Boolean.TRUE);
                    }
                });
    }

    /**
     * Completes with null whether task succeeded or failed, so the next job waits for it but
     * ignores its outcome.
     */
    private Task swallowErrors(Task task)
    {
        return task.continueWith(
                executor,
                new Continuation()
                {
                    @Override
                    public Void then(Task task)
                    {
                        return null;
                    }
                });
    }

    private boolean isOnWorker()
    {
        return Boolean.TRUE.equals(workerFlag.get());
    }

    private Continuation wrapCallable(final Callable callable)
    {
        return new Continuation()
        {
            @Override
            public Object then(Task task) throws Exception
            {
                // The previous task is ignored; only the ordering matters.
                return callable.call();
            }
        };
    }

    public void assertOnWorker()
    {
        if (!isOnWorker())
            throw new IllegalStateException("Not running on background worker thread as intended.");
    }

    public Executor getExecutor()
    {
        return executor;
    }

    Task runOnQueue(final Runnable runnable) {
        return submit(new Callable() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        });
    }

    public Task submit(Callable callable)
    {
        synchronized (lock)
        {
            Task task = lastTask.continueWith(executor, wrapCallable(callable));
            lastTask = swallowErrors(task);
            return task;
        }
    }

    public Task submitChained(Callable callable)
    {
        synchronized (lock)
        {
            // continueWithTask waits for the Task the callable returns, so later jobs wait until
            // that inner Task finishes, not just until call returns.
            Task task = lastTask.continueWithTask(executor, wrapCallable(callable));
            lastTask = swallowErrors(task);
            return task;
        }
    }
}
