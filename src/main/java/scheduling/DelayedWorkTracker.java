package scheduling;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * A scheduler for {@link WorkSpec} that handles delayed work.
 *
 */
public class DelayedWorkTracker {

    static final String tag = Logger.tagWithPrefix("DelayedWorkTracker");

    final GreedyScheduler scheduler;
    private final RunnableScheduler handler;

    private final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(GreedyScheduler scheduler, RunnableScheduler handler) {
        this.scheduler = scheduler;
        this.handler = handler;
        pendingRunnables = new HashMap<>();
    }

    /**
     * Schedules WorkSpec on the backing scheduler at its next run time.
     *
     * @param workSpec The {@link WorkSpec} to run.
     */
    public void schedule(final WorkSpec workSpec) {
        // Drop any earlier pending runnable for this id, so at most one per id stays scheduled.
        Runnable runnable = pendingRunnables.remove(workSpec.id);
        if (runnable != null) {
            handler.cancel(runnable);
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(tag, "Scheduling work " + workSpec.id);
                scheduler.schedule(workSpec);
            }
        };
        // The map entry lets cancel find this exact runnable later.
        pendingRunnables.put(workSpec.id, r);

        final long now = System.currentTimeMillis();
        // Delay is relative to now. A next run 5000 ms ahead gives 5000, and a run time already
        // past gives a negative delay.
        long diff = workSpec.calculateNextRunTime() - now;
        handler.scheduleWithDelay(diff, r);
    }

    /**
     * Cancels work with the id if it had not run yet.
     * @param workSpecId The work id to cancel
     */
    public void cancel(String workSpecId) {
        // Unknown or already cancelled ids do nothing.
        Runnable remove = pendingRunnables.remove(workSpecId);
        if (remove != null) {
            handler.cancel(remove);
        }
    }
}
