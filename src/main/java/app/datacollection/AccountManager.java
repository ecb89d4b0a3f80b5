package app.datacollection;

/**
 * The paged data that a PageLoader is asked to fill; PagedAdapter is the one implementation.
 */
public interface AccountManager<T> {
}
