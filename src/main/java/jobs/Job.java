package jobs;

/**
 * A unit of background work, such as the dispatcher a channel runs on.
 */
public interface Job {
}
